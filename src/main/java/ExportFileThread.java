/*
 * Runs a table export on a background thread, writing the rows held in a TableStorage to a file
 * either as delimited text or as serialized Java objects. run picks the format from _type and
 * times the export. It then builds a summary of elapsed time and row count, and hands either that
 * summary or the thrown exception to the owner's exportThreadFinished. The storage is
 * column-major: each entry of getStorageData is one column's list of values, and the size of the
 * first column is taken as the row count. Text export reports progress through fireEvent and stops
 * early when the inherited _cancel flag is set.
 */
import com.ralvirio.sqlgrinder.DataExportContainer;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ExportFileThread extends AbstractThread 
{
    String _filename;
    String _delimiter;
    TableStorage _tableStorage;
    /**
     * Holds TEXT or BINARY from ExportWindowController; any value other than TEXT leads to the
     * binary export.
     */
    int _type;
    
    /**
     * Only the text export reads this; the binary file always carries the column headers.
     */
    boolean _includeColumnNames;
    
    boolean _canceling = false;
    
    public ExportFileThread(int type, String aFilename, String delimiter, 
        TableStorage tableStorage, boolean includeColumnNames, AbstractWindowController owner) 
    {
        super(owner);
        // EXPORT_THREAD identifies this thread in the event posted from run's finally block.
        THREAD_ID = AbstractWindowController.EXPORT_THREAD;
        _type = type;
        _filename = aFilename;
        _delimiter = delimiter;
        _tableStorage = tableStorage;
        
        _includeColumnNames = includeColumnNames;
    }
    
    public void run() 
    {
        // Cocoa objects created on this thread need their own autorelease pool, which is popped
        // last in finally, after the event is posted.
        int pool = NSAutoreleasePool.push();
        try 
        {
            NSMutableDictionary userInfo = new NSMutableDictionary();
            long startTime = System.currentTimeMillis();
            if (_type == ExportWindowController.TEXT) exportTextData();
            else exportBinaryData();
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The row count is the size of the first column, taken after the export, so a
            // cancelled text export still counts every row before its summary is replaced below.
            ArrayList storageData = _tableStorage.getStorageData();
            ArrayList table = (ArrayList)storageData.get(0);
            int recordCount = table.size();
            
            String summary = "Elapsed Time: " + formatElapsedTime(elapsedTime) 
                + " Rows exported: " + recordCount;
            // The registration notice is appended only when the serial number test fails and the
            // long-time check is also true.
            if (RegistrationWindowController.getInstance().testSerialNumber() == false &&
                    RegistrationWindowController.getInstance().longTimeHasElapsed()) 
            {
                summary += "* Limited, please register.";
            }
            if (_cancel && _type == ExportWindowController.TEXT) summary = "Operation canceled."; // the text export stopped early
            userInfo.setObjectForKey(summary, "Elapsed Summary");
            
            // On success the exception argument is null; the catch block passes a null userInfo
            // instead.
            getThreadOwner().exportThreadFinished(userInfo, null);
        } 
        catch (Exception e) 
        { 
            e.printStackTrace();
            getThreadOwner().exportThreadFinished(null, e);
        }
        finally 
        {
            // Runs after success and failure alike: it posts an application-defined event for the
            // owner's window, with THREAD_ID as its first data value, at the front of the
            // application's event queue.
            NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, 
                new NSPoint(0, 0), 0, 0, getThreadOwner().window().windowNumber(), 
                null, (short)-1, THREAD_ID, -1);
            NSApplication.sharedApplication().postEvent(event, true);
            NSAutoreleasePool.pop(pool);
        }
    }
    
    /**
     * Writes one line per row with values joined by _delimiter, optionally preceded by a header
     * line built the same way from the column identifiers.
     */
    private void exportTextData() throws Exception 
    {
        ArrayList storageData = _tableStorage.getStorageData();
        PrintWriter out = null;
        StringBuffer line = new StringBuffer(256);
        
        if (storageData.size() > 0) 
        {
            out = new PrintWriter(new BufferedWriter(new FileWriter(_filename)));
            NSMutableArray cols = _tableStorage.getColumnIdentifiersCopy();
            Object[] cHeaders = new Object[cols.count()];
            cols.getObjects(cHeaders);
            // Every header but the last is followed by the delimiter, then the last is added
            // alone, so headers A, B, C with a comma give the line A,B,C with no trailing
            // delimiter.
            if (_includeColumnNames)
            {
                int i = 0;
                // write the header to the file
                for(i = 0; i < cHeaders.length-1; i++) 
                {
                    line.append(cHeaders[i]);
                    line.append(_delimiter);
                }
                line.append(cHeaders[i]);
                out.println(line.toString());
                line.delete(0, line.length());
            }
            
            Object[] columns = storageData.toArray();
            // maxColIndx is the index of the last column, so the inner loop puts a delimiter after
            // every column except that last one, which is appended after the loop.
            int maxColIndx = columns.length - 1;
            ArrayList table = (ArrayList)columns[0];
            int maxRowIndx = table.size();
            int rowCount = 1;
            // The integer division happens before widening: 250 rows give 2, so an increment of 2
            // is sent about every 2 rows; under 100 rows it gives 0, and the progressInterval >= 1
            // guard then sends no increments at all.
            double progressInterval = maxRowIndx / 100;
            double rowDivisorInterval = maxRowIndx / 100;
            int i = 0;
            int j = 0;
            // start progress indicator
            fireEvent(AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR, -1, maxRowIndx);
            for(i = 0; i < maxRowIndx; i++) 
            {
                // update progress indictator
                if (rowCount >= progressInterval && progressInterval >= 1) 
                {
                    rowCount = 1;
                    fireEvent(AbstractWindowController.INCREMENT_PROGRESS_INDICATOR, -1, rowDivisorInterval);
                }
                else {rowCount++;}
                
                // Cancellation is checked before row i is written, so rows already written stay in
                // the file.
                if (_cancel) break; // check for user cancellation
                
                for(j = 0; j < maxColIndx; j++) 
                {
                    line.append(((ArrayList)columns[j]).get(i));
                    line.append(_delimiter);
                }
                line.append(((ArrayList)columns[j]).get(i));
                
                out.println(line.toString());
                // The one buffer is reused for every row and must be emptied after each println.
                line.delete(0, line.length());
            }
        }
        out.close();
        // end progress indicator
        fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);
        if (out.checkError()) throw new java.io.IOException("Could not write " + _filename); // a PrintWriter keeps its write errors
    }
    
    /**
     * Copies the column-major storage into row arrays inside a DataExportContainer and writes it
     * with Java object serialization.
     */
    private void exportBinaryData() throws Exception 
    {
        ArrayList storageData = _tableStorage.getStorageData();

        // get the count
        ArrayList t = (ArrayList)storageData.get(0);
        int rowCount = t.size();
        
        NSMutableArray cols = _tableStorage.getColumnIdentifiersCopy();
        Object[] colNames = new Object[cols.count()];
        cols.getObjects(colNames);
        int colCount = colNames.length;
        
        // construct data object
        DataExportContainer data = new DataExportContainer(0, rowCount);
        data.setTableColumnHeaders(colNames); // add column headers
        int i = 0;
        int j = 0;
        for(i = 0; i < rowCount; i++) 
        {
            Object[] tableRow = new Object[colCount];
            for(j = 0; j < colCount; j++) 
            tableRow[j] = ((ArrayList)storageData.get(j)).get(i);
            data.addTableRow(tableRow);
        }
        
        // The stream holds the header array first and then the container, so a reader must read
        // the two objects in that order.
        FileOutputStream f = new FileOutputStream(_filename);
        try {
        // output to file
        ObjectOutputStream out = new ObjectOutputStream(f);
        // write column names
        out.writeObject(data.getTableColumnHeaders());
        // write data
        out.writeObject(data);
        out.close();
        } finally {
            // Closes the file even when serialization throws.
            f.close();
        }
    }
}
