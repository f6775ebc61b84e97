package com.ralvirio.sqlgrinder.schema;

/**
 * <code>ColumnMetaData.java</code> encapsulates the meta data for a node corresponding
 * to a column type field such as a stored procedure or table column in a specific
 * database datasource.
 * It extends <code>MetaData.java</code>, which holds the catalog, schema and name of the node.
 */

public class ColumnMetaData extends MetaData
{
	short dataType;
	String dataTypeName;
	int radix;
	String remarks;
	
	/**
	* <P>Constructs the meta data of a column.
	*	
	* <DL>
	* 	<DT><b>Arguments:</b>
	* 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
	* 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
	* 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
	* 	<DD><CODE>dataType&nbsp;	-</CODE>&nbsp; 							the column data type  
	* 	<DD><CODE>dataTypeName&nbsp;	-</CODE>&nbsp; 							the column type name  
	* 	<DD><CODE>radix&nbsp;	-</CODE>&nbsp; 							the radix  
	* 	<DD><CODE>remarks&nbsp;	-</CODE>&nbsp; 							the remarks  
	* </DL>
	*/
	public ColumnMetaData(String catalog, String schema, String name, short dataType, String dataTypeName, int radix, String remarks)	{
	    	
		// Catalog, schema and name are held by MetaData, so toString prints those lines first and
		// these column fields after.
		super(catalog,schema,name);		
		this.dataType=dataType;
		this.dataTypeName=dataTypeName;
		this.radix=radix;
		this.remarks=remarks;
	}
  
	/**
	 * Setters are package-private, so outside the schema package a column stays fixed once
	 * constructed; getters are public.
	 */
	void setDataType(short dataType) {
		this.dataType=dataType;
	}
	public short getDataType() {
		return dataType;
	}	  
    
	void setDataTypeName(String dataTypeName) {
		this.dataTypeName=dataTypeName;
	}
	public String getDataTypeName() {
		return dataTypeName;
	}
	
	void setRadix(int radix) {
		this.radix=radix;
	}
	public int getRadix() {
		return radix;
	}	
	void setRemarks(String remarks) {
		this.remarks=remarks;
	} 
	public String getRemarks() {
		return remarks;
	}
  
	public String toString() {
		// Each field goes on its own line after the MetaData lines; a null remarks or type name
		// prints as "null".
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("\ndataType: ").append(dataType);
		sb.append("\ndataTypeName: ").append(dataTypeName);
		sb.append("\nradix: ").append(radix);
		sb.append("\nremarks: ").append(remarks);
		return sb.toString();
	}
}
