package com.ralvirio.sqlgrinder.schema;

/**
 <P><code>SchemaBranch.java</code> is a subclass of <code>DatabaseBranch.java</code>
 * holding the '<code>schemas</code>' of a datasource.
 */
public class SchemaBranch extends DatabaseBranch
{
	
	/**
	 *  <P>Constructs a <code>SchemaBranch</code> with a specified name 
	 * such as '<code>schemas</code>.'
	 * 
	 * @param name the name of the branch
	 */
	public SchemaBranch(String name)
	{
		// Adds nothing to DatabaseBranch; schemas are stored as entries in the inherited map.
		super(name);
	}
}
