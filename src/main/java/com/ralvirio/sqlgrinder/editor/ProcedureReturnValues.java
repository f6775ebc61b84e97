/*
 * Plain holder for a prepared call, its statement kind and return data type; -1 marks unset.
 */
package com.ralvirio.sqlgrinder.editor;

import java.sql.CallableStatement;

public class ProcedureReturnValues {
    public CallableStatement callableStatement = null;
    public int statementType = -1;
    public short dataType = -1;

    public ProcedureReturnValues() {}
}
