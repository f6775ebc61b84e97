/*
 * Runs one SQL query on a worker thread and writes its result set to a file, either as delimited
 * text or as a serialized container of column headers and rows. run picks between two pairs of
 * writers. For a scrollable result, the writers count the rows first and report progress. For a
 * forward-only or simple-JDBC result, they stream in a single pass with no progress increments and
 * an optional row cap. Progress, out-of-memory and completion reach the UI as application-defined
 * events that SGApplication.sendEvent routes to the owning window controller. The count left in
 * _rowCount feeds the summary reported back to that controller.
 */
import com.ralvirio.sqlgrinder.DataExportContainer;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

public class SQLExportThread extends SQLQueryThread{
    
    String _filename=null;
    String _delimiter=null;
    /**
     * Equal to ExportWindowController.TEXT selects the text writers; any other value selects the
     * binary ones.
     */
    int _type=0;
    /**
     * Set by whichever writer runs, and read by run for the summary.
     */
    int _rowCount=0;
    boolean _includeColumnNames=true;
    
    public SQLExportThread(String query,
                           Statement statement,
                           int clobSize, 
                           boolean displayStringForNulls, 
                           boolean simpleJDBC,
                           int type, 
                           String filename, 
                           String delimiter,
                           boolean includeColumnNames, 
                           AbstractWindowController threadOwner) {
	
        super(query,statement,clobSize,displayStringForNulls,simpleJDBC,threadOwner);
	// With the export code, the completion event reaches the same controller update as a plain
	// query, since SGApplication handles both codes in one case.
	THREAD_ID = AbstractWindowController.SQL_EXPORT_THREAD;
        _type = type;
        _filename = filename;
        _delimiter = delimiter;
        _includeColumnNames = includeColumnNames;
    }
    
    
    public void run() {
	// A Cocoa worker thread needs its own autorelease pool for the Cocoa objects it creates; the
	// pool is popped in finally.
	int poolID = NSAutoreleasePool.push();
        AbstractWindowController threadOwner=getThreadOwner();
        
	try {  
            long startTime; 
            NSMutableDictionary dictionary = new NSMutableDictionary();            
            startTime = System.currentTimeMillis();
            _queryExecuting=true;
            setResultSet(_statement.executeQuery(_query));
            _queryExecuting=false;
            if (getResultSet()!=null||(_cancel==false)) {
                // The scrollable writers call last() and beforeFirst(), which a forward-only
                // result set does not allow, so those results and simple-JDBC mode use the
                // streaming writers.
                if (_simpleJDBC==true||_statement.getResultSetType()==ResultSet.TYPE_FORWARD_ONLY) {                          
                    if(_type == ExportWindowController.TEXT)
                        simpleExportTextData(getResultSet(),getThreadOwner());
                    else
                        simpleExportBinaryData(getResultSet(),getThreadOwner());
                        
                }                
                else {
                    if(_type == ExportWindowController.TEXT)
                        exportTextData(getResultSet(),getThreadOwner());                    
                    else
                        exportBinaryData(getResultSet(),getThreadOwner());
                }
                // The owner receives this same dictionary object; the summary is put into it only
                // after this call.
                threadOwner.queryThreadFinished(null,null,dictionary,null);
                long stopTime = System.currentTimeMillis();
                long elapsedQueryTime = stopTime - startTime;
                String summaryAboutQuery = "";
                // A cancel reports only that. Otherwise the summary gives the elapsed time and
                // _rowCount, with a registration notice appended when testSerialNumber is false
                // and longTimeHasElapsed is true.
                if (_cancel==true) { summaryAboutQuery = "Operation canceled."; }
                else { 
                    summaryAboutQuery = "Elapsed Time: "+formatElapsedTime(elapsedQueryTime)+" Rows exported: "+_rowCount; 
                    if (RegistrationWindowController.getInstance().testSerialNumber()==false
                    &&RegistrationWindowController.getInstance().longTimeHasElapsed()==true) {
                        summaryAboutQuery = summaryAboutQuery+"* Limited, please register.";
                    }
                }
                dictionary.setObjectForKey(summaryAboutQuery,"Elapsed Summary");
                
            }
	}           
	catch (Exception e) {
            // Any exception, including the IOException the text writers throw for a failed write,
            // reaches the owner as the fourth argument.
            threadOwner.queryThreadFinished(null,null,null,e);
	} 
	catch (OutOfMemoryError e) {
            // Raises an OUT_OF_MEMORY_ERROR event, which sendEvent shows as a critical alert;
            // queryThreadFinished is not called on this path.
            fireEvent(SGApplication.OUT_OF_MEMORY_ERROR,-1,0);   
	}         
	finally {          
            // Runs on every path, so the statement is closed and the owner gets a completion event
            // even after a failure; a close error is only saved.
            NSEvent event;
            try {
                if (_statement != null) _statement.close();
            }
            catch (SQLException e) {
                saveNonFatalException(e);
            }
            // Addressed by the owner's window number, with THREAD_ID as the first data value that
            // sendEvent switches on; the second data value is not read for this code.
            event = NSEvent.otherEvent(NSEvent.ApplicationDefined,
                    new NSPoint(0,0),
                    0,0,
                    threadOwner.window().windowNumber(),
                    null,
                    (short)-1,
                    THREAD_ID,
                    -1);                
            // Posting at the front of the queue lets the main thread handle completion before
            // events already waiting.
            NSApplication.sharedApplication().postEvent(event, true);
            NSAutoreleasePool.pop(poolID);
	}
        
    }
    
    /**
     * Text writer for scrollable results: counts the rows by jumping to the last one, rewinds and
     * writes one line per row, firing progress events along the way.
     */
    private void exportTextData(ResultSet rs, AbstractWindowController threadOwner) throws Exception {
        PrintWriter out = null;
        StringBuffer buffer = new StringBuffer(256);
        int          columnCount=0,index;
        ResultSetMetaData metaData=null;
        
        
        if (rs!=null||(_cancel==false)){
	    metaData = rs.getMetaData();
	    try {
		// A metadata failure leaves columnCount at 0, so no file is opened.
		columnCount = metaData.getColumnCount();
	    }
	    catch (SQLException e) {
 	    }
        }
        if (columnCount>0) {
            out = new PrintWriter(new BufferedWriter(new FileWriter(_filename)));
            
            if(_includeColumnNames) {
                // The header line holds names 1..n-1, each followed by the delimiter, then name n,
                // since index equals columnCount after the loop. A column named a"b is written as
                // a b.
                for (index=1;index<columnCount;index++) {
                    // Double quotes in column names are replaced by spaces
                    buffer.append(((metaData.getColumnName(index)).replace('"',' '))); 
                    buffer.append(_delimiter);
                }
                buffer.append(metaData.getColumnName(index).replace('"',' '));
                out.println(buffer.toString());
                buffer.delete(0,buffer.length());
            } 
            // Export the query result...
            try {
                double progressInterval;
		int rowCountToPopulate=0;
                
                _rowCount = 0;
                // last() returns false for an empty result, which leaves the count at 0.
                if (rs.last()) {
                    _rowCount = rs.getRow();
                    
                }
                
                rowCountToPopulate = 1;
                // Integer division: 250 rows give an interval and increment of 2, so every second
                // row adds 2 and the 125 steps total 250. With 150 rows, every row adds 1. Under
                // 100 rows the interval is 0 and no increments fire.
                progressInterval = _rowCount / 100;
		double incrementVal = _rowCount / 100;
                
                fireEvent(AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR, -1, _rowCount);								                
                if (rs!=null) {
		    rs.beforeFirst();
		    // _cancel is checked before each row; a cancel leaves the rows already written in the
		    // file.
		    while (rs.next()&&_cancel==false) {
                        if( (rowCountToPopulate >= progressInterval) && (progressInterval >= 1)){
                           rowCountToPopulate = 1;
                           fireEvent(AbstractWindowController.INCREMENT_PROGRESS_INDICATOR, -1, incrementVal);							 														
                        }else
                           rowCountToPopulate++;
                        
                        Object obj = null;
                        for (index=1;index<=columnCount;index++) {
                            obj = getObjectFromResultSet(rs,index);                      
                            //handle date formatting
                            if (obj instanceof Date) {
                                obj = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format((Date)obj);
                            }   
                            
                            // append(Object) writes a null value as the text null.
                            buffer.append(obj);
                            if (index!=columnCount)
                                buffer.append(_delimiter);
                        }
                        out.println(buffer.toString());
                        buffer.delete(0,buffer.length());
                        
                    }                
                }                        
            }
            catch (OutOfMemoryError e) {
                fireEvent(SGApplication.OUT_OF_MEMORY_ERROR,-1,0);   
            } 
            finally {
              out.close();
	      fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);    
            }
            
        }
        // A second close of a PrintWriter has no effect.
        out.close();
        if (out.checkError()) throw new java.io.IOException("Could not write " + _filename); // a PrintWriter keeps its write errors
    }
    
    /**
     * Streaming text writer: one pass with no counting and no date formatting. Rows are capped
     * when testSerialNumber is false and longTimeHasElapsed is true.
     */
    private void simpleExportTextData(ResultSet rs, AbstractWindowController threadOwner) throws Exception {
        PrintWriter out = null;
        StringBuffer buffer = new StringBuffer(256);
        int          columnCount=0,index;
        ResultSetMetaData metaData=null;
        int rowsExported     = 0;
        int maxRowsToExport  = -1;
        
        
        
        
        if(RegistrationWindowController.getInstance().testSerialNumber() == false 
        && RegistrationWindowController.getInstance().longTimeHasElapsed() == true){
            
            // The default of -1, like any cap of 0 or below, means no limit.
            maxRowsToExport = RegistrationWindowController.getInstance().expiredRowLimit();   
       
        }
        
        
        if (rs!=null||(_cancel==false)){
	    metaData = rs.getMetaData();
	    try {
		columnCount = metaData.getColumnCount();
	    }
	    catch (SQLException e) {
 	    }
        }
        if (columnCount>0) {
            out = new PrintWriter(new BufferedWriter(new FileWriter(_filename)));
            if(_includeColumnNames) {
                for (index=1;index<columnCount;index++) {
                    buffer.append(((metaData.getColumnName(index)).replace('"',' '))); // Double quotes in column names are replaced by spaces
                    buffer.append(_delimiter);
                }
                buffer.append(metaData.getColumnName(index).replace('"',' '));
                out.println(buffer.toString());
                buffer.delete(0,buffer.length());
            }
            
            
             try {
                _rowCount = 0;
                
                if (rs!=null) {
		    // rs.next() is evaluated before the cap test. With a cap of 500, the 501st next()
		    // succeeds, then (500+1) <= 500 stops the loop, so exactly 500 rows are written.
		    while (rs.next() && _cancel==false && (maxRowsToExport <= 0 ? true : ((rowsExported+1) <= maxRowsToExport))){
                        
                        
                        // _rowCount tracks the rows written, so a cancel or the cap yields the
                        // partial count in the summary.
                        _rowCount = ++rowsExported;
                     
                        
                        Object obj = null;
                        for (index=1;index<=columnCount;index++) {
                            obj = getObjectFromResultSet(rs,index);                      
                            
                            buffer.append(obj);
                            if (index!=columnCount)
                                buffer.append(_delimiter);
                        }
                        out.println(buffer.toString());
                        buffer.delete(0,buffer.length());
                        
                    }                
                }                        
            }
            catch (OutOfMemoryError e) {
                fireEvent(SGApplication.OUT_OF_MEMORY_ERROR,-1,0);   
            } 
            finally {
              out.close();
	      fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);    
            }
           
        }
        out.close();
        fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);
        if (out.checkError()) throw new java.io.IOException("Could not write " + _filename); // a PrintWriter keeps its write errors
    }
    
    /**
     * Binary writer for scrollable results: counts the rows with last(), gathers the headers and
     * every row in a DataExportContainer in memory, then serializes it in one write.
     */
    private void exportBinaryData(ResultSet rs, AbstractWindowController threadOwner) throws Exception {
        DataExportContainer dataContainer = null;
        int          columnCount=0,index;
        ResultSetMetaData metaData=null;
        
        if (rs!=null||(_cancel==false)){
	    metaData = rs.getMetaData();
	    try {
		columnCount = metaData.getColumnCount();
	    }
	    catch (SQLException e) {
 	    }
            // A counting failure is saved as non-fatal and leaves the count at 0, which also turns
            // off progress increments.
            try {
                 _rowCount = 0;
                 if (rs.last()) {
                     _rowCount = rs.getRow();
                    
                 }
            }
            catch (SQLException e) { saveNonFatalException(e); }
        }
        if (columnCount>0) {
            dataContainer = new DataExportContainer(columnCount,_rowCount);
            for (index=1;index<=columnCount;index++) {
                // JDBC column numbers start at 1, while the container's header slots start at 0.
                dataContainer.addTableColumnHeader(index - 1,metaData.getColumnName(index));
            }           
            
            try {
                double progressInterval;
		int rowCountToPopulate=0;
		double incrementVal = _rowCount / 100;
                
                progressInterval = _rowCount / 100;
                                
                fireEvent(AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR, -1, _rowCount);                 
                if (rs!=null) {
		    rowCountToPopulate = 1;
                    rs.beforeFirst();				
                    while (rs.next()&&_cancel==false) {
                        if( (rowCountToPopulate >= progressInterval) && (progressInterval >= 1)){
                           rowCountToPopulate = 1;
                           fireEvent(AbstractWindowController.INCREMENT_PROGRESS_INDICATOR, -1,incrementVal);							
                        }else
                           rowCountToPopulate++;
                        
                        // A fresh array per row, so each stored row keeps its own values.
                        Object[] tableRow = new Object[columnCount];
                        for (index=1;index<=columnCount;index++) {
                            tableRow[index-1] = getObjectFromResultSet(rs,index);
                        }
                        dataContainer.addTableRow(tableRow);
                    }                
                }  
                
                //write the column headers, then the container with the rows.
                FileOutputStream fos = new FileOutputStream(_filename);
                try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // File layout: the header object first, then the container, and a reader must read
                // them in this order. A value that can't be serialized makes writeObject throw an
                // IOException, which passes the OutOfMemoryError catch and reaches run.
                oos.writeObject(dataContainer.getTableColumnHeaders());
                oos.writeObject(dataContainer);
                oos.close();
                } finally {
                    // Closes the file even if serialization fails; after oos.close() has already
                    // closed it, this second close is harmless.
                    fos.close();
                }
            }
            catch (OutOfMemoryError e) {
                fireEvent(SGApplication.OUT_OF_MEMORY_ERROR,-1,0);     
            } 
            finally {
                fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);    
            }
            
        }
    }
    
    /**
     * Streaming binary writer: one forward pass with the same row cap as the text version and no
     * progress increments, keeping every row in the container until the single write.
     */
    private void simpleExportBinaryData(ResultSet rs, AbstractWindowController threadOwner) throws Exception {
        DataExportContainer dataContainer = null;
        int          columnCount=0,index;
        ResultSetMetaData metaData=null;
        
        int rowsExported     = 0;
        int maxRowsToExport  = -1;
        
        if(RegistrationWindowController.getInstance().testSerialNumber() == false 
        && RegistrationWindowController.getInstance().longTimeHasElapsed() == true){
            
            maxRowsToExport = RegistrationWindowController.getInstance().expiredRowLimit();   
       
        }        
        
        if (rs!=null||(_cancel==false)){
	    metaData = rs.getMetaData();
	    try {
		columnCount = metaData.getColumnCount();
	    }
	    catch (SQLException e) {
 	    }            
        }
        if (columnCount>0) {
            
            // _rowCount is still its initial 0 here, since this path never counts ahead; rows are
            // added to the container as they are read.
            dataContainer = new DataExportContainer(columnCount,_rowCount);
            for (index=1;index<=columnCount;index++) {
                dataContainer.addTableColumnHeader(index - 1,metaData.getColumnName(index));
            }
            
              
            try {
                _rowCount = 0;                
                  
                if (rs!=null) {
		    
                    // Same cap test as the text version: a limit of 500 stops after 500 rows, and
                    // a limit of 0 or below lets every row through.
                    while (rs.next() && _cancel==false && (maxRowsToExport <= 0 ? true : ((rowsExported+1) <= maxRowsToExport))){
                        
                        
                        _rowCount = ++rowsExported;
                        
                        
                        Object[] tableRow = new Object[columnCount];
                        for (index=1;index<=columnCount;index++) {
                            tableRow[index-1] = getObjectFromResultSet(rs,index);
                        }
                        dataContainer.addTableRow(tableRow);
                    }                
                }  
                
                //write the column headers, then the container with the rows.
                FileOutputStream fos = new FileOutputStream(_filename);
                try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Same two-object layout as exportBinaryData, so output from either path is read
                // back the same way.
                oos.writeObject(dataContainer.getTableColumnHeaders());
                oos.writeObject(dataContainer);
                oos.close();
                } finally {
                    fos.close();
                }
            }
            catch (OutOfMemoryError e) {
                fireEvent(SGApplication.OUT_OF_MEMORY_ERROR,-1,0);     
            } 
            finally {
                fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);    
            }
            
        }
    }
}
