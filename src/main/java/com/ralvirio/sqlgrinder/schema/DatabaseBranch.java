package com.ralvirio.sqlgrinder.schema;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * <P><code>DatabaseBranch.java</code> encapsulates a branch node of a datasource tree,
 * such as the '<code>catalogs</code>' tree map. It is used
 * to distinguish a branch from the leaves (eg. columns, tables, etc.) of a database datasource.
 * <code>DatabaseBranch.java</code> is extended by 
 * <code>catalogs</code> (<code>CatalogBranch.java</code>), 
 * <code>schemas</code> (<code>SchemaBranch.java</code>), and 
 * <code>procedures</code> (<code>ProcedureBranch.java</code>) branches.
 */
public class DatabaseBranch implements NamedObject, Serializable 
{
	/**
	 * Created on the first call to getTreeMap, so it stays null until then and toString may print
	 * "null".
	 */
	private TreeMap treeMap;
	private String name;
	private boolean display=true;
	
	/**
	 * <P>Constructs a <code>DatabaseBranch</code> with a specified name 
	 * such as '<code>catalogs</code>' or '<code>schemas</code>.'
	 * 
	 * @param name the name of the branch
	 */
	public DatabaseBranch(String name)
	{
		this.name=name;
	}
	/**
	 * <P>Returns an <code>TreeMap.java</code> corresponding to this node for the purpose 
	 * of tree construction.  If the member treeMap is null, create a new 
	 * <code>TreeMap.java</code> and return that.</P>
	 *
	 * @return TreeMap.java
	 *  
	 */	
	public TreeMap getTreeMap()
	{
		// Never returns null; callers add children straight into the returned live map.
		if (treeMap==null)
			treeMap=new TreeMap();
			
		return treeMap;
	}
	
	/*
	 * Returns a new map with the entries that are not filtered out and sets the
	 * display flag of every entry. While the filter is disabled, filtered entries
	 * are kept as well.
	 */
	public TreeMap getTreeMap(String prefix, DatabaseSchemaFilter filter)
	{
		// With no filter or no prefix, the live map itself comes back and no display flag is
		// touched.
		if (filter==null || prefix==null)
			return getTreeMap();
		
		TreeMap tm=new TreeMap();
		TreeMap itemTreeMap=getTreeMap();
		// Keys are copied first; the loop only reads the map, but it sets flags on the shared
		// child objects.
		Object[] keys=itemTreeMap.keySet().toArray();
		Object part;
		for(int i=0; i<keys.length; i++)
		{
			// Paths are matched exactly, e.g. prefix "db/catalogs" and key "sales" give
			// "db/catalogs/sales".
			boolean displaying=!filter.isNodeFiltered(prefix+"/"+keys[i]);
			part=itemTreeMap.get(keys[i]);
			if (part instanceof MetaData)
			{
				MetaData md=(MetaData)part;
				md.setDisplay(displaying);
			}
			else if (part instanceof DatabaseBranch)
			{
				DatabaseBranch db=(DatabaseBranch)part;
				db.setDisplay(displaying);												
			}			
			// Hidden entries are still copied while filtering is off, so callers can show them and
			// check their display flag.
			if (displaying)
				tm.put(keys[i],part);							
			else if (!filter.getFilterEnabled()){
				tm.put(keys[i],part);
			}			
		}
		return tm;		
	}
	public void setTreeMap(TreeMap treeMap)
	{
		this.treeMap=treeMap;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name=name;
	}
	public boolean getDisplay()
	{
		return display;
	}
	/**
	 * Package-private; getTreeMap(String, DatabaseSchemaFilter) overwrites it on every run.
	 */
	void setDisplay(boolean display)
	{
		this.display=display;
	}
  public String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("name: ").append(name);
    sb.append("\nmap: ").append(treeMap);
    sb.append("\ndisplay: ").append(display);
    return sb.toString();
  }

}
