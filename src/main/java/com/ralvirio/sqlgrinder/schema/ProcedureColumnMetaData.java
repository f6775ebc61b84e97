package com.ralvirio.sqlgrinder.schema;

import java.sql.DatabaseMetaData;

/**
 * <P><code>ProcedureColumnMetaData.java</code> encapsulates the meta data for a column
 * of an entry in the '<code>procedures</code>' tree map of a datasource.
 * It extends <code>ColumnMetaData.java</code>, which holds the data type, type name,
 * radix and remarks.
 */
public class ProcedureColumnMetaData extends ColumnMetaData
{
	
	String procedure;
	short columnType;
	int precision;
	int length;
	short scale;
	short nullable;
  
	/**
	 * <P>Constructs the meta data of a procedure column.
	 * 
	 * <DL>
	 * 	<DT><b>Arguments:</b>
	 * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 									 passed in to <code>ColumnMetaData.java</code>
	 * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 								passed in to <code>ColumnMetaData.java</code>
	 * 	<DD><CODE>procedure&nbsp;	-</CODE>&nbsp; 							the procedure name
	 * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 								the column name, passed in to <code>ColumnMetaData.java</code>
	 * 	<DD><CODE>columnType&nbsp;	-</CODE>&nbsp; 						the kind of column, printed via <code>getColumnTypeString()</code>
	 *  <DD><CODE>dataType&nbsp;	-</CODE>&nbsp; 						passed in to <code>ColumnMetaData.java</code>
	 * 	<DD><CODE>dataTypeName&nbsp;	-</CODE>&nbsp; 					passed in to <code>ColumnMetaData.java</code>
	 *  <DD><CODE>precision&nbsp;	-</CODE>&nbsp; 						the precision
	 * 	<DD><CODE>length&nbsp;	-</CODE>&nbsp; 							the length
	 * 	<DD><CODE>scale&nbsp;	-</CODE>&nbsp; 							the scale
	 * 	<DD><CODE>radix&nbsp;	-</CODE>&nbsp; 							passed in to <code>ColumnMetaData.java</code> 
	 * 	<DD><CODE>nullable&nbsp;	-</CODE>&nbsp; 							the nullability, printed via <code>getNullableString()</code>
	 * 	<DD><CODE>remarks&nbsp;	-</CODE>&nbsp; 							passed in to <code>ColumnMetaData.java</code>
	 * </DL>
	 */
	public ProcedureColumnMetaData(String catalog, String schema, String procedure, String name, short columnType, short dataType, 
    String dataTypeName,	int precision, int length, short scale, short radix, short nullable, String remarks)
	{
		// radix arrives as a short and widens to the int kept by ColumnMetaData.
		super(catalog,schema,name,dataType,dataTypeName,radix,remarks);		
    	this.procedure=procedure;
    	// columnType says how the column is passed, e.g. IN or OUT, which is distinct from
    	// dataType, the type of the value.
    	this.columnType=columnType;
      	this.precision=precision;
      	this.length=length;      
      	this.scale=scale;
      	this.nullable=nullable;
	}
  
	void setProcedure(String procedure) {
		this.procedure=procedure;
	}
	public String getProcedure() {
		return procedure;
	}
	void setColumnType(short columnType) {
		this.columnType = columnType;
	}
	/**
	 * Returns the stored short widened to int; the code values are unchanged.
	 */
	public int getColumnType() {
		return columnType;
	}
	
	public String getColumnTypeString() {
		return getProcedureColumnTypeString(columnType);
	}
	
	void setPrecision(int precision) {
		this.precision=precision;
	}
	public int getPrecision()	{
		return precision;
	}	  
	void setLength(int length)	{
		this.length=length;
	}  
	public int getLength() {
		return length;
	}

	void setScale(short scale) {
		this.scale=scale;
	}  
	public short getScale()	{
		return scale;
	}

	public short getNullable() {
		return nullable;
	}
	
	public String getNullableString() {
		return getNullableString(nullable);
	}	
	
	/**
	 * Each DatabaseMetaData procedure column constant is distinct, so at most one branch matches;
	 * unknown codes give an empty string.
	 */
	String getProcedureColumnTypeString(int columnType) {
		String result="";	
		if (columnType==DatabaseMetaData.procedureColumnUnknown) {
			result = "UNKNOWN";
		}	
		else if (columnType==DatabaseMetaData.procedureColumnIn) {
			result = "IN";
		}
		else if (columnType==DatabaseMetaData.procedureColumnInOut) {
			result = "IN/OUT";
		}
		else if (columnType==DatabaseMetaData.procedureColumnOut) {
			result = "OUT";
		}	
		else if (columnType==DatabaseMetaData.procedureColumnReturn) {
			result = "RETURN";
		}				
		else if (columnType==DatabaseMetaData.procedureColumnResult) {
			result = "RESULT";
		}						
		return result;
	}

	/**
	 * Covers only the three procedure nullability constants; any other value gives an empty
	 * string.
	 */
	String getNullableString(short nullable)
	{ 
		String result="";
		if (nullable==DatabaseMetaData.procedureNoNulls) {
			result = "NO NULLS";   //NULL values are not allowed
		}
		else if (nullable==DatabaseMetaData.procedureNullable) {
			result = "NULLABLE"; //NULL values are permitted
		}
		else if (nullable==DatabaseMetaData.procedureNullableUnknown) { //nullability is unknown
			result = "UNKNOWN";
		}
		return result;
	}
  
  /**
   * columnType and nullable print as raw codes; use the ...String getters for text.
   */
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    sb.append("\nprocedure: ").append(procedure);    
    sb.append("\ncolumnType: ").append(columnType);    
    sb.append("\nprecision: ").append(precision);
    sb.append("\nlength: ").append(length);     
    sb.append("\nscale: ").append(scale); 
    sb.append("\nnullable: ").append(nullable);      
    return sb.toString();
  }
	
}
