/*
 * Fetches a Sybase stored procedure's source by concatenating its syscomments text rows in colid
 * order, after cutting the procedure name at its semicolon.
 */
package com.ralvirio.sqlgrinder.schema.sybase;

import com.ralvirio.sqlgrinder.schema.ProcedureMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Class that utilizes system tables in Sybase's RDBMS to get
 * information about stored procedures.
 */

public class SybaseStoredProcedure
{
    public static String getProcedureText(ProcedureMetaData procedure,
                                          DatabaseMetaData meta, Connection con)
	throws Exception
    {
        StringBuffer results = new StringBuffer("");
        String procedureName = procedure.getName();
        // The name must contain a semicolon: "proc;1" is looked up as "proc", and a name without
        // one makes indexOf return -1, so substring throws.
        procedureName = procedureName.substring(0, procedureName.indexOf(";"));
        PreparedStatement procQuery = con.prepareStatement("SELECT text FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND name = ? order by colid");
        try
        {
            procQuery.setString(1, procedureName);
            ResultSet procedureResults = procQuery.executeQuery();
            while (procedureResults.next())
            {
                // Rows are joined with no separator, and if nothing matches, an empty string is
                // returned.
                results.append(procedureResults.getString(1));
            }
        }
        finally
        {
            procQuery.close();
        }
        return results.toString();
    }
}
