package com.ralvirio.sqlgrinder.schema;

import java.sql.DatabaseMetaData;

/**
 * <P><code>ForeignKeyMetaData.java</code> encapsulates the node meta data for 
 * the '<code>foreign keys</code>' of a selected datasource.
 * It extends <code>PrimaryKeyMetaData.java</code> which constructs a node
 * representing primary keys of a specified datasource schema.
 * <P>The following methods are provided for retrieving the above data from the node.
 */
public class ForeignKeyMetaData extends PrimaryKeyMetaData
{
	/**
	 * Always set by the constructor, so it is never null.
	 */
	private PrimaryKeyMetaData importedPrimaryKey;
	private short updateRule;
	private short deleteRule;
	private short deferrability;

  /**
   * <P>Constructs the meta data of a foreign key.
   *	
   * <DL>
   * 	<DT><b>Arguments:</b>
   * 	<DD><CODE>catalog&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>. 
   * 	<DD><CODE>schema&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>. 
   * 	<DD><CODE>name&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>. 
   * 	<DD><CODE>tableName&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>.
   * 	<DD><CODE>keySequence&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>.
   * 	<DD><CODE>columnName&nbsp;	-</CODE>&nbsp; 							passed in to <code>PrimaryKeyMetaData.java</code>.
   * 	<DD><CODE>importedCatalog&nbsp;	-</CODE>&nbsp; 					passed to new <code>PrimaryKeyMetaData.java</code> Object.  
   * 	<DD><CODE>importedSchema&nbsp;	-</CODE>&nbsp; 					passed to new <code>PrimaryKeyMetaData.java</code> Object.  
   * 	<DD><CODE>importedName&nbsp;	-</CODE>&nbsp; 					passed to new <code>PrimaryKeyMetaData.java</code> Object.  
   * 	<DD><CODE>importedTableName&nbsp;	-</CODE>&nbsp; 					passed to new <code>PrimaryKeyMetaData.java</code> Object.  
   * 	<DD><CODE>importedColumnName&nbsp;	-</CODE>&nbsp; 					passed to new <code>PrimaryKeyMetaData.java</code> Object.  
   * 	<DD><CODE>updateRule&nbsp;	-</CODE>&nbsp; 							the update rule, printed via <code>getForeignKeyRuleString(short)</code>
   *  <DD><CODE>deleteRule&nbsp;	-</CODE>&nbsp; 							the delete rule, printed via <code>getForeignKeyRuleString(short)</code>
   * 	<DD><CODE>deferrability&nbsp;	-</CODE>&nbsp; 						the deferrability, printed via <code>getForeignKeyRuleString(short)</code>
   * </DL>
   */
  public ForeignKeyMetaData(String catalog, String schema, String name, String tableName, short keySequence, String columnName,
    String importedCatalog, String importedSchema, String importedName, String importedTableName, String importedColumnName, short updateRule, short deleteRule,
    short deferrability)
  {
    super(catalog, schema, name, tableName, keySequence, columnName);
    // The referenced key gets keySequence -1; only the foreign key side carries a real sequence
    // number.
    importedPrimaryKey = new PrimaryKeyMetaData(importedCatalog, importedSchema, importedName, importedTableName, (short)-1, importedColumnName);
    // Rules and deferrability are stored as the raw JDBC short codes; the ...String getters turn
    // them into text.
    this.updateRule = updateRule;
    this.deleteRule = deleteRule;
    this.deferrability = deferrability;
  }
  
	//getters and setters
	public PrimaryKeyMetaData getImportedPrimaryKeyMetaData()	{
		return importedPrimaryKey;
	}
	//updateRule- 0 - cascade, 1 - restrict, 2 - set null, 3 - none, 4- set default  
	public short getUpdateRule() {
		return updateRule;
	}
	public String getUpdateRuleString() {
		return getForeignKeyRuleString(updateRule);
	}  
	public short getDeleteRule() {
		return deleteRule;
	}
	public String getDeleteRuleString() {
		return getForeignKeyRuleString(deleteRule);
	}  	  
	public short getDeferrability() {
		return deferrability;
	}
	public String getDeferrabilityString() {
		// Deferrability shares the rule mapper because the JDBC deferrability codes do not overlap
		// the rule codes.
		return getForeignKeyRuleString(deferrability);
	}  	

	/**
	 * Any code outside the eight DatabaseMetaData constants, for example -1, yields an empty
	 * string rather than an error.
	 */
	public String getForeignKeyRuleString(short rule) {
		String result="";		
		// The order of checks does not matter, since all eight constants are distinct.
		if (rule==DatabaseMetaData.importedKeyNoAction)
			result="No Action";
		else if (rule==DatabaseMetaData.importedKeyCascade)	
			result="Cascade";	
		else if (rule==DatabaseMetaData.importedKeySetNull)
			result="Set Null";
		else if (rule==DatabaseMetaData.importedKeySetDefault)
			result="Set Default";
		else if (rule==DatabaseMetaData.importedKeyRestrict)
			result="Restrict";
		else if (rule==DatabaseMetaData.importedKeyInitiallyDeferred)
			result="Initially Deferred";
		else if (rule==DatabaseMetaData.importedKeyInitiallyImmediate)
			result="Initially Immediate";
		else if (rule==DatabaseMetaData.importedKeyNotDeferrable)
			result="Not Deferrable";
		return result;
	}
  
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString());       
    // Prints the nested key in full and the rules as raw numbers, not as their text names.
    sb.append("\nimportedPrimaryKey: ").append(importedPrimaryKey);
    sb.append("\nupdateRule: ").append(updateRule);    
    sb.append("\ndeleteRule: ").append(deleteRule);        
    sb.append("\ndeferrability: ").append(deferrability);          
    return sb.toString();
  }  
}
