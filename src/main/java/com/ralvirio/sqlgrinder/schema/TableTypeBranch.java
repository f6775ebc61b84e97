/*
 * A DatabaseBranch subclass that only passes its name to the superclass.
 */
package com.ralvirio.sqlgrinder.schema;

    public class TableTypeBranch extends DatabaseBranch{

	public TableTypeBranch(String name)
	{
		super(name);
	}
    }
