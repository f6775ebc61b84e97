package com.ralvirio.sqlgrinder.schema;

import java.sql.DatabaseMetaData;

/**
 * <code>IndexColumnMetaData.java</code> encapsulates the node meta data for a 
 * column of an index for a particular table: the table and index name, the index type,
 * the ordinal position, the column name, the sort sequence, the cardinality
 * and the filter condition.
 */
public class IndexColumnMetaData extends MetaData
{
	String tableName;
	String indexName;
	short ordinalPosition;
	/**
	 * Stored as given; nothing here limits it to particular values.
	 */
	String ascOrDesc;
	String filterCondition;
	short type;
	int cardinality;

/**
 * <P>Constructs the meta data of an index column.
 * 
 * <DL>
 * 	<DT><b>Arguments:</b>
 *  <DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 						is passed to <code>MetaData.java</code>
 * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 						is passed to <code>MetaData.java</code>
 * 	<DD><CODE>tableName&nbsp;	-</CODE>&nbsp; 					 the table name
 * 	<DD><CODE>indexName&nbsp;	-</CODE>&nbsp; 					the index name  
 *  <DD><CODE>type&nbsp;	-</CODE>&nbsp; 					the index type, printed via <CODE>getTypeName()</code>
 * 	<DD><CODE>ordinalPosition&nbsp;	-</CODE>&nbsp; 						the column's position in the index
 * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 						the column name, is passed to <code>MetaData.java</code>
 * 	<DD><CODE>ascOrDesc&nbsp;	-</CODE>&nbsp; 						the column sort sequence
 * 	<DD><CODE>cardinality&nbsp;	-</CODE>&nbsp; 						the cardinality
 *  <DD><CODE>filterCondition&nbsp;	-</CODE>&nbsp; 						the filter condition
 * </DL>
 */
	public IndexColumnMetaData(String catalog, String schema, String tableName, String indexName, short type, short ordinalPosition,	String name, 
       String ascOrDesc,	int cardinality, String filterCondition)
	{
		// Here name is the column name, so getColumnName and getName return the same value.
		super(catalog,schema,name);		
		this.tableName=tableName;	
		this.indexName=indexName;
		this.type=type;
		this.ordinalPosition=ordinalPosition;
		this.ascOrDesc=ascOrDesc;
		this.cardinality=cardinality;
		this.filterCondition=filterCondition;
	}
  
	void setTableName(String tableName) {
		this.tableName=tableName;
	}
	public String getTableName() {
		return tableName;
	}	  
	void setIndexName(String indexName) {
		this.indexName=indexName;
	}
	public String getIndexName() {
		return indexName;
	}
	/**
	 * Only the four DatabaseMetaData index type codes have names; any other value gives an empty
	 * string.
	 */
	public String getTypeName() {
		if (type==DatabaseMetaData.tableIndexClustered)
			return "Clustered";
		else if (type==DatabaseMetaData.tableIndexHashed)
			return "Hashed";
		else if (type==DatabaseMetaData.tableIndexOther)
			return "Other";
		else if (type==DatabaseMetaData.tableIndexStatistic)
			return "Statistic";			
		else
			return "";
	}
	void setOrdinalPosition(short ordinalPosition) {
		this.ordinalPosition=ordinalPosition;
	}	
	public short getOrdinalPosition() {
		return ordinalPosition;
	}
	
	/**
	 * Reads the MetaData name, which the constructor filled with the column name.
	 */
	public String getColumnName() {
		return getName();
	}
	void setAscOrDesc(String ascOrDesc) {
		this.ascOrDesc=ascOrDesc;
	}	
	public String getAscOrDesc() {
		return ascOrDesc;
	}
	public int getCardinality() {
		return cardinality;
	}
	void setFilterCondition(String filterCondition)
	{
		this.filterCondition=filterCondition;
	}
	public String getFilterCondition()
	{
		return filterCondition;
	}
  
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    sb.append("\ntableName: ").append(tableName);    
    sb.append("\nordinalPosition: ").append(ordinalPosition);    
    sb.append("\ncolumnName: ").append(name);
    sb.append("\nascOrDesc: ").append(ascOrDesc);     
    sb.append("\nfilterCondition: ").append(filterCondition); 
    return sb.toString();
  }
	
	
}
