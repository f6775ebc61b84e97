package com.ralvirio.sqlgrinder.schema;

/**
 * <P><code>NamedObject.java</code> is an interface which requires a method return a String which is or contains the name of the node.
 */
public interface NamedObject	{
	/**
	 * getName() returns a String which is the name,
	 * or contains the name of the method's node.
	 * @return String
	 */
	public String getName();
}
