package com.ralvirio.sqlgrinder.schema;

/**
 * <P><code>TableColumnMetaData.java</code> encapsulates the meta data for a node in 
 * a selected table's sub-tree of the '<code>columns</code>' tree. 
 * This node contains the metadata for a column of a particular table.
 */	
public class TableColumnMetaData extends ColumnMetaData
{

	String table;
	int columnSize;
	int decimalDigits;
	/**
	 * Kept apart from isNullable; neither is derived from the other, so callers must set both
	 * consistently.
	 */
	int nullable;
	String defaultValue;
	int charOctetLength;
	/**
	 * The column's position in its table as given by the caller; it is not checked or renumbered
	 * here.
	 */
	int columnIndex;
	boolean isNullable;
	/**
	 * <P>Constructs the meta data of a table column.
	 * 
	 * <DL>
	 * 	<DT><b>Arguments:</b>
	 *  <DD><CODE>catalog&nbsp;	-</CODE>&nbsp;	  				passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>schema&nbsp;	-</CODE>&nbsp; 	passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>table&nbsp;	-</CODE>&nbsp; 	 				the table name
	 *  <DD><CODE>name&nbsp;	-</CODE>&nbsp; the column name, passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>dataType&nbsp;	-</CODE>&nbsp; passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>dataTypeName&nbsp;	-</CODE>&nbsp; passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>columnSize&nbsp;	-</CODE>&nbsp; the column size
	 *  <DD><CODE>decimalDigits&nbsp;	-</CODE>&nbsp; the number of decimal digits
	 *  <DD><CODE>radix&nbsp;	-</CODE>&nbsp; passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>nullable&nbsp;	-</CODE>&nbsp; the nullability
	 *  <DD><CODE>remarks&nbsp;	-</CODE>&nbsp; passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>defaultValue&nbsp;	-</CODE>&nbsp; the default value
	 *  <DD><CODE>charOctetLength&nbsp;	-</CODE>&nbsp; the character octet length
	 *  <DD><CODE>columnIndex&nbsp;	-</CODE>&nbsp; the position of the column
	 *  <DD><CODE>isNullable&nbsp;	-</CODE>&nbsp; whether the column is nullable
	 * </DL>
	 */
	public TableColumnMetaData(String catalog, String schema, String table, String name, short dataType, String dataTypeName, 
    int columnSize, int decimalDigits, int radix, int nullable, String remarks, String defaultValue, int charOctetLength, 
    int columnIndex, boolean isNullable)
	{
		// dataType, type name, radix and remarks go to ColumnMetaData; the remaining fields stay
		// in this class.
		super(catalog,schema,name,dataType,dataTypeName,radix,remarks);		
		this.table=table;
		this.columnSize=columnSize;
		this.decimalDigits=decimalDigits;
		this.nullable=nullable;
		this.defaultValue=defaultValue;
		this.charOctetLength=charOctetLength;
		this.columnIndex=columnIndex;
		this.isNullable = isNullable;
	}
  
	void setTable(String table) {
		this.table=table;
	}
	public String getTable() {
		return table;
	}	
	void setColumnSize(int columnSize) {
		this.columnSize=columnSize;
	}
	public int getColumnSize() {
		return columnSize;
	}	
	void setDecimalDigits(int decimalDigits)	{
		this.decimalDigits=decimalDigits;
	}  
	public int getDecimalDigits()	{
		return decimalDigits;
	}
	void setNullable(int nullable) {
		this.nullable=nullable;
	}
	public int getNullable() {
		return nullable;
	}
	void setDefaultValue(String defaultValue) {
		this.defaultValue=defaultValue;
	}
	public String getDefaultValue() {
		return defaultValue;
	} 	  
	void setCharOctetLength(int charOctetLength) {
		this.charOctetLength=charOctetLength;
	}
	public int getCharOctetLength() {
		return charOctetLength;
	}
	void setColumnIndex(int columnIndex) {
		this.columnIndex=columnIndex;
	}
	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * Reads the boolean flag only; getNullable returns the separate integer code.
	 */
	public boolean isNullable()
	{
		return isNullable;
	}

	/**
	 * Output starts with the MetaData and ColumnMetaData lines, then adds the table column fields.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("\ntable: ").append(table);
		sb.append("\ncolumnSize: ").append(columnSize);
		sb.append("\ndecimalDigits: ").append(decimalDigits);
		sb.append("\nnullable: ").append(nullable);
		sb.append("\ndefaultValue: ").append(defaultValue);
		sb.append("\ncharOctetLength: ").append(charOctetLength);
		sb.append("\ncolumnIndex: ").append(columnIndex);
		sb.append("\nisNullable: ").append(isNullable);
		return sb.toString();
	}

}
