import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs a procedure or function call and hands any returned value or cursor to the owner.
 */
public class SQLProcedureThread extends SQLQueryThread {
    
    public static final int PROCEDURE = 0;
    public static final int PROCEDURE_WITH_OUTS = 1;
    public static final int FUNCTION = 2;
    public static final int FUNCTION_WITH_OUTS = 3;
    
    private int _statementType = PROCEDURE;
    private int _dataType = -1;
    private ArrayList _types = null;
    
    /**
     * For procedures that return a cursor this will hold all data in the cursor.
     * For procedures that just returns data to output variables this will be blank
     */
    ArrayList _dataArrayList = null;
    /**
     * For procedures that return a cursor this will hold the column for the data.
     * For procedures that just return data to output variables this will be blank.
     */
    NSMutableArray _columnNames = null;
    
    /**
     * @param stmt The jdbc statement to execute the procedure on.
     * @param statementType The kind of call (procedure or function, with or without outputs)
     * @param dataType The data type of the return value
     * @param clobSize The number of kilobytes read from a CLOB or BLOB
     * @param displayStringForNulls Flag to show <null> for null values
     * @param window The window that instantiated and owns this thread
     */
    public SQLProcedureThread(Statement stmt, int statementType, int dataType, int clobSize, boolean displayStringForNulls, AbstractWindowController window) {
        super(null, stmt, clobSize, displayStringForNulls, false, window);
        THREAD_ID = AbstractWindowController.SQL_PROCEDURE_THREAD;
        _statementType = statementType;
        _dataType = dataType;
    }
    
    /**
     * Main running method for the thread.
     */
    public void run() {
        int autoreleasePool = NSAutoreleasePool.push(); //Tell the program that we need an autorelease pool
        AbstractWindowController owner = getThreadOwner();
        // The statement given to the constructor must be a CallableStatement; this cast sits
        // outside the try.
        CallableStatement cs = (CallableStatement)_statement;
        try {
            NSMutableDictionary elapsedInfo = new NSMutableDictionary();
            long startTime = System.currentTimeMillis();
            _queryExecuting = true;
            
            cs.execute();
            _queryExecuting = false;
            Object obj = null;
            
            // Only the function types read parameter 1 as the return value. For procedures,
            // _columnNames and _dataArrayList stay null.
            switch (_statementType) {
            case PROCEDURE:
                break;
            case PROCEDURE_WITH_OUTS:
                break;
            case FUNCTION:
                obj = cs.getObject(1);
                turnReturnValueIntoResult(obj);
                break;
            case FUNCTION_WITH_OUTS:
                obj = cs.getObject(1);
                turnReturnValueIntoResult(obj);
                break;
            default:
                break;
            }
                
            owner.procedureThreadFinished(_columnNames, _dataArrayList, elapsedInfo, null);
            long elapsedTime = (System.currentTimeMillis() - startTime);
            String elapsedSummary = "";
            if(_cancel){
                elapsedSummary = "Operation canceled.";
            }else{
                elapsedSummary = "Elapsed Time: " + formatElapsedTime(elapsedTime);
            }
            elapsedInfo.setObjectForKey(elapsedSummary, "Elapsed Summary");
        }catch(Exception e){
            //Send the exception back to the window controller.
            owner.procedureThreadFinished(null, null, null, e);
        }finally{
            try {
                if(_statement != null) {
                    _statement.close();
                }
            } catch (SQLException sqlE) {
                saveNonFatalException(sqlE);
            }
            // The event is posted on every path so the window learns this thread has ended.
            NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, owner.window().windowNumber(), null, (short) -1, THREAD_ID, -1);
            NSApplication.sharedApplication().postEvent(event, true);
            NSAutoreleasePool.pop(autoreleasePool);
        }       
    }
    
    /**
     * A value that is not a cursor becomes one row with one column titled "Result". A return of 42
     * gives [["42"]], and null gives the text "null".
     */
    private void turnReturnValueIntoResult(Object obj) throws Exception {
        ArrayList dataArrayList = null;
        if(!(obj instanceof ResultSet)){
            dataArrayList = new ArrayList();
            ArrayList rowArray = new ArrayList();
            dataArrayList.add(rowArray);
            rowArray.add("" + obj);
            _columnNames = new NSMutableArray();
            _columnNames.addObject("Result");
        }else{
            // a cursor: its columns and rows
            ResultSet rs = (ResultSet)obj;
            // The cursor's column names and rows are copied before it is closed.
            int columnCount = rs.getMetaData().getColumnCount();
            _columnNames = new NSMutableArray();
            for(int x = 1; x <= columnCount; x++){
                _columnNames.addObject(rs.getMetaData().getColumnName(x));
            }
            dataArrayList = simpleResultSetToArrays(rs, columnCount, getThreadOwner());
            rs.close();
        }
        _dataArrayList = dataArrayList;
    }
    
}
