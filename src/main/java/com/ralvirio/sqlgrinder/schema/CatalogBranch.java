package com.ralvirio.sqlgrinder.schema;

/**
 * <P><code>CatalogBranch.java</code> is the branch node holding the '<code>catalogs</code>'
 * of a database datasource.
 * It extends <code>DatabaseBranch.java</code>, the common class for branches, ie.
 * directories or subdirectories from the base of a datasource.
 */
public class CatalogBranch extends DatabaseBranch
{
	/**
	 * <P>Constructs a <code>CatalogBranch</code> with a specified name 
	 * such as '<code>catalogs</code>.'
	 * 
	 * @param name the name of the branch
	 */	
	public CatalogBranch(String name)
	{
		// Adds nothing to DatabaseBranch; the name is a display label, and children live in the
		// lazily created map.
		super(name);
	}
}
