/*
 * Builds an in-memory tree of a database's catalogs, schemas, table-type groups, tables and stored
 * procedures from JDBC DatabaseMetaData, and keeps a filter of hidden node paths that is saved per
 * connection URL. The constructor loads any saved filter, then loadMetaData reads table rows into
 * processSchemaTables, which creates parent branches through getCatalogParentTreeMap and then
 * loads procedures for each parent it saw through processSchemaProcedures. Column, key, index and
 * parameter details are fetched on demand and cached on each table or procedure object, or for the
 * whole tree by loadEntireSchema. Nodes are addressed by "/"-separated name paths from the root,
 * and errors that need not stop loading are collected rather than thrown.
 */
package com.ralvirio.sqlgrinder.schema;

import com.ralvirio.sqlgrinder.Commander;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Contains metadata objects which describe the database. Controls loading
 * and filtering of the metadata.
 */
public class DatabaseSchema implements Serializable {

	/**
	 * Maps a catalog name, with the empty string standing for no catalog, to a map whose PROCEDURE
	 * entry holds procedures either by name or by schema and then name; filled by
	 * processSchemaProcedures and read by getProcedure.
	 */
	TreeMap		schemas;
	TreeMap		catalogs;
	/**
	 * Top of the display tree, holding catalog branches, or schema or table-type branches directly
	 * when the rows carry no catalog or schema.
	 */
	TreeMap		_root;
	String		url;
	String		database;
	String		databaseURL;
	/**
	 * Set from the driver in loadMetaData and read by makeProperCase, so they must be set before
	 * any table or procedure object is created.
	 */
	boolean		storesLowerCaseIdentifiers;
	boolean		storesMixedCaseIdentifiers;
	boolean		storesUpperCaseIdentifiers;

	private static final String		CATALOG = "CATALOG";
	private static final String		INDEX = "INDEX";
	/**
	 * Used both as the branch name in the display tree and as the key inside each catalog map of
	 * schemas.
	 */
	private static final String		PROCEDURE = "procedures";

	public static final String		TABLE_COLUMNS = "Columns";
	public static final String		TABLE_INDEXES = "Indexes";
	public static final String		TABLE_SCRIPT = "Script";
	public static final String		TABLE_DATA = "Data";
	public static final String		TABLE_PRIMARY_KEY = "Primary Key";
	public static final String		TABLE_EXPORTED_KEYS = "Exported Foreign Keys";
	public static final String		TABLE_IMPORTED_KEYS = "Imported Foreign Keys";

	public static final String		PROCEDURE_PARAMETERS = "Parameters";
	public static final String		PROCEDURE_SCRIPT = "Script";

	/**
	 * Results of includeNode: FILTER_OFF means the path is listed in the filter but filtering is
	 * switched off.
	 */
	public static final int			INCLUDE_NODE = 1;
	public static final int			EXCLUDE_NODE = 0;
	public static final int			FILTER_OFF = -1;

	/**
	 * The filter state is transient, so a deserialized schema has no filter until one is imported
	 * or created again.
	 */
	private transient DatabaseSchemaFilter			_currentFilter;
	private transient boolean		_filterEnabled = false;
	private transient boolean		_hasFilter = false;
    private transient Vector		_nonFatalExceptions = null;
    /**
     * Checked by processDatabaseNode before each child, so setting it stops a full load part way;
     * loadEntireSchema clears it when done.
     */
    private transient boolean		_abortProcess = false;
    /**
     * loadEntireSchema and processDatabaseNode call this without a null check, so it must be set
     * before a full load.
     */
    private transient Commander		_commander = null;

	public static final String		DELIM = "/";
	
	/**
	 * Directory where the per-URL filter file is read and written.
	 */
	private String					_schemaFileDirectory;
	
	public DatabaseSchema(DatabaseMetaData metaData, String database,
		String url, boolean filterEnabled, String filterDirectory) throws Exception {
		this.database = database;
		// Set before importFilters because the filter file name is derived from getURL.
		this.databaseURL = metaData.getURL();
		this.url = url;

		schemas = new TreeMap();
		catalogs = new TreeMap();
		_root = new TreeMap();

		_schemaFileDirectory = filterDirectory;

		// A missing filter file just turns filtering off; a file whose class no longer matches is
		// recorded as non-fatal and loading goes on with no filter.
		try {
			_filterEnabled = filterEnabled;
			importFilters();
		}
		catch (FileNotFoundException e) {
			_filterEnabled = false;
		}
		catch (InvalidClassException e) {
			saveNonFatalException(e);
		}		
		catch (ClassNotFoundException e) {
			saveNonFatalException(e);
		}		

		// Runs after the filter import so a saved fetch filter can narrow the table query.
		loadMetaData(metaData);
	}

	public void setAbortProcess(boolean value) {
		_abortProcess = value;
	}
	
	public void setCommander(Commander commander) {
		_commander = commander;
	}
	
	/**
	 * Rebuilds the trees but keeps the filter; details already fetched are lost because new table
	 * and procedure objects are created.
	 */
	public void reloadSchema(DatabaseMetaData metaData)
		throws Exception {

		schemas = new TreeMap();
		catalogs = new TreeMap();
		_root = new TreeMap();
		loadMetaData(metaData);
	}

	/**
	 * Descends through the unfiltered tree with every token but the last, then looks the last
	 * token up in the map reached; for "/cat/tables/EMP" it enters the "cat" branch, then
	 * "tables", and returns the EMP entry. An intermediate name that is missing or not a branch
	 * leaves the walk in the current map.
	 */
	public Object getObjectFromSchema(String nodePath) {
		Object			retVal = null;
		String			nodeName = null;
		TreeMap			currentTreeMap = getRoot();
		StringTokenizer	tok;

		if (nodePath == null) {
			return null;
		}

		Object			o = null;
		tok = new StringTokenizer(nodePath,DELIM,false);

		while (tok.hasMoreTokens()) {
			nodeName = tok.nextToken();
			if (tok.hasMoreTokens()) {
				o = currentTreeMap.get(nodeName);
				if (o instanceof DatabaseBranch) {
					currentTreeMap = ((DatabaseBranch)o).getTreeMap();
				}
				else if (o instanceof String) {
					//neither containing folders or non-folder met
				}
			}
		}

		if (currentTreeMap != null && nodeName != null) {
			retVal = currentTreeMap.get(nodeName);
		}
		return retVal;
	}

	TreeMap getRoot() {
		return _root;
	}

	/**
	 * Filters only the top level: each top-level node gets its display flag set, and a filtered
	 * node is left out of the returned copy only when the filter is enabled; with a null filter
	 * the live root itself is returned.
	 */
	TreeMap getRoot(DatabaseSchemaFilter filter) {
		TreeMap			filteredRoot = new TreeMap();
		TreeMap			root = getRoot();
		boolean			isFiltered;

		if (filter == null) {
			return root;
		}

		Object[]		keys = root.keySet().toArray();
		Object			o;

		for (int idx=0; idx < keys.length; idx++) {
			// A top-level node's path is DELIM plus its key, for example "/cat".
			isFiltered = filter.isNodeFiltered(DELIM + keys[idx]);
			o = root.get(keys[idx]);
			if (o instanceof MetaData) {
				((MetaData)o).setDisplay(!isFiltered);
			}
			else if (o instanceof DatabaseBranch) {
				((DatabaseBranch)o).setDisplay(!isFiltered);
			}

			if (!isFiltered) {
				filteredRoot.put(keys[idx],o);
			}
			else {			
				if (!filter.getFilterEnabled()) {
					filteredRoot.put(keys[idx],o);
				}
			}
		}
		return filteredRoot;
	}

	/**
	 * Returns the child map for a path, starting from the filtered root and descending through
	 * each token that names a branch; deeper levels come from the branch's own filtered
	 * getTreeMap, which is given the full path. A path that matches nothing returns the filtered
	 * root.
	 */
	public TreeMap getNodeFromSchema(String nodePath) {
		TreeMap			currentTreeMap;
		StringTokenizer	tok;
		Object			o = null;

		currentTreeMap = getRoot(_currentFilter);

		tok = new StringTokenizer(nodePath,DELIM,false);

		while (tok.hasMoreTokens()) {
			o = currentTreeMap.get(tok.nextToken());
			if (o instanceof DatabaseBranch) {
				currentTreeMap = ((DatabaseBranch)o).getTreeMap(nodePath,_currentFilter);
			}
		}

		return currentTreeMap;
	}

	public int getNodeItemCount(String nodePath) {
		int			iRet = 0;
		TreeMap		currentTreeMap = getNodeFromSchema(nodePath);

		if (currentTreeMap != null) {
			iRet = currentTreeMap.keySet().size();
		}

		return iRet;
	}

	/**
	 * Only EXCLUDE_NODE yields a count, the number of top-level entries left after filtering; any
	 * other selector gives 0.
	 */
	public int getNodeItemCount(int nodeSelector) {
		int			iRet = 0;
		
		if (nodeSelector == EXCLUDE_NODE) {
			iRet = getRoot(_currentFilter).keySet().size();
		}

		return iRet;
	}

	/**
	 * Names are case-normalized the same way as when procedures were stored, and a null catalog
	 * maps to the "" key; with a null schema the procedure is read straight from the catalog's
	 * procedure map, otherwise through that schema's map.
	 */
	public ProcedureMetaData getProcedure(String catalog, String schema,
		String procedureName) {
		ProcedureMetaData	pmd = null;
		String				properCatalog = makeProperCase(catalog);
		String				properProcedureName = makeProperCase(procedureName);
		String				properSchema = makeProperCase(schema);

		TreeMap				catalogMap = ((TreeMap)schemas.get(properCatalog == null ? "" : properCatalog));
		TreeMap				procedures = (TreeMap)catalogMap.get(PROCEDURE);

		if (schema == null) {
			pmd = (ProcedureMetaData)procedures.get(properProcedureName);
		}
		else {
			pmd = (ProcedureMetaData)((TreeMap)procedures.get(properSchema)).get(properProcedureName);
		}
		
		return pmd;
	}

	/**
	 * Columns are queried once and cached on the table; when the connection is closed it returns
	 * null and caches nothing.
	 */
	public Vector getTableColumns(DatabaseMetaData metaData,
		TableMetaData tableMetaData) throws Exception {

		Vector		columns = null;
		ResultSet	rs = null;
		
		try {			
			if (tableMetaData.getColumns() == null) {
				columns = new Vector();
				
				if (metaData.getConnection().isClosed()) {
					return null;
				}
				
				rs = metaData.getColumns(tableMetaData.getCatalog(), tableMetaData.getSchema(), tableMetaData.getName(), "%");

				while (rs.next()) {
					// Positions follow the JDBC getColumns layout: 4 column name, 5 SQL type, 6
					// type name, 7 size, 9 decimal digits, 10 radix, 11 nullable, 12 remarks, 13
					// default, 17 ordinal position; the last argument is true for any IS_NULLABLE
					// value other than "NO", including an empty one.
					columns.addElement(new TableColumnMetaData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getShort(5), rs.getString(6), rs.getInt(7), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getString(12), rs.getString(13), 0, rs.getInt(17),!rs.getString(18).equals("NO")));		
				}
			
				tableMetaData.setColumns(columns);	
			}
			else {
				columns = tableMetaData.getColumns();
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }
		}

		return columns;
	}

	/**
	 * The result is cached only when non-empty, so a table with no primary key is queried again on
	 * each call and gets an empty vector.
	 */
	public Vector getTablePrimaryKeys(DatabaseMetaData metaData,
		TableMetaData tableMetaData) throws Exception {
		
		Vector			pkColumns = null;
		ResultSet		rs = null;
		
		try {
			if (tableMetaData.getPrimaryKeys() == null) {
				pkColumns = new Vector();

				String		schema = tableMetaData.getSchema();
				rs = metaData.getPrimaryKeys(tableMetaData.getCatalog(), schema, tableMetaData.getName());
				
				while (rs.next()) {
					// Arguments in order are catalog, schema, key name (6), table name (3), key
					// sequence (5) and column name (4).
					pkColumns.addElement(new PrimaryKeyMetaData(
						rs.getString(1),
						rs.getString(2),
						rs.getString(6),
						rs.getString(3),
						rs.getShort(5),
						rs.getString(4)));
				}		
		
				if (pkColumns.size() > 0) {
					tableMetaData.setPrimaryKeys(pkColumns);
				}
			}
			else {
				pkColumns = tableMetaData.getPrimaryKeys();
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }
		}

		return pkColumns;
	}

	/**
	 * Reads imported keys only, with the same rule as primary keys: an empty result is returned
	 * but not cached.
	 */
	public Vector getTableForeignKeys(DatabaseMetaData metaData,
		TableMetaData tableMetaData) throws Exception {
		
		Vector			fkColumns = null;
		ResultSet		rs = null;
		
		try {
			if (tableMetaData.getImportedForeignKeys() == null) {
				fkColumns = new Vector();
				
				String			schema = tableMetaData.getSchema();
				rs = metaData.getImportedKeys(tableMetaData.getCatalog(),
					schema, tableMetaData.getName());
				
				while (rs.next()) {
					// The referencing table fields come first (5, 6, key name 12, 7, sequence 9,
					// column 8), then the referenced table (1, 2, key name 13, 3, column 4), then
					// update rule 10, delete rule 11 and deferrability 14.
					fkColumns.addElement(new ForeignKeyMetaData(
						rs.getString(5),
						rs.getString(6),
						rs.getString(12),
						rs.getString(7),
						rs.getShort(9),
						rs.getString(8),
						rs.getString(1),
						rs.getString(2),
						rs.getString(13),
						rs.getString(3),
						rs.getString(4),
						rs.getShort(10),
						rs.getShort(11),
						rs.getShort(14)));
				}		
		
				if (fkColumns.size() > 0) {
					tableMetaData.setImportedForeignKeys(fkColumns);
				}
			}
			else {
				fkColumns = tableMetaData.getImportedForeignKeys();
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }
		}
		return fkColumns;
	}

	/**
	 * Requests all indexes, not only unique ones, with approximate statistics, and groups rows by
	 * index name so a two-column index gives one IndexMetaData holding two columns in result
	 * order. SEQUENCE objects are not queried and return null without caching.
	 */
	public TreeMap getTableIndexes(DatabaseMetaData metaData,
		TableMetaData tableMetaData) throws Exception {

		IndexMetaData	imd;
		ResultSet		rs = null;
		IndexColumnMetaData	icmd;		
		TreeMap			indexes = null;
		
		try {
			if (tableMetaData.getIndexes() == null) {
				if (!tableMetaData.getType().equals("SEQUENCE")) {
					rs = metaData.getIndexInfo(tableMetaData.getCatalog(),
						tableMetaData.getSchema(), tableMetaData.getName(), false, true);						

					indexes = new TreeMap();
					while (rs.next()) {
						// Rows with no index name, such as table statistics rows, are skipped.
						if (rs.getString(6) != null) {
							imd = (IndexMetaData)indexes.get(rs.getString(6));

							if (imd == null) {
								// The first row of each index supplies its table fields,
								// non-unique flag, qualifier, name, type and cardinality.
								imd = new IndexMetaData(rs.getString(1),
									rs.getString(2),
									rs.getString(3),
									rs.getBoolean(4),
									rs.getString(5),
									rs.getString(6),
									rs.getShort(7),
									rs.getInt(11),
									0);

								indexes.put(rs.getString(6), imd);
							}

							icmd = new IndexColumnMetaData(rs.getString(1),
								rs.getString(2),
								rs.getString(3),
								rs.getString(6),
                                rs.getShort(7),
                                rs.getShort(8),
                                rs.getString(9),
                                rs.getString(10),
                                rs.getInt(11),
                                rs.getString(13));

							imd.getColumns().addElement(icmd);
						}
					}
					tableMetaData.setIndexes(indexes);
				}
			}
			else {
				indexes = tableMetaData.getIndexes();
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }
		}
		return indexes;
	}

	/**
	 * Uses the catalog stored on the procedure rather than the catalog argument, with schema and
	 * name case-normalized. On an SQLException the error is recorded and the vector built so far
	 * is returned without being cached.
	 */
	public Vector getProcedureColumns(DatabaseMetaData metaData,
		ProcedureMetaData procedureMetaData,
		String schema, String catalog, String procedureName) {
		Vector			columns = null;
		String			properSchema = makeProperCase(schema);
		String			properProcedureName = makeProperCase(procedureName);
		String			properCatalog = makeProperCase(catalog);
		ResultSet		rs = null;
		
		try {			
			if (procedureMetaData.getColumns() == null) {
				columns = new Vector();				

				rs = metaData.getProcedureColumns(procedureMetaData.getCatalog(),
					properSchema, properProcedureName, "%");					

				while (rs.next()) {
					columns.addElement(new ProcedureColumnMetaData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getShort(5), rs.getShort(6),	rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getShort(10), rs.getShort(11), rs.getShort(12), rs.getString(13)));
				}
			
				procedureMetaData.setColumns(columns);				
			}
			else {
				columns = procedureMetaData.getColumns();
			}
		}
		catch (SQLException e) {
			saveNonFatalException(e);
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }
		}

		return columns;
	}

	/**
	 * Returns the URL given to the constructor, not the driver-reported URL that getURL returns.
	 */
	public String getDatabaseURL() {
		return url;
	}

	/**
	 * Gets the uRL attribute of the DatabaseSchema object
	 * 
	 * @return The uRL value
	 */
	public String getURL() {
		return databaseURL;
	}

	public boolean getFilterEnabled() {
		return _filterEnabled;
	}

	/**
	 * With no filter yet it tries the saved file; if there is none it creates a filter holding the
	 * database's table types, applies the flag and writes it at once, rethrowing any write failure
	 * with its message.
	 */
	public void setFilterEnabled(boolean filterEnabled,
		DatabaseMetaData metaData) throws Exception {

		_filterEnabled = filterEnabled;

		if (_currentFilter == null) {
			try {
				importFilters();
			}
			catch (FileNotFoundException e) {
				_currentFilter = new DatabaseSchemaFilter();
				
				if (metaData != null) {
					_currentFilter.setTableTypes(
						getTableTypesStringArray(metaData));
				}
					
				_currentFilter.setFilterEnabled(filterEnabled);
				try {
					exportFilters();
				}
				catch(Exception exception) {
					throw (new Exception("Error exporting filters: " + exception.getMessage()));
				}
			}
		}
		else {
			_currentFilter.setFilterEnabled(filterEnabled);
		}
	}

	public DatabaseSchemaFilter getCurrentFilter() {
		return _currentFilter;
	}

	public void addNodeToFilter(String nodePath,
		DatabaseMetaData metaData) throws Exception {

		addRemoveFilteredNode(nodePath, metaData, true);
	}

	/**
	 * Adds or removes the path and every descendant path, then writes the filter file; adding
	 * "/cat/tables" also adds "/cat/tables/EMP" for each table under it.
	 */
	public void addRemoveFilteredNode(String nodePath,
		DatabaseMetaData metaData, boolean add) throws Exception {

		if (_currentFilter == null) {
			_currentFilter = new DatabaseSchemaFilter();
			_currentFilter.setTableTypes(
				getTableTypesStringArray(metaData));
		}

		if (add) {
			_currentFilter.getFilterItems().add(nodePath);
		}
		else {
			_currentFilter.getFilterItems().remove(nodePath);
		}

		addRemoveFilterSubNodes(getObjectFromSchema(nodePath), nodePath, metaData, add);
		exportFilters();
	}

	/**
	 * Leaf metadata children get parent path plus their name; branch children get their own path
	 * added, then are recursed into.
	 */
	void addRemoveFilterSubNodes(Object nodeToFilter, String path,
		DatabaseMetaData metaData, boolean add) throws Exception {
		TreeMap			children = null;
		Object[]		childrenArray = null;
		
		if (nodeToFilter instanceof DatabaseBranch) {
			addRemoveFilterSubNodes(((DatabaseBranch)nodeToFilter).getTreeMap(),
				path, metaData, add);
		}
		else if (nodeToFilter instanceof TreeMap) {
			childrenArray = ((TreeMap)nodeToFilter).values().toArray();

			for (int i=0; i < childrenArray.length; i++) {
				if (childrenArray[i] instanceof MetaData) {
					// Creates the filter here too so this method also works when called without
					// addRemoveFilteredNode.
					if (_currentFilter == null) {
						_currentFilter = new DatabaseSchemaFilter();
						_currentFilter.setTableTypes(
							getTableTypesStringArray(metaData));
					}

					if (add) {
						_currentFilter.getFilterItems().add(path + DELIM + ((MetaData)childrenArray[i]).getName());
					}
					else {
						_currentFilter.getFilterItems().remove(path + DELIM + ((MetaData)childrenArray[i]).getName());
					}
				}
				else if (childrenArray[i] instanceof DatabaseBranch) {
					children = ((DatabaseBranch)childrenArray[i]).getTreeMap();

					String tmp = path;

					path = path + DELIM + ((DatabaseBranch)childrenArray[i]).getName();

					if (add) {
						_currentFilter.getFilterItems().add(path);
					}
					else {
						_currentFilter.getFilterItems().remove(path);
					}

					addRemoveFilterSubNodes(children, path, metaData, add);

					// Restores the parent path so later siblings are not appended to this branch's
					// path.
					path = tmp;
				}
			}
		}
	}
			
	public void saveFilters() throws Exception {
		exportFilters();
	}

	/**
	 * Case flags are read first because table processing normalizes names. A fetch filter narrows
	 * getTables by its catalog, schema pattern and table types; otherwise all tables are read.
	 */
	private void loadMetaData(DatabaseMetaData metaData) throws Exception {
		ResultSet		rs = null;
		Vector			catalogNames = null;
		
		try {
			databaseURL = metaData.getURL();
			storesLowerCaseIdentifiers = metaData.storesLowerCaseIdentifiers();
			storesMixedCaseIdentifiers = metaData.storesMixedCaseIdentifiers();
			storesUpperCaseIdentifiers = metaData.storesUpperCaseIdentifiers();

			if (_currentFilter != null && _filterEnabled && 
				_currentFilter.getFetchFilterEnabled()) {
				rs = metaData.getTables(_currentFilter.getTableCatalogName(),
					_currentFilter.getTableSchemaPattern(),
					"%", _currentFilter.getEnabledTableTypes());
						
				processSchemaTables(rs, metaData);
			}

			// A null result set here means the fetch filter was not applied.
			if (rs == null) {
				// For one product, whose name the driver reports, tables are read per catalog, and
				// a catalog whose tables cannot be listed is recorded and skipped.
				if (metaData.getDatabaseProductName().
					indexOf("Sybase") != -1) {

					catalogNames = new Vector();

					ResultSet catalogsRS = metaData.getCatalogs();						

					while (catalogsRS.next()) {
						catalogNames.add(catalogsRS.getString(1));
					}

					catalogsRS.close();

					for (int i=0; i < catalogNames.size(); i++) {
						ResultSet tablesRS = null;
						try {
							tablesRS = metaData.getTables((String)catalogNames.get(i), "%", "%", null);

							processSchemaTables(tablesRS, metaData);
						}
						catch (SQLException e) {
							//skip catalogs whose tables cannot be read
							saveNonFatalException(e);
						}
						finally {
							try {
								if (tablesRS != null) {
									tablesRS.close();
								}
							}
							catch (SQLException e) { }
						}
					}
				}
				else {
					rs = metaData.getTables(null, "%", "%", null);
					processSchemaTables(rs, metaData);
				}
			}
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) { }		
		}
	}

	//note that this function also creates the intermediate SchemaBranch and
	//CatalogBranch objects as they are needed
	TreeMap getCatalogParentTreeMap(String catalog, String schema)
		throws SQLException {
		CatalogBranch			catalogBranch = null;
		SchemaBranch			schemaBranch = null;
		TreeMap					currentNode = null;

		// Returns the map that will hold table-type branches: under catalog then schema, catalog
		// only, schema at the root, or the root itself when both are null.
		if (catalog != null) {
			if (!getRoot().containsKey(catalog)) {
				catalogBranch = new CatalogBranch(catalog);
				getRoot().put(catalog, catalogBranch);
			}
			else {
				catalogBranch = (CatalogBranch)getRoot().get(catalog);
			}

			currentNode = catalogBranch.getTreeMap();
		}
		else {
			currentNode = getRoot();
		}

		if (schema != null) {
			if (!currentNode.containsKey(schema)) {
				schemaBranch = new SchemaBranch(schema);
				currentNode.put(schema, schemaBranch);
			}
			else {
				schemaBranch = (SchemaBranch)currentNode.get(schema);
			}

			currentNode = schemaBranch.getTreeMap();
		}

		return currentNode;
	}

	/**
	 * Null parts are skipped and a non-empty result always starts with DELIM: (null, "HR",
	 * "tables", "EMP") gives "/HR/tables/EMP", ("c", null, null, null) gives "/c", and all nulls
	 * give "".
	 */
	String buildNodePath(String catalog, String schema, String objType, String objName) {
		StringBuffer		sb = new StringBuffer("");

		if (catalog != null) {
			sb.append(catalog);
		}

		if (schema != null) {
			sb.append(DELIM); 
			sb.append(schema);
		}

		if (objType != null) {
			sb.append(DELIM); 
			sb.append(objType);
		}

		if (objName != null) {
			sb.append(DELIM); 
			sb.append(objName);
		}

		if (sb.length() > 0 && sb.charAt(0) != DELIM.charAt(0)) {
			sb.insert(0, DELIM.charAt(0));
		}
		
		return sb.toString();
	}

	/**
	 * Returns EXCLUDE_NODE when filtering is on and the path is listed, FILTER_OFF when it is off
	 * and listed, and INCLUDE_NODE otherwise, including when no filter exists.
	 */
	int includeNode(String nodePath) {
		int					iRet = INCLUDE_NODE;		
		
		if (_filterEnabled && _currentFilter != null) {
			if (_currentFilter.getFilterItems().contains(nodePath)) {
				iRet = EXCLUDE_NODE;
			}
		}
		else if (_filterEnabled == false && _currentFilter != null &&
			_currentFilter.getFilterItems().contains(nodePath)) {
			iRet = FILTER_OFF;
		}

		return iRet;
	}
	
	/**
	 * For each getTables row an empty or "%" catalog or schema counts as absent, a null type
	 * becomes "table", and the branch key is the lowercased plural, so "VIEW" goes under "views".
	 * Entries are keyed by the raw table name while the stored metadata holds case-normalized
	 * names.
	 */
	void processSchemaTables(ResultSet rs, DatabaseMetaData metaData) throws SQLException {
		String					catalogName = null;
		String					schemaName = null;
		String					tableName = null;
		String					tableType = null;
		String					remarks = null;
		String					tableTypeKey = "";
		TableMetaData			tableMeta = null;
		DatabaseBranch			dbBranch = null;
		TreeMap					catalogTreeMap = null;
		// One entry per distinct catalog and schema path, holding catalog, schema and parent map,
		// so procedures are queried once per parent rather than once per table.
		Hashtable				schemaParents = new Hashtable();

		while (rs.next()) {		
			catalogName = rs.getString(1);
			schemaName = rs.getString(2);
			tableName = rs.getString(3);
			tableType = rs.getString(4);
			remarks = rs.getString(5);

			if (catalogName != null && (catalogName.equals("") ||
				catalogName.equals("%"))) {
				catalogName = null;
			}

			if (schemaName != null && (schemaName.equals("") ||
				schemaName.equals("%"))) {
				schemaName = null;
			}

			if (tableType == null) {
				tableType = "table";
			}

			tableTypeKey = tableType.toLowerCase() + "s"; //use plural

			catalogTreeMap = getCatalogParentTreeMap(catalogName, schemaName);

			//store map by catalog and schema name
			if (!schemaParents.containsKey(buildNodePath(catalogName, schemaName, null, null))) {
				schemaParents.put(buildNodePath(catalogName, schemaName, null, null),
					new Object[] {catalogName, schemaName, catalogTreeMap});
			}

			dbBranch = (TableTypeBranch)catalogTreeMap.get(tableTypeKey);

			if (dbBranch == null) {
				dbBranch = new TableTypeBranch(tableTypeKey);
				catalogTreeMap.put(tableTypeKey, dbBranch);				
			}

			//create the table entry
			tableMeta = newTableMetaData(catalogName, schemaName, tableName, tableType, remarks);
			dbBranch.getTreeMap().put(tableName, tableMeta);
		}

		// Procedure errors are recorded so the tables already loaded are kept, though an error
		// stops the remaining parents.
		try {
			DatabaseSchemaFilter currentFilter = getCurrentFilter();
			
			if (metaData.supportsStoredProcedures()) {
				Enumeration enumer = schemaParents.keys();
				String	procedureSchemaName = null;
				ResultSet proceduresRS = null;
				Object[]	procedureParent = null;

				while (enumer.hasMoreElements()) {
					procedureParent = (Object[])schemaParents.get(enumer.nextElement());
					procedureSchemaName = (String)procedureParent[1];

					// An enabled filter with a procedure catalog name replaces the table's catalog
					// in the procedure query.
					if (currentFilter != null && _filterEnabled && currentFilter.getProcedureCatalogName() != null) {
						proceduresRS = metaData.getProcedures(currentFilter.getProcedureCatalogName(), procedureSchemaName,
							"%");
						}
					else {
						proceduresRS = metaData.getProcedures((String)procedureParent[0], procedureSchemaName, "%");
					}

					try {
						processSchemaProcedures(proceduresRS, metaData, (TreeMap)procedureParent[2]);
					}
					finally {
						proceduresRS.close();
					}
				}
			}
		}
		catch (Exception e) {
			saveNonFatalException(e);
		}
	}

	/**
	 * Places each procedure under a "procedures" branch of the parent map, nested in a catalog
	 * branch when the row has a catalog, and also indexes it in schemas for getProcedure.
	 */
	void processSchemaProcedures(ResultSet rs, DatabaseMetaData metaData, TreeMap parent) throws SQLException {
		String					catalogName = null;
		String					schemaName = null;
		String					procedureName = null;
		DatabaseBranch			dbBranch = null;
		CatalogBranch			catalogNode = null;
		
		while (rs.next()) {
			catalogName = rs.getString(1);
			schemaName = rs.getString(2);
			procedureName = rs.getString(3);

			// Fetched again on every row because the previous row may have moved dbBranch down to
			// a catalog branch.
			dbBranch = (DatabaseBranch)parent.get(PROCEDURE);

			if (dbBranch == null) {
				dbBranch = new ProcedureBranch(PROCEDURE);
				parent.put(PROCEDURE, dbBranch);
			}

			if (rs.getString(1) != null) {			
				catalogNode = (CatalogBranch)dbBranch.getTreeMap().get(rs.getString(1));

				if (catalogNode == null) {
					catalogNode = new CatalogBranch(rs.getString(1));
					dbBranch.getTreeMap().put(rs.getString(1), catalogNode);
					dbBranch = catalogNode;					
				}
				else {					
					dbBranch = catalogNode;
				}
			}

			// Columns 7 and 8 of getProcedures are the remarks and the procedure type.
			ProcedureMetaData	pmd = getProcedureMetaData(catalogName, schemaName, procedureName, rs.getString(7), rs.getShort(8));

			dbBranch.getTreeMap().put(procedureName, pmd);

			//store by catalog and schema name for getProcedure
			TreeMap			catalogMap = (TreeMap)schemas.get(pmd.getCatalog() == null ? "" : pmd.getCatalog());

			if (catalogMap == null) {
				catalogMap = new TreeMap();
				catalogMap.put(PROCEDURE, new TreeMap());
				schemas.put(pmd.getCatalog() == null ? "" : pmd.getCatalog(), catalogMap);
			}

			TreeMap			procedures = (TreeMap)catalogMap.get(PROCEDURE);

			if (pmd.getSchema() != null) {
				if (!procedures.containsKey(pmd.getSchema())) {
					procedures.put(pmd.getSchema(), new TreeMap());
				}
				procedures = (TreeMap)procedures.get(pmd.getSchema());
			}
			procedures.put(pmd.getName(), pmd);
		}
	}

	private TableMetaData newTableMetaData(String catalog, String schema, String tableName, String tableType, String remarks) {
		return new TableMetaData(makeProperCase(catalog), makeProperCase(schema), makeProperCase(tableName), tableType,
		remarks);
	}

	private ProcedureMetaData getProcedureMetaData(String catalog, String schema, String procedureName, String remarks, short procedureType) {
        return new ProcedureMetaData(makeProperCase(catalog), makeProperCase(schema), makeProperCase(procedureName), remarks, procedureType);
	}

	/**
	 * Synchronizes case of the specified identifier according to what the
	 * metadata indicates about case sensitivity.
	 * 
	 * @param identifier literal name of a database object
	 * @return the correctly-cased literal name of a database object
	 */
	private String makeProperCase(String identifier) {
		String retVal = null;

		if (identifier != null) {
			// Lower case wins if the driver reports both flags; with it set, "Emp" becomes "emp".
			if (storesLowerCaseIdentifiers) {
				retVal = identifier.toLowerCase();
			}
			else if (storesUpperCaseIdentifiers) {
				retVal = identifier.toUpperCase();
			}
			else {
				//possibly storesMixedCaseIdentifiers or
				//storesMixedCaseQuotedIdentifiers
				retVal = identifier;
			}
		}

		return retVal;
	}

	/**
	 * Loads metadata for the entire schema.
	 * 
	 * @param metaData
	 * @throws Exception
	 */
	public void loadEntireSchema(DatabaseMetaData metaData) throws Exception {
		// Walks the whole tree and fills details for every table and procedure; the abort flag is
		// cleared afterwards so the next load is not stopped at once.
		processDatabaseNode(metaData, getRoot());

		//_abortProcess may have been set by calling code to stop loading
		setAbortProcess(false);
		
		_commander.setStatusTextMessage("");
	}

	/**
	 * Recursive method to walk down the tree and load tables, procedures, etc.
	 * 
	 * @param metaData
	 * @param currentNode
	 * @throws Exception
	 */
	private void processDatabaseNode(DatabaseMetaData metaData,
		TreeMap currentNode) throws Exception {
		Object[]			children = currentNode.values().toArray();
		TableMetaData		tmd;
		ProcedureMetaData	pmd;
		String				tableType;
		
		// Children are visited in reverse key order, and a set abort flag ends the loop before the
		// next child at every level of the recursion.
		for (int idx=children.length-1; idx >= 0 && !_abortProcess; idx--) {
			if (children[idx] instanceof NamedObject) {
				_commander.setStatusTextMessage(((NamedObject)children[idx]).getName());				
			}
			
			if (children[idx] instanceof DatabaseBranch) {				
				processDatabaseNode(metaData,
					((DatabaseBranch)children[idx]).getTreeMap());
			}
			else if (children[idx] instanceof TableMetaData) {
				tmd = (TableMetaData)children[idx];
				// getTableColumns may return the cached vector or null if the connection is
				// closed, and either is stored back.
				tmd.setColumns(getTableColumns(metaData, tmd));

				//skip index and key information for views and synonyms
				tableType = tmd.getType().toLowerCase();

				// Views and synonyms only get columns; for other types a failure in indexes or
				// keys is recorded and the rest of the load continues.
				if (!tableType.equals("view") &&
					!tableType.equals("synonym")) {
					try {
						tmd.setIndexes(getTableIndexes(metaData, tmd));
						tmd.setPrimaryKeys(getTablePrimaryKeys(metaData, tmd));
						tmd.setImportedForeignKeys(getTableForeignKeys(metaData, tmd));
					}
					catch (Exception e) {
						saveNonFatalException(e);
					}
				}
			}
			else if (children[idx] instanceof ProcedureMetaData) {
				pmd = (ProcedureMetaData)children[idx];
				pmd.setColumns(getProcedureColumns(metaData, pmd,
					pmd.getSchema(), pmd.getCatalog(), pmd.getName()));
			}
		}
	}			

	/**
	 * Writes filter file to disk.
	 * 
	 * @throws Exception
	 */
	public void exportFilters() throws Exception {
		if (_currentFilter != null) {
			String		urlName = getURL().replace('/','%').replace(':','?');
			String		filename = urlName + ".filter";

			FileOutputStream out = new FileOutputStream(_schemaFileDirectory +
				"/" + filename);
			try {
				ObjectOutputStream s = new ObjectOutputStream(out);
				s.writeObject(_currentFilter);
				s.close();
			}
			finally {
				out.close();
			}
		}
	}

	/**
	 * Loads filter file from disk. If not found, a FileNotFoundException will
	 * be thrown.
	 * 
	 * @throws Exception
	 */
	private void importFilters() throws Exception {
		String		urlName = getURL().replace('/','%').replace(':','?');
		String		filename = urlName + ".filter";

		FileInputStream in = new FileInputStream(_schemaFileDirectory +
			"/" + filename);
		try {
			ObjectInputStream s = new ObjectInputStream(in);
			// The enabled flag saved in the file is replaced by the current setting.
			_currentFilter = (DatabaseSchemaFilter)s.readObject();
			_currentFilter.setFilterEnabled(_filterEnabled);

			s.close();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Gets an array of available table types.
	 * 
	 * @param metaData DatabaseMetaData
	 * @return array of available table types
	 */
	private String[] getTableTypesStringArray(DatabaseMetaData metaData)
		throws Exception {
		ResultSet		rs = null;
		ArrayList		tableTypes = new ArrayList();

		// Column 1 of each row is the table type name.
		rs = metaData.getTableTypes();

		while (rs.next()) {
			tableTypes.add(rs.getString(1));
		}

		rs.close();

		String[] retVal = new String[tableTypes.size()];
		for (int idx=0; idx < tableTypes.size(); idx++) {
			retVal[idx] = (String)tableTypes.get(idx);
		}

		return retVal;
	}

    /**
     * The vector is created on first use, so getNonFatalExceptions returns null when nothing was
     * recorded.
     */
    private void saveNonFatalException(Exception e) {
    	if (_nonFatalExceptions == null) {
    		_nonFatalExceptions = new Vector();
		}
    
    	_nonFatalExceptions.add(e);
	}

    public Vector getNonFatalExceptions() {
    	return _nonFatalExceptions;
	}
}
