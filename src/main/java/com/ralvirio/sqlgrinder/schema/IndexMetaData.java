package com.ralvirio.sqlgrinder.schema;

import java.util.Vector;

/**
 * <code>IndexMetaData.java</code> encapsulates the node meta data for a 
 * selected index in a table's '<code>indexes</code>' tree of the selected
 * datasource, together with the columns of the index.
 */
public class IndexMetaData extends MetaData
{
	String tableName;
	/**
	 * True when index values may repeat, so false means a unique index.
	 */
	boolean nonUnique;
	String indexQualifier;
	short type;
	int cardinality;
	int pages;
	/**
	 * Null until first read or set; holds the column entries of this index.
	 */
	Vector columns=null;
	
	/**
	 * <P>Constructs the meta data of an index.
	 * 
	 * <DL>
	 * 	<DT><b>Arguments:</b>
	 * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 							is passed to <code>MetaData.java</code>
	 * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 							is passed to <code>MetaData.java</code>
	 * 	<DD><CODE>tableName&nbsp;	-</CODE>&nbsp; 						 the table name  
	 * 	<DD><CODE>nonUnique&nbsp;	-</CODE>&nbsp; 						whether index values can be non-unique
	 * 	<DD><CODE>indexQualifier&nbsp;	-</CODE>&nbsp; 						 the index qualifier
	 * 	<DD><CODE>indexName&nbsp;	-</CODE>&nbsp; 							the index name, is passed to <code>MetaData.java</code>  
	 *  <DD><CODE>type&nbsp;	-</CODE>&nbsp; 						 the index type
	 * 	<DD><CODE>cardinality&nbsp;	-</CODE>&nbsp; 							the cardinality
	 * 	<DD><CODE>pages&nbsp;	-</CODE>&nbsp; 							the number of pages  
	 * </DL>
	 */
	public IndexMetaData(String catalog, String schema, String tableName,boolean nonUnique,	String indexQualifier, String indexName, short type, 
  int cardinality, int pages)
	{
		// The index name becomes the MetaData name, so getName returns it rather than the table
		// name.
		super(catalog,schema,indexName);		
		this.tableName=tableName;	
		this.nonUnique=nonUnique;	
		this.indexQualifier=indexQualifier;
		this.type=type;
		this.cardinality=cardinality;
		this.pages=pages;
	}
  
	void setTableName(String tableName) {
		this.tableName=tableName;
	}
	public String getTableName() {
		return tableName;
	}	  
	void setNonUnique(boolean nonUnique) {
		this.nonUnique=nonUnique;
	}
	public boolean getNonUnique() {
		return nonUnique;
	}
	void setIndexQualifier(String indexQualifier) {
		this.indexQualifier=indexQualifier;
	}	
	public String getIndexQualifier() {
		return indexQualifier;
	}
	void setType(short type) {
		this.type=type;
	}
	public short getType() {
		return type;
	}
	void setCardinality(int cardinality) {
		this.cardinality=cardinality;
	}	
	public int getCardinality() {
		return cardinality;
	}
	void setPages(int pages)
	{
		this.pages=pages;
	}
	public int getPages()
	{
		return pages;
	}
	void setColumns(Vector columns)
	{
		this.columns=columns;
	}
	public Vector getColumns()
	{
		// Never returns null; after setColumns(null), the next call starts a fresh empty Vector.
		if(columns==null){
			columns=new Vector();
		}
		return columns;
	}
  
  /**
   * Columns are left out, so printing an index does not print each of its column entries.
   */
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    sb.append("\ntableName: ").append(tableName);
    sb.append("\nnonUnique: ").append(nonUnique);     
    sb.append("\nindexQualifier: ").append(indexQualifier); 
    sb.append("\ntype: ").append(type);
    sb.append("\ncardinality: ").append(cardinality);
    sb.append("\npages: ").append(pages);      
    return sb.toString();
  }

	
}
