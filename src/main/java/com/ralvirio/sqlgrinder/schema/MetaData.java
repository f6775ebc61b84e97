package com.ralvirio.sqlgrinder.schema;

import java.io.Serializable;

/**
 * <P><code>MetaData.java</code> encapsulates the node meta data. It is extended by the meta data objects
 * in the <code>tree</code> of database meta data. It is used to distinguish a leaf
 * from a branch, and the following 
 * attributes are provided for retrieving the above data from the node.
 */
public class MetaData implements NamedObject, Serializable
{
	String catalog;
	String schema;
	String name;
	/**
	 * Starts true; DatabaseBranch.getTreeMap overwrites it from the filter each time it lists this
	 * node's parent.
	 */
	boolean display=true;

	/**
	 * <P>Constructs the meta data of a node.
	 * 
	 * <DL>
	 * 	<DT><b>Arguments:</b>
	 * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 							the catalog of the node
	 * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 								the schema of the node  
 	 * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 								the name of the node  
	 * </DL>
	 */
	public MetaData(String catalog, String schema, String name)	{
	    	
		this.catalog=catalog;
		this.schema=schema;
		this.name=name;
	}
  
	/**
	 * Setters are package-private, so only schema classes can change a node's identity after
	 * construction.
	 */
	void setCatalog(String catalog) {
		this.catalog=catalog;
	}
	public String getCatalog() {
		return catalog;
	}

	void setSchema(String schema) {
		this.schema=schema;
	}
	public String getSchema() {
		return schema;
	}
	
	void setName(String name) {
		this.name=name;
	}	
	public String getName() {
		return name;
	}
	
	public boolean getDisplay()
	{
		return display;
	}
	
	void setDisplay(boolean display)
	{
		this.display=display;
	}
  
	/**
	 * Subclasses prepend this text and add their own lines after it.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("catalog: ").append(catalog);
		sb.append("\nschema: ").append(schema);
		sb.append("\nname: ").append(name);
		sb.append("\ndisplay: ").append(display);
		return sb.toString();
	}
}
