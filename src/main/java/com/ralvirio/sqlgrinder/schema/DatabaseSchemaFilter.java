package com.ralvirio.sqlgrinder.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * <P><code>DatabaseSchemaFilter.java</code> provides functionality for filtering a particular
 * datasource by holding the filtered nodes, the table column filters, the table types
 * and the catalog names and schema patterns for tables and procedures.
 * 
 * The implemented methods then expose the needed information for a given filter.
 * 
 */
public class DatabaseSchemaFilter implements Serializable 
{
 /**
  * Fixed so that filters serialized earlier still deserialize; changing it makes those stored
  * forms unreadable.
  */
 static final long serialVersionUID = 1939692242678176086L;
 /*
  * _filterItems : HashSet - Contains the node paths of items that
  * have been filtered.
  * _tableColumnFilters : Hashtable - Contains HashSet's which hold the
  * table column filters mapped by the table name
  * _tableCatalogName : String - Holds the catalog name for limiting the table
  * search
  * _tableSchemaPattern : String - Holds the schema pattern for limiting the table
  * search
  * _procedureCatalogName : String - Holds the catalog name for limiting the procedure
  * search
  * _procedureSchemaPattern : String - Holds the schema pattern for limiting the procedure
  * search 
  */
	HashSet _filterItems = null;
	Hashtable _tableColumnFilters = null;
	/**
	 * All known table types; _enabledTableTypes holds the chosen subset, or null while none has
	 * been chosen.
	 */
	String[] _tableTypes = null;
	String[] _enabledTableTypes = null;
	String _tableCatalogName = null;
	/**
	 * "%" matches every schema name in a JDBC pattern, so the search is unrestricted until a
	 * pattern is set.
	 */
	String _tableSchemaPattern = "%";
	String _procedureCatalogName = null;
	String _procedureSchemaPattern = "%";
	/**
	 * These are two separate switches; only _filterEnabled decides whether
	 * DatabaseBranch.getTreeMap drops filtered entries.
	 */
	boolean _fetchFilterEnabled = false;
	boolean _filterEnabled = false;

	public boolean isNodeFiltered(String nodePath)
	{
		// Exact, case-sensitive match against the full node path, built as prefix + "/" + key.
		return getFilterItems().contains(nodePath);
	}
	public boolean getFetchFilterEnabled()
	{
		return _fetchFilterEnabled;
	}
	public void setFetchFilterEnabled(boolean iEnabled)
	{
		_fetchFilterEnabled = iEnabled;
	}
	public boolean getFilterEnabled()
	{
		return _filterEnabled;
	}
	public void setFilterEnabled(boolean iEnabled)
	{
		_filterEnabled = iEnabled;
	}
	HashSet getFilterItems()
	{
		// Created on demand, so isNodeFiltered never sees a null set.
		if(_filterItems == null)
		{
			_filterItems = new HashSet();
		}
		return _filterItems;
	}
	void setFilterItems(HashSet iVal)
	{
		_filterItems = iVal;
	}
	void setTableColumnFilters(Hashtable iVal)
	{
		_tableColumnFilters = iVal;
	}
	public Hashtable getTableColumnFilters()
	{
		if(_tableColumnFilters == null)
		{
			_tableColumnFilters = new Hashtable();
		}
		return _tableColumnFilters;
	}
	String[] getTableTypes()
	{
		return _tableTypes;
	}
	void setTableTypes(String[] iVal)
	{
		_tableTypes = iVal;
	}
	String[] getEnabledTableTypes()
	{
		return _enabledTableTypes;
	}
	void setEnabledTableTypes(String[] iVal)
	{
		_enabledTableTypes = iVal;
	}
	public String getTableCatalogName()
	{
		return _tableCatalogName;
	}
	public void setTableCatalogName(String iVal)
	{
		// The text "null" in any letter case clears the name to a real null; the argument itself
		// must not be null.
		if(iVal.toLowerCase().equals("null"))
		{
			_tableCatalogName = null;
		}
		else
		{
			_tableCatalogName = iVal;
		}
	}
	public String getTableSchemaPattern()
	{
		return _tableSchemaPattern;
	}
	public void setTableSchemaPattern(String iVal)
	{
		_tableSchemaPattern = iVal;
	}
	public String getProcedureCatalogName()
	{
		return _procedureCatalogName;
	}
	public void setProcedureCatalogName(String iVal)
	{
		// Same rule as setTableCatalogName: "null" in any case becomes a real null.
		if(iVal.toLowerCase().equals("null"))
		{
			_procedureCatalogName = null;
		}
		else
		{
			_procedureCatalogName = iVal;
		}
	}
	public String getProcedureSchemaPattern()
	{
		return _procedureSchemaPattern;
	}
	public void setProcedureSchemaPattern(String iVal)
	{
		_procedureSchemaPattern = iVal;
	}/**
	 * Returns an ArrayList holding one ArrayList, which contains the table types
	 * as String's.
	 *
	 * @param iCurrent - If false and enabled types are set, returns the values
	 * that are enabled; otherwise returns all possible table types.
	 * @see #setTableVersionOfTypes
	 * @return ArrayList
	 */
	public ArrayList getTableVersionOfTypes(boolean iCurrent)
	{
		String[] mIterate = null;
		ArrayList mTypeList = new ArrayList();
		ArrayList mList = new ArrayList();
		// The inner list is added before it is filled; callers get one outer list whose only
		// element holds the types.
		mTypeList.add(mList);
		// When iCurrent is true, or no enabled subset exists yet, all table types are returned, so
		// _tableTypes must be set.
		if(_enabledTableTypes != null && !iCurrent)
		{
			mIterate =  _enabledTableTypes;
		}
		else
		{
			mIterate =  _tableTypes;
		}
		for(int i = 0; i < mIterate.length; i++)
		{
			mList.add(mIterate[i]);
		}
		return mTypeList;
	}
	/**
	 * Sets the enabled table types from an ArrayList which contains
	 * the table types as String's.
	 *
	 * @param iValue - the table types to enable
	 * @see #getTableVersionOfTypes
	 */
	public void setTableVersionOfTypes(ArrayList iValue)
	{
		// Every element must be a String; an empty list stores an empty, non-null subset, so later
		// calls with false return no types.
		String[] mTypes = new String[iValue.size()];
		for(int i = 0; i < iValue.size(); i++)
		{
			mTypes[i] = (String)iValue.get(i);
		}
		setEnabledTableTypes(mTypes);
	}

  public String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("enabledTableTypes: ").append(Arrays.toString(_enabledTableTypes));
    sb.append("\ntableCatalogName: ").append(_tableCatalogName);
    sb.append("\ntableSchemaPattern: ").append(_tableSchemaPattern);
    sb.append("\nprocedureCatalogName: ").append(_procedureCatalogName);
    sb.append("\nprocedureSchemaPattern: ").append(_procedureSchemaPattern);
    sb.append("\nfilterItems: ").append(_filterItems);
    return sb.toString();
  }
}
