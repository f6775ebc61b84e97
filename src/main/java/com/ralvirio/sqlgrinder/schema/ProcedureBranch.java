package com.ralvirio.sqlgrinder.schema;

/**
 * <P><code>ProcedureBranch.java</code> is the '<code>procedures</code>' branch,
 * a subclass of <code>DatabaseBranch.java</code>; the
 * individual <code>procedures</code> are leaf nodes.
 */
public class ProcedureBranch extends DatabaseBranch
{
	/**
	 * <P>Constructs a <code>ProcedureBranch</code> with a specified name 
	 * such as '<code>procedures</code>.'
	 * 
	 * @param name the name of the branch
	 */		
	public ProcedureBranch(String name)
	{
		// Adds nothing to DatabaseBranch; each procedure is stored as a leaf in the inherited map.
		super(name);
	}
}
