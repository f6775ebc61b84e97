/*
 * Reads an Oracle procedure's source from USER_SOURCE one line per row, ordered by type and then
 * line. If that yields nothing and the metadata reports any privilege row for DBA_SOURCE, it
 * repeats the lookup in DBA_SOURCE, matching on owner. Every line ends up terminated by a newline.
 */
package com.ralvirio.sqlgrinder.schema.oracle;

import com.ralvirio.sqlgrinder.schema.ProcedureMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Class that utilizes system tables in Oracle's DBMS to get information
 * about stored procedures.
 */

public class OracleStoredProcedure
{
    public static String getProcedureText(ProcedureMetaData procedure,
                                          DatabaseMetaData meta, Connection con)
        throws Exception
    {
        String procedureName = procedure.getName();
        StringBuffer results = new StringBuffer("");
        PreparedStatement procQuery = null;
        int accessDbaTables = 0;
        // Any privilege row for DBA_SOURCE sets the flag; the contents of the rows are not
        // examined.
        ResultSet check = meta.getTablePrivileges(null, null, "DBA_SOURCE");
        try
        {
            while (check.next())
            {
                accessDbaTables = 1;
            }
        }
        finally
        {
            check.close();
        }

        procQuery = con.prepareStatement("SELECT line, text FROM USER_SOURCE WHERE name = ? AND USER = ? ORDER BY type, line");
        // When the procedure has a catalog, that value, rather than the procedure's name, is bound
        // to the name column.
        if (procedure.getCatalog() == null)
        {
            procQuery.setString(1, procedureName);
        }
        else
        {
            procQuery.setString(1, procedure.getCatalog());
        }
        // The schema is compared with USER here, and with the owner column in the fallback query.
        procQuery.setString(2, procedure.getSchema());

        int rows = 0;
        String currentLine = "";
        ResultSet procedureResults = null;
        try
        {
            procedureResults = procQuery.executeQuery();
            while (procedureResults.next())
            {
                // This flag records whether any line came back, and it decides whether the
                // DBA_SOURCE fallback runs.
                rows = 1;
                currentLine = procedureResults.getString(2);
                results.append(currentLine);
                // A newline is added only when missing, so "BEGIN" becomes "BEGIN\n" while
                // "END;\n" is kept as is.
                if (!currentLine.endsWith("\n"))
                {
                    results.append("\n");
                }
            }
        }
        finally
        {
            // Closing the statement in finally also releases its result set if the query or a read
            // fails.
            procQuery.close();
        }
        // Nothing found in USER_SOURCE: fall back to DBA_SOURCE if it is accessible
        if (rows == 0 && accessDbaTables != 0)
        {
            procQuery = con.prepareStatement("SELECT line, text FROM DBA_SOURCE WHERE name = ? AND owner = ? ORDER BY type, line");
            if (procedure.getCatalog() == null)
            {
                procQuery.setString(1, procedureName);
            }
            else
            {
                procQuery.setString(1, procedure.getCatalog());
            }
            procQuery.setString(2, procedure.getSchema());
            // The buffer is reset before the fallback, although no USER_SOURCE rows were appended
            // to it.
            results = new StringBuffer("");
            try
            {
                procedureResults = procQuery.executeQuery();
                while (procedureResults.next())
                {
                    rows = 1;
                    currentLine = procedureResults.getString(2);
                    results.append(currentLine);
                    if (!currentLine.endsWith("\n"))
                    {
                        results.append("\n");
                    }
                }
            }
            finally
            {
                procQuery.close();
            }
        }
        return results.toString();
    }
}
