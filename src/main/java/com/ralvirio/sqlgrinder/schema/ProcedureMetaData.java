package com.ralvirio.sqlgrinder.schema;

import java.util.Vector;

/**
 * <P><code>ProcedureMetaData.java</code> encapsulates the meta data for an 
 * entry in the '<code>procedures</code>' tree map for each selected datasource.
 */
public class ProcedureMetaData extends MetaData
{
	short type;
	String remarks;
	/**
	 * Stays null until setColumns is called; unlike IndexMetaData, getColumns does not create a
	 * Vector.
	 */
	Vector columns;
	/**
	 * Not set by the constructor and left out of toString.
	 */
	String procedureScript;
	/**
	 * <P>Constructs the meta data of a procedure.
	 *  The columns associated with the procedure are set via <code>setColumns(Vector)</code>. 
	 * 
	 * <DL>
	 * 	<DT><b>Arguments:</b>
	 * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 						 the procedure catalog  
	 * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 						 the procedure schema 
 	 * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 							the procedure name
	 * 	<DD><CODE>remarks&nbsp;	-</CODE>&nbsp; 							the remarks
	 * 	<DD><CODE>type&nbsp;	-</CODE>&nbsp; 							the procedure type
	 * </DL>
	 */
	public ProcedureMetaData(String catalog, String schema, String name, String remarks, short type)
	{
		super(catalog,schema,name);		
		this.type = type;
		this.remarks=remarks;
	}
  
	void setType(short type) {
		this.type = type;
	}	
	public short getType() {
		return type;
	}  
	void setRemarks(String remarks) {
		this.remarks=remarks;
	} 
	public String getRemarks() {
		return remarks;
	}
	public void setColumns(Vector columns)
	{
		this.columns = columns;
	}
	public Vector getColumns()
	{
		return columns;
	}
	
  public String getProcedureScript(){
    return procedureScript;
  }
  public void setProcedureScript(String procedureScript){
    this.procedureScript=procedureScript;
  }	
	
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    sb.append("\ntype: ").append(type);
    sb.append("\nremarks: ").append(remarks);     
    // Prints each column through its own toString, so the output grows with the column count.
    sb.append("\ncolumns: ").append(columns); 
    return sb.toString();
  }
	
	
}
