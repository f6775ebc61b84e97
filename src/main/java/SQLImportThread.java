import com.ralvirio.sqlgrinder.DataExportContainer;
import com.ralvirio.sqlgrinder.editor.SQLEditorUtils;
import com.ralvirio.sqlgrinder.schema.TableColumnMetaData;
import com.ralvirio.sqlgrinder.schema.TableMetaData;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Thread used to perform sql insert operations from an imported file.
 * 
 */
public class SQLImportThread extends AbstractThread {

    PreparedStatement _statement = null;    // The statement
    volatile boolean _insertExecuting = false;       // Flag for query execution
    volatile boolean _cancelingInsert = false;
    String _filename;                       // filename to import
    String _delimiter;                      // columns delimiter
    TableMetaData _tableMetaData;           // meta data for table
    boolean _useBatch;                      // Flag to determine whether or not to use a batch insert
    boolean _includesHeaders;               // Flag to determine whether or not the text file has column headers
    int _batchSize = 50;                    // batch size for batch insert
    boolean _expired = false;               // set when the unregistered copy is limited
    int _expiredRowLimit = 0;               // max number of rows that can be inserted
    int _type;                              // type of import operation (text or binary)

    /**
     *      SQLImportThread constructor.
     *      @param statement The statement to perform the insert
     *      @param filename The file to import
     *      @param delimiter The column delimiter for the import file
     *      @param includesHeaders Flag to specify whether or not the file have column headers as the first line of the file
     *      @param useBatch Flag to specify a batch insert operation
     *      @param batchSize The number of rows per batch
     *      @param tableMetaData The table meta data of the destination.
     *      @param type The type of import (ExportWindowController.TEXT for delimited text, otherwise binary)
     *      @param owner The controller that owns and spawns this thread
     */
    public SQLImportThread( PreparedStatement statement, String filename, String delimiter, boolean includesHeaders, boolean useBatch, int batchSize, TableMetaData tableMetaData, int type, AbstractWindowController owner) {
        super(owner);

        THREAD_ID = AbstractWindowController.SQL_INSERT_THREAD;
        setPreparedStatement(statement);
        _filename = filename;
        _delimiter = delimiter;
        _tableMetaData = tableMetaData;
        _useBatch = useBatch;
        _batchSize = batchSize;
        _includesHeaders = includesHeaders;
        _type = type;
    }
    
    /**
     * Main running method for the thread.
     */
    public void run() {
    	//Tell the program that we need an autorelease pool
        int autoreleasePool = NSAutoreleasePool.push();
        AbstractWindowController owner = getThreadOwner();
        try
        {
            NSMutableDictionary elapsedInfo = new NSMutableDictionary();
            long startTime = System.currentTimeMillis();
	        if(_cancel) {
	        	return;
	        }
	        int rowsAffected = 0;
	        // Without a valid serial number, once enough time has passed, the import is capped at
	        // the row limit and the summary says so.
	        if(!RegistrationWindowController.getInstance().testSerialNumber()){
	        	if(RegistrationWindowController.getInstance().longTimeHasElapsed()){
	        		_expired = true;
	        		_expiredRowLimit = RegistrationWindowController.getInstance().expiredRowLimit();
	        	}
	        }
	        // cancel() only tries to stop the statement while this flag is set.
	        _insertExecuting = true;
	        if(_type == ExportWindowController.TEXT){
                rowsAffected = importTextData(getPreparedStatement(), _filename, _delimiter, _includesHeaders, _useBatch, _batchSize, _tableMetaData);
	        }else{
                rowsAffected = importBinaryData(getPreparedStatement(), _filename, _useBatch, _batchSize, _tableMetaData);
	        }
	        _insertExecuting = false;
	        owner.queryThreadFinished(null, null, elapsedInfo, null);
            long elapsedTime = (System.currentTimeMillis() - startTime);
            String elapsedSummary = "";
	        if(_cancel){
	        	elapsedSummary = "Operation canceled.";
	        }else{
		        elapsedSummary = "Elapsed Time: " + formatElapsedTime(elapsedTime) + " " + rowsAffected + ((rowsAffected==1)?" row ":" rows ") + "imported.";
		        if(_expired){
		        	elapsedSummary = elapsedSummary + "* Limited, please register.";
			    }
	        }
	        elapsedInfo.setObjectForKey(elapsedSummary, "Elapsed Summary");
        }catch(Exception e){
            //Send the exception back to the window controller.
            owner.queryThreadFinished(null, null, null, e);
        }catch(OutOfMemoryError er){  
        	this.fireEvent(SGApplication.OUT_OF_MEMORY_ERROR, -1, 0);
        }finally{
            try {
                if(_statement != null) {
                    _statement.close();
                }
            } catch (SQLException sqlE) {
            	saveNonFatalException(sqlE);
            }
            this.fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);
            // The event tagged with THREAD_ID is posted on every path, including cancel and
            // failure.
            NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, owner.window().windowNumber(), null, (short) -1, THREAD_ID, -1);
            NSApplication.sharedApplication().postEvent(event, true);
            NSAutoreleasePool.pop(autoreleasePool);
        }
    }
    
    /**
     * Method to cancel the thread.  This will stop any insert operation in progress.
     */
    public void cancel() {
        super.cancel();
        // _cancelingInsert keeps a second call from canceling the statement again.
        if(_insertExecuting && !_cancelingInsert) {
            try{
                if(_statement != null) {
                    _cancelingInsert = true;
                    _statement.cancel();
                }                
            }catch(SQLException sqlE){
            	saveNonFatalException(sqlE);
            }
            try{
                if(_statement != null) {
                    _statement.close();
                }                
            } catch (SQLException sqlE) {
            	saveNonFatalException(sqlE);
            }
        }
    }
    
    /**
     * Binds each line of delimited text to the statement and returns the number of rows processed.
     * It stops at end of file, on cancel, or at the row limit. A null filename inserts nothing and
     * returns 0.
     */
    int importTextData(PreparedStatement statement, String filename, String delimiter, boolean includesHeaders, boolean useBatch, int batchSize, TableMetaData tableMetaData) throws Exception {
        int rowsInserted = 0;
        int batchRows = 0;
        boolean originalAutoCommitState = false;
        BufferedReader in = null;
        // The connection is kept apart from the statement so the finally block can still restore
        // auto-commit after cancel() has closed the statement.
        java.sql.Connection connection = statement.getConnection(); // a canceled statement is closed
        
        try {
        if(filename != null) {
            int columnId = 0;
            // Auto-commit is turned off only for batch mode and is restored in the finally block,
            // even when an insert throws.
            originalAutoCommitState = statement.getConnection().getAutoCommit();
	        if(useBatch){
	            statement.getConnection().setAutoCommit(false);
	        }
            int[] columnTypes = getColumnTypes(tableMetaData);
            in = new BufferedReader( new FileReader(filename) );    
            // The header line is discarded unread, so values map to columns by position only.
            if (includesHeaders) {
                in.readLine();  // throw away column header line
            }

            String line = in.readLine();
            boolean valuePrevious = false;
            
            while( line != null && !_cancel) {

	            // Delimiters come back as tokens so that two in a row can be seen; without them an
	            // empty column would vanish and later values would shift left. With "," the line
	            // "a,,c" gives a , , c and column 2 is set to null.
	            StringTokenizer values = new StringTokenizer(line, delimiter, true);
	            while(values.hasMoreTokens()) {

	            	String currentValue = values.nextToken();

	            	// a delimiter not preceded by a value marks an empty (null) column
	            	if ( currentValue.equals(delimiter) && !valuePrevious) { 
	            		statement.setNull( (columnId + 1), columnTypes[columnId]);
	            		columnId++;
	            		continue;
	            	} else if ( currentValue.equals(delimiter) ) {
	            		valuePrevious = false;
	            		continue;
	            	}

	            	// DATE columns are parsed with a short date and long time pattern in the
	            	// default locale; a value that does not match throws and ends the import.
	            	if(columnTypes[columnId] == Types.DATE) {
	            		DateFormat format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.LONG );
	            		statement.setObject( (columnId + 1), format.parse(currentValue), columnTypes[columnId]);
	            	} else {
	            		statement.setObject( (columnId + 1), SQLEditorUtils.getObjectFromString( columnTypes[columnId], currentValue ) );
	            	}
	            	columnId++;
	            	valuePrevious = true;

	            }
	            // a delimiter ending the line marks an empty (null) last column
	            if (line.endsWith(delimiter) && columnId < columnTypes.length) {
	            	statement.setNull( (columnId + 1), columnTypes[columnId]);
	            }

            	rowsInserted++;

	            if(useBatch){
	                statement.addBatch();
	            }else{
	                statement.executeUpdate();
	            }

	            // columnId is both the index into columnTypes and, plus one, the parameter
	            // position, so it must restart at 0 for each line.
	            line = in.readLine();
	            valuePrevious = false;
	            columnId = 0;
	            batchRows++;

	            // Batch mode runs every batchSize rows; 120 rows with a batch size of 50 run as
	            // 50, 50, then the last 20 after the loop.
	            if((batchRows >= batchSize) && useBatch){
	                statement.executeBatch();
	                batchRows = 0;
	            }

	            // The limit is checked after a row has been counted, so a limit of 0 still lets
	            // one row through.
	            if( _expired ){
	            	if( rowsInserted >= _expiredRowLimit ){
	            		break;
	            	}
	            }
                        
            }
        }
        if(batchRows > 0 && useBatch){
            statement.executeBatch();
        }
        } finally {
        if(in != null){
            in.close();
        }
        if(useBatch){
            connection.setAutoCommit(originalAutoCommitState);
        }    
        }
        
        return rowsInserted;
        
    }
    
    /**
     * Reads a header object and then a DataExportContainer from the file, binds each row's values
     * by position, and returns the number of rows taken from the container.
     */
    int importBinaryData(PreparedStatement statement, String filename, boolean useBatch, int batchSize, TableMetaData tableMetaData) throws Exception {
        int batchRows = 0;
        int progressCounter = 0;
        int rowCount = 0;
        boolean originalAutoCommitState = false;
        java.sql.Connection connection = statement.getConnection(); // a canceled statement is closed
        
        try {
        if(filename != null) {
            java.io.FileInputStream fileInput = null;
            java.io.ObjectInputStream input = null;
            DataExportContainer exportData = null;
            
            originalAutoCommitState = statement.getConnection().getAutoCommit();
	        if(useBatch){
	            statement.getConnection().setAutoCommit(false);
	        }
	        
            int[] columnTypes = getColumnTypes(tableMetaData);
            
            fileInput = new java.io.FileInputStream(_filename);
            try {
                input = new java.io.ObjectInputStream(fileInput);
                // only what the binary export writes: the header list, then the container of row arrays
                input.setObjectInputFilter(java.io.ObjectInputFilter.Config.createFilter(
                    "java.util.ArrayList;com.ralvirio.sqlgrinder.DataExportContainer;java.lang.*;java.math.*;java.util.Date;java.sql.*;java.util.UUID;org.postgresql.util.*;org.postgresql.geometric.*;!*"));
                input.readObject(); // skip the header object
                exportData = (DataExportContainer)input.readObject();
            } finally {
                fileInput.close();
            }
            
            Object[] rows = exportData.getRows();
            // Counting stops at the first null entry.
            while (rowCount < rows.length && rows[rowCount] != null)
                rowCount++; // the rows, not the container's capacity
            if(_expired){
            	rowCount = Math.min(rowCount, _expiredRowLimit);
            }
            // Progress advances once per rowCount / 100 rows. With 2500 rows, each step adds 25
            // every 25 rows. With fewer than 100 rows, the integer division gives 0 and the guard
            // below sends no increments.
            double progressChunkCount = rowCount / 100;
            double progressChunkSize = rowCount / 100;
            this.fireEvent(AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR, -1, rowCount);
            for(int i=0; i < rowCount; i++){
            	if(_cancel){
            		break;
            	}
                if(progressCounter >= progressChunkCount && progressChunkCount >= 1){ // divide by zero prevention
                    // The counter restarts at 1 because the current row counts toward the next
                    // step.
                    progressCounter = 1;
                    this.fireEvent(AbstractWindowController.INCREMENT_PROGRESS_INDICATOR, -1, progressChunkSize);
                }else{
                    progressCounter++;
                }
                Object[] rowValues = (Object[])rows[i];
                for(int j=0; j < rowValues.length; j++){
                    statement.setObject((j+1), rowValues[j], columnTypes[j]);
                }
                
                if(useBatch){
                    statement.addBatch();
                }else{
                    statement.executeUpdate();
                }
                batchRows++;
                
                if((batchRows >= batchSize) && useBatch){
                    statement.executeBatch();
                    batchRows = 0;
                }   
            }
        }
        if(batchRows > 0 && useBatch){
            statement.executeBatch();
        }
        } finally {
        if(useBatch){
            connection.setAutoCommit(originalAutoCommitState);
        }   
        }
        return rowCount;
    }

    
    /**
     * Returns JDBC type codes indexed from zero. getColumnIndex is one-based, so column 1's type
     * goes to types[0]. Indexes must run from 1 to the column count.
     */
    int[] getColumnTypes(TableMetaData tableMetaData){    	
    	Vector columns = tableMetaData.getColumns();
    	int[] types = new int[columns.size()];
    	TableColumnMetaData column = null;
    	for(int i=0; i < columns.size(); i++){
    		column = (TableColumnMetaData)columns.elementAt(i);
    		types[column.getColumnIndex()-1] = column.getDataType();
    	}
    	return types;
    }
    
    /**
     * Returns the prepared statement.
     * @return the prepared statement
     */
    PreparedStatement getPreparedStatement() {
        return _statement;
    }
    
    /**
     * Sets the prepared statement.
     * @param statement the prepared statement
     */
    public void setPreparedStatement(PreparedStatement statement) {
    	_statement = statement;
    }

}
