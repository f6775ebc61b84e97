/*
 * Fetches a SQL Server stored procedure's source by joining syscomments to sysobjects on id,
 * matching the object name, and concatenating the text chunks in colid order.
 */
package com.ralvirio.sqlgrinder.schema.microsoft;

import com.ralvirio.sqlgrinder.schema.ProcedureMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Class that utilizes system tables in Microsoft's SQL Server DBMS to get
 * information about stored procedures.
 */

public class SQLServerStoredProcedure
{
    public static String getProcedureText(ProcedureMetaData procedure,
                                          DatabaseMetaData meta, Connection con)
	throws Exception
    {
        StringBuffer results = new StringBuffer("");
        String procedureName = procedure.getName();
        // The statement is closed in the finally block even when the query fails, and closing it
        // also closes its result set.
        PreparedStatement procQuery = con.prepareStatement("SELECT CAST(text AS TEXT) as sp FROM syscomments, sysobjects WHERE sysobjects.id = syscomments.id AND name = ? ORDER BY syscomments.colid");
        try
        {
            procQuery.setString(1, procedureName);
            ResultSet procedureResults = procQuery.executeQuery();
            while (procedureResults.next())
            {
                // Chunks are appended with no separator because they are consecutive pieces of one
                // text; if no rows match, the result is an empty string.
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
