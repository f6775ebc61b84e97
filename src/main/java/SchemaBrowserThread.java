/*
 * Runs one of four schema jobs off the main thread, chosen by the constructor used: build a new
 * DatabaseSchema from JDBC metadata, load an existing schema completely, load it and serialize it
 * to a file, or deserialize one from a file. run dispatches on _threadType and reports the result
 * or exception to the BrowserWindowController through the callback matching the job. It then
 * always posts an application-defined event whose data2 names the finished job and drops its
 * references. During a full load the thread is registered as the schema's Commander, so progress
 * text reaches the window through setStatusTextMessage, and cancel can flag the schema to abort.
 */
import com.ralvirio.sqlgrinder.Commander;
import com.ralvirio.sqlgrinder.schema.DatabaseSchema;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSPoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.DatabaseMetaData;

public class SchemaBrowserThread extends AbstractThread implements Commander
{
	DatabaseMetaData _meta;
	String _user;
	String _protocol;
	String _url;
	DatabaseSchema _schema = null;
	String _filename = null;
	boolean _filterEnabled = false;
	
	/**
	 * These values name the job and are also sent as data2 of the finish event.
	 */
	public static final int	LOAD_SCHEMA		 = 0;
	public static final int LOAD_ENTIRE_SCHEMA = 1;
	public static final int EXPORT_SCHEMA = 2;
	public static final int IMPORT_SCHEMA = 3;
	
	private int _threadType = -1;
	
	//	New schema constructor
	public SchemaBrowserThread(
		DatabaseMetaData metaData, String username, String protocol, String databaseURL, boolean filterEnabled, AbstractWindowController wc)
	{
		super(wc);
		THREAD_ID = AbstractWindowController.BROWSER_THREAD;
		_meta = metaData;
		_user = username;
		_protocol = protocol;
		_url = databaseURL;
		_threadType = LOAD_SCHEMA;
		_filterEnabled = filterEnabled;
	}
	
	//	Load entire schema into memory
	public SchemaBrowserThread(DatabaseMetaData metaData, DatabaseSchema schema, AbstractWindowController wc)
	{
		super(wc);
		THREAD_ID = AbstractWindowController.BROWSER_THREAD;
		_meta = metaData;
		_schema = schema;
		_threadType = LOAD_ENTIRE_SCHEMA;
	}

	//	Save the entire schema to disk
	public SchemaBrowserThread(DatabaseMetaData metaData, DatabaseSchema schema, String filename, AbstractWindowController wc)
	{
		super(wc);
		THREAD_ID = AbstractWindowController.BROWSER_THREAD;
		_meta = metaData;
		_schema = schema;
		_filename = filename;
		_threadType = EXPORT_SCHEMA;
	}

	//	Import a schema from a binary file
	public SchemaBrowserThread(String filename, AbstractWindowController wc)
	{
		super(wc);
		THREAD_ID = AbstractWindowController.BROWSER_THREAD;
		_filename = filename;
		_threadType = IMPORT_SCHEMA;
	}

	
	//	Implementation of Runnable
	public void run()
	{
		int pool = NSAutoreleasePool.push();
		BrowserWindowController wc = (BrowserWindowController)getThreadOwner();
		NSEvent evt = null;
		
		try
		{
			switch (_threadType)
			{
				case LOAD_SCHEMA:
					// The schema is given a cache folder under the user's home directory.
					wc.setDatabaseSchema(new DatabaseSchema(_meta, _protocol, _url, _filterEnabled, System.getProperty("user.home") + "/Library/Application Support/SQLGrinder"), null);
				break;
				case LOAD_ENTIRE_SCHEMA:
					_schema.setCommander(this);
					_schema.loadEntireSchema(_meta);
					wc.schemaLoadFinished(null);
					// The commander is removed after a full load so the schema no longer refers to
					// this thread.
					_schema.setCommander(null);
				break;
				case EXPORT_SCHEMA:
					_schema.setCommander(this);
					_schema.loadEntireSchema(_meta);
					// The entire schema is loaded before writing so the serialized object graph
					// holds all of it.
					exportBinaryData();
					wc.schemaLoadFinished(null);
					_schema.setCommander(null);
				break;
				case IMPORT_SCHEMA:
					importSchema();
					// A finished import is reported as LOAD_SCHEMA, so the window handles an
					// imported schema like a newly built one.
					evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0.0, wc.window().windowNumber(), null, (short) -1, THREAD_ID, LOAD_SCHEMA);
				break;	
			}		
		}
		catch(Exception ex)
		{
			// A failure goes to the same callback a success of that job would use, with a null
			// schema for the schema-setting jobs.
			switch (_threadType)
			{
				case LOAD_SCHEMA:
				case IMPORT_SCHEMA:
					wc.setDatabaseSchema(null, ex);
				break;
				case LOAD_ENTIRE_SCHEMA:
				case EXPORT_SCHEMA:
					wc.schemaLoadFinished(ex);
				break;	
			}		
		}
		finally
		{
			// evt is set beforehand only by a successful import; a failed import is mapped to
			// LOAD_SCHEMA here as well.
			if (evt == null)
				evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0.0, wc.window().windowNumber(), null, (short) -1, THREAD_ID, _threadType == IMPORT_SCHEMA ? LOAD_SCHEMA : _threadType);
			NSApplication.sharedApplication().postEvent(evt, true);
			// References are dropped so the metadata and schema are not held through this thread
			// object after it finishes.
			_meta = null;
			_user = null;
			_protocol = null;
			_url = null;
			_schema = null;
			_filename = null;
			NSAutoreleasePool.pop(pool);
		}
	}
	
	//	Export schema to binary file
	private void exportBinaryData() throws Exception
	{
		// fos is closed in finally even if building the ObjectOutputStream or writing throws;
		// out.close already closes it, and a second close has no effect.
		FileOutputStream fos = new FileOutputStream(_filename);
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(_schema);
			out.close();
		}
		finally
		{
			fos.close();
		}
	}

	//	Import schema from binary file
	private void importSchema() throws Exception
	{			
		BrowserWindowController wc = (BrowserWindowController)getThreadOwner();
		FileInputStream fis = new FileInputStream(_filename);
		try
		{
			ObjectInputStream in = new ObjectInputStream(fis);
			// A file holding some other object type makes the cast throw, which run reports
			// through setDatabaseSchema(null, ex).
			wc.setDatabaseSchema((DatabaseSchema)in.readObject(), null);
			in.close();
		}
		finally
		{
			fis.close();
		}
	}
	
	public void setStatusTextMessage(String message)
	{
		// The text is stored on the owner first, and the SET_MESSAGE_TEXT event then prompts the
		// main thread to display it.
		getThreadOwner().setMessageTextEventText(message);
		NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0.0, getThreadOwner().window().windowNumber(), null, (short) -1, AbstractWindowController.SET_MESSAGE_TEXT, -1);
		NSApplication.sharedApplication().postEvent(evt, true);
	}
	
	public void cancel()
	{
		super.cancel();
		// _schema is null for LOAD_SCHEMA and IMPORT_SCHEMA jobs and once run has finished, so
		// only a running full load or export is flagged.
		if (_schema != null)
			_schema.setAbortProcess(true);
	    // The message is posted for every job type.
	    setStatusTextMessage("Schema export aborted");
	}
}
