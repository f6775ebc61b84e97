import com.apple.cocoa.application.NSAlertPanel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Collects a fixed set of JDBC DatabaseMetaData properties into a two-column table model for
 * display. The storage object is a list of two parallel lists, labels at index 0 and values at
 * index 1, where the entries at position i in each list form one row. The constructor fills these
 * lists at once from the connection. A SQLException swaps both lists for a single failure row,
 * logs the exception and shows a critical alert.
 */
public class DatabaseMetaDataStorage {
    
    public static final String SETTING = "Setting";
    public static final String VALUE = "Value";

    ArrayList _storageObject;
    ArrayList _settingArr = null;
    ArrayList _valueArr = null;

    /**
     * Starts false, and the catch block sets it to false again.
     */
    boolean _dataWasLoadedSuccessfully = false;

    public DatabaseMetaDataStorage(Connection conn) {
        _storageObject = new ArrayList();
        _settingArr = new ArrayList();
        _valueArr = new ArrayList();
        
        // The outer list's order is the column order the table expects: setting labels first,
        // values second.
        _storageObject.add(_settingArr);
        _storageObject.add(_valueArr);
        
        getDataFromConnection(conn);
    }
    
    public ArrayList getStorageObject() {
        return _storageObject;
    }
    
    private void getDataFromConnection(Connection conn) {
        DatabaseMetaData dbMetaData = null;
        
        // With no connection, both columns stay empty and the table shows no rows.
        if (conn == null)
            return;
        
        try {
            
            dbMetaData = conn.getMetaData();
            
            // Each label is added before its value is fetched, so an exception in a getter leaves
            // one extra label. The catch block discards both lists, which removes that mismatch.
            _settingArr.add("User Name");
            _valueArr.add(dbMetaData.getUserName());

            _settingArr.add("URL");
            _valueArr.add(dbMetaData.getURL());

            _settingArr.add("Product Name");
            _valueArr.add(dbMetaData.getDatabaseProductName());

            _settingArr.add("Product Version");
            _valueArr.add(dbMetaData.getDatabaseProductVersion());

            _settingArr.add("JDBC Driver Name");
            _valueArr.add(dbMetaData.getDriverName());
            
            _settingArr.add("JDBC Driver Version");
            _valueArr.add(dbMetaData.getDriverVersion());
            
            _settingArr.add("Maximum Connections");
            // Numbers and booleans are turned into strings, so the value column holds text, for
            // example "false" for isReadOnly on a writable database.
            _valueArr.add(new Integer(dbMetaData.getMaxConnections()).toString());
            
            _settingArr.add("Database is in read-only mode");
            _valueArr.add(new Boolean(dbMetaData.isReadOnly()).toString());

            _settingArr.add("ANSI92 full SQL grammar supported");
            _valueArr.add(new Boolean(dbMetaData.supportsANSI92FullSQL()).toString());
            
            _settingArr.add("ANSI92 intermediate SQL grammar");
            _valueArr.add(new Boolean(dbMetaData.supportsANSI92IntermediateSQL()).toString());
            
            _settingArr.add("Column aliasing");
            _valueArr.add(new Boolean(dbMetaData.supportsColumnAliasing()).toString());

            _settingArr.add("ODBC Core SQL grammar");
            _valueArr.add(new Boolean(dbMetaData.supportsCoreSQLGrammar()).toString());

            _settingArr.add("Expressions in ORDER BY lists");
            _valueArr.add(new Boolean(dbMetaData.supportsExpressionsInOrderBy()).toString());

            _settingArr.add("ODBC Extended SQL grammar");
            _valueArr.add(new Boolean(dbMetaData.supportsExtendedSQLGrammar()).toString());

            _settingArr.add("Full nested outer joins");
            _valueArr.add(new Boolean(dbMetaData.supportsFullOuterJoins()).toString());

            _settingArr.add("GROUP BY clause");
            _valueArr.add(new Boolean(dbMetaData.supportsGroupBy()).toString());

            _settingArr.add("Outer joins");
            _valueArr.add(new Boolean(dbMetaData.supportsOuterJoins()).toString());

            _settingArr.add("SELECT for UPDATE");
            _valueArr.add(new Boolean(dbMetaData.supportsSelectForUpdate()).toString());

            _settingArr.add("Stored procedure calls using the stored procedure escape syntax");
            _valueArr.add(new Boolean(dbMetaData.supportsStoredProcedures()).toString());

            _settingArr.add("Transactions");
            _valueArr.add(new Boolean(dbMetaData.supportsTransactions()).toString());

            _settingArr.add("SQL UNION");
            _valueArr.add(new Boolean(dbMetaData.supportsUnion()).toString());

            _settingArr.add("SQL UNION ALL");
            _valueArr.add(new Boolean(dbMetaData.supportsUnionAll()).toString());

            _settingArr.add("All Tables Are Selectable");
            _valueArr.add(new Boolean(dbMetaData.allTablesAreSelectable()).toString());
                        
        } catch (java.sql.SQLException e) {
            _dataWasLoadedSuccessfully = false;
            
            // Replace the columns with ones holding the failure notice
            _settingArr = new ArrayList();
            _valueArr = new ArrayList();
            // The outer list's slots are overwritten instead of the old lists being cleared, so
            // code holding getStorageObject's result sees the new columns.
            _storageObject.set(0, _settingArr);
            _storageObject.set(1, _valueArr);            
            
            _settingArr.add("Database Meta Data access was not successful");
            _valueArr.add("*** FAILED ***");
            
            // The exception is logged to the stack trace window, and then a modal critical alert
            // shows its message, all while this constructor is still running.
            StackTraceWindowController.getInstance().logException(e);
            
            NSAlertPanel.runCriticalAlert(null, "An error occurred while loading the meta data: " + e.getMessage(),
                null, null, null);
        }
    }
}
