/*
 * Helpers that turn a stored-procedure call into a prepared JDBC CallableStatement, plus SQL type
 * utilities and a table describer built on DatabaseMetaData. getStoredProcedureStatement takes the
 * procedure name from the query, checks the metadata for it, classifies it from its parameter
 * columns via getStatementType, and wraps the prepared call in a ProcedureReturnValues.
 * describeTable returns column metadata as parallel lists.
 */
package com.ralvirio.sqlgrinder.editor;

import com.apple.cocoa.application.NSApplication;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SQLEditorUtils {

    /**
     * Statement kinds from getStatementType; only PROCEDURE and FUNCTION lead to a prepared call
     * in getStoredProcedureStatement.
     */
    public static final int PROCEDURE = 0;
    public static final int PROCEDURE_WITH_OUTS = 1;
    public static final int FUNCTION = 2;
    public static final int FUNCTION_WITH_OUTS = 3;

    /**
     * Returns null when no procedure matches the name. For either WITH_OUTS kind it beeps and
     * returns null. Otherwise the result holds the prepared call, its kind and the return column's
     * data type, or -1 if there is none.
     */
    public static ProcedureReturnValues getStoredProcedureStatement(String auxQuery,
							            DatabaseMetaData databaseMetaData,
							            Connection conn) throws Exception {

	ProcedureReturnValues procReturnValues = null;
	
	String storedProcName = getStoredProcedureName(auxQuery, databaseMetaData);

	String catalogName = null;
	String procedureName = storedProcName;
	
	// is this procedure in another catalog/db?
	int dotIndex = storedProcName.indexOf(".");
	// Only a dot after the first character splits the name, so "sales.proc" gives catalog "sales"
	// and procedure "proc". A name with no dot keeps a null catalog, which leaves the catalog out
	// of the lookup.
	if (dotIndex > 0) {
	    catalogName = storedProcName.substring(0, storedProcName.indexOf("."));
	    procedureName = storedProcName.substring(dotIndex+1, storedProcName.length());
	}

	boolean isFunction = false;

	ArrayList parms = new ArrayList();

	boolean procExists = false;
	
	// Rows are only checked for existence, and the null schema argument means schema does not
	// narrow the search.
	ResultSet procedures = databaseMetaData.getProcedures(catalogName, null, procedureName);
	while (procedures.next()) {
	    procExists = true;
	}
	procedures.close();

	// does this procedure exist?
	if (procExists) {
	    short outDataType = -1;

	    ResultSet procedureColumns = databaseMetaData.getProcedureColumns(catalogName, null, procedureName,"%");
	    // get the parameters we need
	    
	    while (procedureColumns.next()) {
		// Column 5 is COLUMN_TYPE and column 6 is DATA_TYPE in the standard getProcedureColumns
		// layout. Out and in-out parameters collect their types in parms, a return column marks a
		// function, and plain in parameters are ignored.
		switch (procedureColumns.getShort(5)) {
		    case DatabaseMetaData.procedureColumnInOut:
		    case DatabaseMetaData.procedureColumnOut:
			parms.add(new Integer(procedureColumns.getShort(6)));
			break;
		    case DatabaseMetaData.procedureColumnReturn:
			isFunction = true;
			outDataType = procedureColumns.getShort(6);
			break;
		}
	    }

	    procedureColumns.close();
	    
	    CallableStatement callableStatement;
	    // For example, one return column and no out parameters gives FUNCTION, while one out
	    // parameter without a return column gives PROCEDURE_WITH_OUTS.
	    int statementType = getStatementType(isFunction, parms);
	    String statement;

	    switch (statementType) {
		case PROCEDURE:
		    statement = "{ " + auxQuery + " }";
		    callableStatement = conn.prepareCall(statement);
		    break;
		case FUNCTION:
		    // The return value takes placeholder 1, ahead of the call's own text, so it is
		    // registered as the first out parameter with the return column's type.
		    statement = "{?= " + auxQuery + " }";
		    callableStatement = conn.prepareCall(statement);
		    // register the out parameter
		    callableStatement.registerOutParameter(1, getStandardSQLType(outDataType));
		    break;
		default:
		    NSApplication.beep();
		    return(null);
	    }
	    // return package
	    procReturnValues = new ProcedureReturnValues();
	    procReturnValues.callableStatement = callableStatement;
	    procReturnValues.statementType = statementType;
	    procReturnValues.dataType = outDataType;
	} 
	return(procReturnValues);
    }

    /**
     * Skips the first whitespace-separated token and takes the second, cut before any '(' past its
     * first character, then matches the stored identifier case. For example, "call myproc(1,2)"
     * yields "myproc", or "MYPROC" when upper case is stored. A query with no tokens yields null.
     */
    private static String getStoredProcedureName(final String query, DatabaseMetaData metaData) 
	throws SQLException {
	    
	String procName = null;
	
	// tokenize the query
	StringTokenizer tokens = new StringTokenizer(query);
	
	if (tokens.hasMoreTokens()) {
	    tokens.nextToken(); // the call keyword
	    procName = tokens.nextToken();	    
	}
	
	// if procName is null return early
	if (procName == null) {
	    return(procName);
	} else {
	  int x = procName.indexOf("(");
	  if (x > 0) {
	    procName = procName.substring(0, x);
	  }
	}

	if (metaData.storesUpperCaseIdentifiers()) {
	    procName = procName.toUpperCase();
	} else if (metaData.storesLowerCaseIdentifiers()) {
	    procName = procName.toLowerCase();
	} 

	return(procName);
    }

    // private helper
    private static int getStatementType(boolean isFunction, ArrayList parms) {
	// With no out parameters and no return column the result stays PROCEDURE.
	int result = PROCEDURE;
	
	if (!isFunction && parms.size() > 0) {
	    // a procedure with parameters
	    result = PROCEDURE_WITH_OUTS;
	} else if (isFunction && parms.size() > 0) {
	    // a function with parameters
	    result = FUNCTION_WITH_OUTS;
	} else if (isFunction && parms.size() == 0) {
	    // a function without parameters
	    result = FUNCTION;
	}
	return(result);
    }

    /**
     * Passes each listed java.sql.Types code through unchanged and folds every other code, such as
     * a vendor-specific one, into Types.OTHER.
     */
    public static int getStandardSQLType(int jType) {
	switch (jType)    {
	    case Types.BIT:
		return Types.BIT;

	    case Types.TINYINT:
		return Types.TINYINT;

	    case Types.SMALLINT:
		return Types.SMALLINT;

	    case Types.INTEGER:
		return Types.INTEGER;

	    case Types.BIGINT:
		return Types.BIGINT;

	    case Types.FLOAT:
		return Types.FLOAT;

	    case Types.REAL:
		return Types.REAL;

	    case Types.DOUBLE:
		return Types.DOUBLE;

	    case Types.NUMERIC:
		return Types.NUMERIC;

	    case Types.DECIMAL:
		return Types.DECIMAL;
		
	    case Types.CHAR:
		return Types.CHAR;

	    case Types.VARCHAR:
		return Types.VARCHAR;

	    case Types.LONGVARCHAR:
		return Types.LONGVARCHAR;

	    case Types.DATE:
		return Types.DATE;

	    case Types.TIME:
		return Types.TIME;

	    case Types.TIMESTAMP:
		return Types.TIMESTAMP;

	        case Types.BINARY: //their constant
	        return Types.BINARY;

	    case Types.VARBINARY:
		return Types.VARBINARY;
		
	    case Types.LONGVARBINARY:
		return Types.LONGVARBINARY;

	    case Types.NULL:
		// we have the object, but its a null.
		return Types.NULL;

	    case Types.JAVA_OBJECT:
		return Types.JAVA_OBJECT;

	    case Types.DISTINCT:
		return Types.DISTINCT;

	    case Types.STRUCT:
		return Types.STRUCT;

	    case Types.ARRAY:
		return Types.ARRAY;

	    case Types.BLOB:
		return Types.BLOB;

	    case Types.CLOB:
		return Types.CLOB;

	    case Types.REF:
		return Types.REF;

	    default:
		return Types.OTHER;
	}
    }
	
    public static String getSQLTypeEnglishName(int sqlType) {
	// Codes with no case below yield "UNDEFINED".
	String name = "UNDEFINED";
	
	switch (sqlType) {
	    case Types.BIT:
		name = "BIT";
		break;
	    case Types.TINYINT:
		name = "TINYINT";
		break;
	    case Types.BIGINT:
		name = "BIGINT";
		break;
	    case Types.LONGVARBINARY:
		name = "LONGVARBINARY";
		break;
	    case Types.VARBINARY:
		name = "VARBINARY";
		break;
	    case Types.BINARY:
		name = "BINARY";
		break;
	    case Types.LONGVARCHAR:
		name = "LONGVARCHAR";
		break;
	    case Types.NULL:
		name = "NULL";
		break;
	    case Types.CHAR:
		name = "CHAR";
		break;
	    case Types.NUMERIC:
		name = "NUMERIC";
		break;
	    case Types.DECIMAL:
		name = "DECIMAL";
		break;
	    case Types.INTEGER:
		name = "INTEGER";
		break;
	    case Types.SMALLINT:
		name = "SMALLINT";
		break;
	    case Types.FLOAT:
		name = "FLOAT";
		break;
	    case Types.REAL:
		name = "REAL";
		break;
	    case Types.DOUBLE:
		name = "DOUBLE";
		break;
	    case Types.VARCHAR:
		name = "VARCHAR";
		break;
	    case Types.DATE:
		name = "DATE";
		break;
	    case Types.TIME:
		name = "TIME";
		break;
	    case Types.TIMESTAMP:
		name = "TIMESTAMP";
		break;
	    case Types.JAVA_OBJECT:
		name = "JAVA_OBJECT";
		break;
	    case Types.DISTINCT:
		name = "DISTINCT";
		break;
	    case Types.STRUCT:
		name = "STRUCT";
		break;
	    case Types.ARRAY:
		name = "ARRAY";
		break;
	    case Types.BLOB:
		name = "BLOB";
		break;
	    case Types.CLOB:
		name = "CLOB";
		break;
	    case Types.REF:
		name = "REF";
		break;
	    case Types.OTHER:
		name = "OTHER";
		break;
	}

	return(name);
    }

    
    /**
     * Only checks the text. For the numeric types it builds a BigDecimal that is thrown away, so
     * "1.5" comes back as the same string while "abc" throws NumberFormatException. Other types
     * return s unchecked.
     */
    public static Object getObjectFromString(int sqlType, String s) {

	switch (sqlType) {
                case Types.DECIMAL:
	        case Types.NUMERIC:
	        case Types.FLOAT:
	        case Types.REAL:
	        case Types.DOUBLE:
	            // throws NumberFormatException if s is not a number
	            new BigDecimal(s);
		    break;
	}

	return(s);
    }

    
    /**
     * Registers an out parameter for each '?' in sql, pairing the k-th '?' (from 0) with
     * numbers.get(k) at index k+1, or k+2 for FUNCTION_WITH_OUTS. A failure on one placeholder,
     * including running past the end of numbers, is swallowed and the scan moves on.
     */
    public void registerOutParameters(String sql,
				      CallableStatement callableStatement,
				      ArrayList numbers,
				      int returnType,
				      DatabaseMetaData metaData) {
	int startSearchPos = 0;
	int foundPos = 0;
	int count = 0;
	int l = 0;
	
	// we cheat by just finding ? values and bumping our counters accordingly
	foundPos = sql.indexOf('?', startSearchPos);
	
	// the standard function return is the first parameter
	if (returnType == FUNCTION_WITH_OUTS) { l++; }
	
	while (foundPos != -1) {
	    try {
		int sqlType = ((Integer) numbers.get(count)).intValue();
		
		// An OTHER code is registered only when the product name contains the checked vendor
		// string. The type constant is then read by reflection from that driver class, and nothing
		// is registered if the class or field can't be loaded.
		if (sqlType != Types.OTHER ) {
			callableStatement.registerOutParameter(l + 1, getStandardSQLType(sqlType));
		} else {
		    // getDatabaseProductName
		    String productName = metaData.getDatabaseProductName();
		    
		    // Oracle cursors have no standard SQL type, so use the
		    // driver's vendor constant if the driver is available.
		    if (productName.indexOf("Oracle") != -1) {
			try {
				Class c = Class.forName("oracle.jdbc.driver.OracleTypes");
				Field o = c.getField("CURSOR");
				int oc = o.getInt(null);
				callableStatement.registerOutParameter(l + 1, oc);
			} catch (Exception z) {
			    // do nothing, no drivers in the classpath
			}
		    }
		}
	    } catch (Exception error) {
		// ignored
	    }
	    // Both counters advance even when registration failed, so later placeholders keep their
	    // positions.
	    foundPos = sql.indexOf('?', foundPos + 1);
	    l++; count++;
	}
    }
    
    /**
     * Returns five parallel lists with one entry per column row: name, result column 18, type
     * name, size and decimal digits. A "SCHEMA.TABLE" name splits at the first dot, and only the
     * table part is case-adjusted.
     */
    public static ArrayList describeTable(String stmt, 
				   	  DatabaseMetaData metaData, 
				   	  String tableName) throws SQLException {
	ArrayList result = new ArrayList();
	ArrayList column = new ArrayList();
	ArrayList remarks = new ArrayList();
	ArrayList type = new ArrayList();
	ArrayList length = new ArrayList();
	ArrayList precision = new ArrayList();

	result.add(column);
        result.add(remarks);
	result.add(type);
	result.add(length);
	result.add(precision);
	
        String schemaPattern = "%";
	
            int dotPosition = tableName.indexOf(".");
            if (dotPosition != -1) {
                // they specified a schemapattern (ie SCHEMA.TABLE)
                schemaPattern = tableName.substring(0, dotPosition);
		tableName = tableName.substring(dotPosition + 1, tableName.length());
            }

            // make sure the tablename is the case it stores it in the metadata
            if (metaData.storesUpperCaseIdentifiers()) {
                tableName = tableName.toUpperCase();
            } else if (metaData.storesLowerCaseIdentifiers()) {
                tableName = tableName.toLowerCase();
            }

	// A null catalog does not narrow the search, and schema "%" matches any schema when no dot was
	// given.
	ResultSet rs = metaData.getColumns(null, schemaPattern, tableName, "%");
	
	while (rs.next()) {
	    column.add(rs.getString(4));
	    remarks.add(rs.getString(18));
	    type.add(rs.getString(6));
	    // Size and digits are kept as strings. getInt returns 0 for SQL NULL, so a missing value
	    // shows as "0".
	    length.add("" + rs.getInt(7));
	    precision.add("" + rs.getInt(9));
	}
        rs.close();
	
	return(result);
    }

}
