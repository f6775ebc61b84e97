/*
 * Holds the catalog metadata for one table or view: its type, remarks, columns, primary keys,
 * imported foreign keys and indexes, plus a CREATE TABLE script that is rebuilt whenever the
 * columns are set. It can build a SELECT query for browsing the table's rows, leaving out any
 * columns the schema's current filter lists. It can also copy itself by serializing and then
 * deserializing. Custom serialization writes the column list explicitly, and the transient data
 * query is not carried over.
 */
package com.ralvirio.sqlgrinder.schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Class for storing metadata info for tables or views.
 * 
 **/

public class TableMetaData extends MetaData
{
    String type;
    String remarks;
    String tableScript = "";
    Vector columns = null;
    Vector primaryKeys = null;
    Vector importedForeignKeys = null;
    TreeMap indexes = null;
    /**
     * Transient, so it is not serialized and a copy made by getCopy has it null.
     */
    transient String dataQuery = null;

    public TableMetaData(String catalog, String schema, String name, String type, String remarks)
    {
        super(catalog, schema, name);
        this.type = type;
        this.remarks = remarks;
    }

    void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }

    public String getRemarks()
    {
        return remarks;
    }

    /**
     * The Vector must be non-null and hold only TableColumnMetaData, because buildTableScript
     * calls size() and casts each element straight away.
     */
    public void setColumns(Vector columns)
    {
        this.columns = columns;
        // The script is regenerated only here, so editing the Vector's contents later leaves
        // tableScript stale.
        this.tableScript = buildTableScript();	
    }

    public Vector getColumns()
    {
        return columns;
    }

    public Vector getPrimaryKeys()
    {
        return primaryKeys;
    }

    public void setPrimaryKeys(Vector primaryKeys)
    {
        this.primaryKeys = primaryKeys;
    }

    public Vector getImportedForeignKeys()
    {
        return importedForeignKeys;
    }

    public void setImportedForeignKeys(Vector fk)
    {
        this.importedForeignKeys = fk;
    }

    public void setIndexes(TreeMap indexes)
    {
        this.indexes = indexes;
    }

    public TreeMap getIndexes()
    {
        return indexes;
    }

    public String getTableScript()
    {
        return tableScript;
    }
	
    public String getDataQuery()
    {
        return dataQuery;
    }
	
    public void setDataQuery(String aQuery)
    {
        dataQuery = aQuery;
    }
	
    /**
     * Each column goes on its own line as name, tab and type name, and CHAR, VARCHAR and
     * LONGVARCHAR also get their size in parentheses; for table books with id INTEGER and title
     * VARCHAR of size 40 the result is "CREATE TABLE books
     * (\nid\tINTEGER,\ntitle\tVARCHAR(40)\n);".
     */
    private String buildTableScript()
    {
        StringBuffer aBuf = new StringBuffer("CREATE TABLE ");
        aBuf.append(this.name);
        aBuf.append(" (\n");

        int i = 0, j = columns.size();
        for (; i < j; i++)
        {
            TableColumnMetaData aCol = (TableColumnMetaData)columns.elementAt(i);
            aBuf.append(aCol.name);
            aBuf.append("\t");
            aBuf.append(aCol.dataTypeName);
            if (aCol.dataType == Types.LONGVARCHAR ||
                aCol.dataType == Types.VARCHAR ||
                aCol.dataType == Types.CHAR)
            {
                aBuf.append("(");
                aBuf.append(aCol.columnSize);
                aBuf.append(")");
            }
            // A comma follows every column except the last.
            if (i < j - 1)
                aBuf.append(",");
            aBuf.append("\n");
        }
        aBuf.append(");");
        return aBuf.toString();
    }

    // customized serialization: the columns are written explicitly after the default fields
    // (a count of -1 for columns that were never set).
    private void writeObject(java.io.ObjectOutputStream out)
	throws IOException
    {
        // IMPORTANT NOTE: Any changes to this method must have a parallel change in readObject
        out.defaultWriteObject();
        // A count of -1 marks a null column list, as opposed to 0 for an empty one, so readObject
        // can restore null exactly.
        int i = 0, j = columns == null ? -1 : columns.size();
        out.writeInt(j);
        for (i = 0; i < j; i++)
        {
            out.writeObject(columns.elementAt(i));
        }
    }

    private void readObject(java.io.ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
        // IMPORTANT NOTE: Any changes to this method must have a parallel change in writeObject
        in.defaultReadObject();
        int i = 0, j = in.readInt();
        // A negative count restores null; otherwise a Vector sized to the count receives the
        // columns in the order they were written.
        columns = j < 0 ? null : new Vector(j);
        for (; i < j; i++)
        {
            columns.addElement(in.readObject());
        }
    }

    /**
     * The column list comes from databaseSchema.getTableColumns rather than this.columns, and
     * filterString selects which set in the current filter applies; for columns a and b ordered by
     * a, the result is "SELECT a, b FROM cat<sep>schema.name ORDER BY a".
     */
    public String getDataTableQuery(DatabaseSchema databaseSchema, DatabaseMetaData metaData, String filterString, String orderCol) throws Exception
    {
        String sep = ".";
        // If the driver fails to report a separator, "." stays in use.
        try { sep = metaData.getCatalogSeparator(); } catch (Exception ignore) {}

        HashSet colFilter = null;

        // Get current filter
        DatabaseSchemaFilter filter = databaseSchema.getCurrentFilter();
        if (filter != null)
        {
            // get the hashtable of hashsets    for the columns
            Hashtable columnsTable = filter.getTableColumnFilters();
            if (columnsTable != null)
            {
                colFilter = (HashSet)columnsTable.get(filterString);
            }
        }

        // Build column list for 'Select' clause
        StringBuffer cols = new StringBuffer("SELECT ");
        Enumeration e0 = databaseSchema.getTableColumns(metaData, this).elements();
        while (e0.hasMoreElements())
        {
            TableColumnMetaData tmd = (TableColumnMetaData)e0.nextElement();
            if (colFilter != null)
            {
                // Names found in the filter set are left out, so the set lists the columns to
                // hide.
                if (!colFilter.contains(tmd.getName()))
                {
                    cols.append(tmd.getName());
                    cols.append(", ");
                }
            }
            else
            {
                cols.append(tmd.getName());
                cols.append(", ");
            }
        }

        // Drop the comma after the last column in 'Select'
        char c = cols.charAt(cols.length() - 2);
        // Every name ends with ", ", so the last comma is two characters from the end; "SELECT a,
        // b, " becomes "SELECT a, b ". With no names appended, that character is the 'T' of
        // "SELECT " and nothing is removed.
        if (c == ',')
        {
            cols.deleteCharAt(cols.length() - 2);
        }

        // Returns null when every column was filtered out.
        if (cols.toString().equals("SELECT ")) return null;

        // Build the query
        StringBuffer buf = new StringBuffer();
        buf.append("FROM ");
        String schemaName = this.getSchema();
        // No qualifier is added when the product name contains "FrontBase"; otherwise the catalog
        // is followed by the driver's separator and the schema by a dot.
        if ((schemaName != null || this.getCatalog() != null) && metaData.getDatabaseProductName().indexOf("FrontBase") == -1)
        {
            if (this.getCatalog() != null)
            {
                buf.append(this.getCatalog());
                buf.append(sep);
            }
            if (this.getSchema() != null)
            {
                buf.append(this.getSchema());
                buf.append(".");
            }
        }
        buf.append(this.getName());
        if (orderCol != null)
        {
            buf.append(" ORDER BY ");
            // The ordering column is appended as given, without quoting.
            buf.append(orderCol);
        }
        StringBuffer result = new StringBuffer(cols.toString());
        // The column list already ends in a space, so joining directly gives "... b FROM ...".
        result.append(buf);
        return result.toString();
    }

    /**
     * Round-trips the object through Java serialization, so everything it refers to must be
     * serializable.
     */
    public static TableMetaData getCopy(TableMetaData original) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        ObjectOutputStream os = new ObjectOutputStream(bos);
        os.writeObject(original);
        byte[] bytes = bos.toByteArray();
        os.close();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream is = new ObjectInputStream(bis);
        TableMetaData copy = (TableMetaData)is.readObject();
        is.close();
        return copy;
    }

    /**
     * Lists the superclass text, then type, remarks, columns, primary keys and indexes; foreign
     * keys and the table script are not included.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append("\ntype: ");
        buf.append(type);
        buf.append("\nremarks: ");
        buf.append(remarks);
        buf.append("\ncolumns: ");
        buf.append(columns);
        buf.append("\nprimaryKeys: ");
        buf.append(primaryKeys);
        buf.append("\nindexes: ");
        buf.append(indexes);
        return buf.toString();
    }
}
