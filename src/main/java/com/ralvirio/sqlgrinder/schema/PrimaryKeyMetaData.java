package com.ralvirio.sqlgrinder.schema;

/**
 * <P><code>PrimaryKeyMetaData.java</code> encapsulates the node meta data for 
 * the '<code>primary keys</code>' of a selected datasource.
 * It extends <code>MetaData.java</code>, which holds the catalog, schema and name of the node.
 */

public class PrimaryKeyMetaData extends MetaData
{
	String tableName;
	String columnName;
	short keySequence;
  /**
   * <P>Constructs the meta data of a primary key.
   *	
   * <DL>
   * 	<DT><b>Arguments:</b>
   * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
   * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
   * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 							passed in to <code>MetaData.java</code>. 
   * 	<DD><CODE>tableName&nbsp;	-</CODE>&nbsp; 							the table name  
   * 	<DD><CODE>keySequence&nbsp;	-</CODE>&nbsp; 							the sequence number within the key  
   * 	<DD><CODE>columnName&nbsp;	-</CODE>&nbsp; 							the column name  
   * </DL>
   */
  public PrimaryKeyMetaData(String catalog, String schema, String name, String tableName, short keySequence, String columnName)  {
    // name is the key's own name, separate from tableName and columnName.
    super(catalog, schema, name);
    this.tableName=tableName;
    this.columnName=columnName;
    this.keySequence=keySequence;
  }
  
	public String getTableName()	{
		return tableName;
	}
	/**
	 * Unlike most MetaData subclasses, these setters are public, so any caller may change the key
	 * after construction.
	 */
	public void setTableName(String tableName)	{
		this.tableName=tableName;
	}
  
	public String getColumnName()	{
			return columnName;
	}
	public void setColumnName(String columnName)	{
		this.columnName=columnName;
	}
  
	public short getKeySequence()	{
		return keySequence;
	}
	/**
	 * ForeignKeyMetaData passes -1 here for the referenced side of a key.
	 */
	public void setKeySequence(short keySequence)	{
		this.keySequence=keySequence;
	}

  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    sb.append("\ntableName: ").append(tableName);
    sb.append("\ncolumnName: ").append(columnName);      
    sb.append("\nkeySequence: ").append(keySequence);      
    return sb.toString();
  }
  
}
