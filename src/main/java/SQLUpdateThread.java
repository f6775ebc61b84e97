/*
 * Runs one data-changing or schema-changing SQL statement on a background thread and reports the
 * outcome to the owning window controller. run picks execute or executeUpdate from the update kind
 * and times the call. It then builds a summary from the elapsed time and either the affected row
 * count or a success phrase, and hands it to updateThreadFinished; an exception is handed over
 * instead. Whatever happens, the statement is closed and an application-defined event carrying
 * THREAD_ID is posted so the main event loop learns the thread has ended. cancel can be called
 * from another thread while the query runs.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.sql.SQLException;
import java.sql.Statement;

public class SQLUpdateThread extends AbstractThread
{
	Statement _statement = null;
	String _query = null;
	/**
	 * True only while execute or executeUpdate is in progress; cancel reads it from another
	 * thread, which is why it is volatile.
	 */
	volatile boolean _queryExecuting = false;
	/**
	 * Set when cancel issues Statement.cancel, so a second cancel call does not cancel and close
	 * again.
	 */
	volatile boolean _cancelingQuery = false;
	int _type = -1;
	
	//	Constructor
	public SQLUpdateThread(String query, Statement statement, int updateType, AbstractWindowController wc)
	{
		super(wc);
		THREAD_ID = AbstractWindowController.SQL_UPDATE_THREAD;
		setStatement(statement);
		_query = query;
		_type = updateType;
	}
	
	//	Implementation of Runnable
	public void run()
	{
		int pool = NSAutoreleasePool.push();
		AbstractWindowController wc = getThreadOwner();
		int rowCount = 0;
		try
		{
			NSMutableDictionary dict = new NSMutableDictionary();
			
			long startTime = System.currentTimeMillis();
			_queryExecuting = true;
			switch (_type)
			{
				case SQLEditorWindowController.INSERT:
				case SQLEditorWindowController.UPDATE:
				case SQLEditorWindowController.DELETE:
					// executeUpdate returns the affected row count used in the summary; for the
					// schema kinds rowCount stays 0, and a kind matching no case runs nothing.
					rowCount = _statement.executeUpdate(_query);
					break;
				case SQLEditorWindowController.CREATE:
				case SQLEditorWindowController.DROP:
				case SQLEditorWindowController.ALTER:
				case SQLEditorWindowController.TRUNCATE:
					_statement.execute(_query);
					break;
			}
			_queryExecuting = false;
			
			// When the inherited _cancel flag is set, the success summary is replaced by a fixed
			// cancel message.
			if (!_cancel)
			{
				// The same dictionary object receives the summary key below, after this call.
				wc.updateThreadFinished(dict, null);
				long elapsedTime = System.currentTimeMillis() - startTime;
				String elapsedSummary = "Elapsed Time: " + formatElapsedTime(elapsedTime) + " ";
				switch (this._type)
				{
					case SQLEditorWindowController.INSERT:
						// For example, rowCount 1 gives "... 1 row inserted" and rowCount 3 gives
						// "... 3 rows inserted".
						elapsedSummary += rowCount + ((rowCount == 1) ? " row " : " rows ") + "inserted";
						break;
					case SQLEditorWindowController.UPDATE:
						elapsedSummary +=  rowCount + ((rowCount == 1) ? " row " : " rows ") + "updated";
						break;
					case SQLEditorWindowController.DELETE:
						elapsedSummary += rowCount + ((rowCount == 1) ? " row " : " rows ") + "deleted";
						break;
					case SQLEditorWindowController.CREATE:
						elapsedSummary += "Create was successful.";
						break;
					case SQLEditorWindowController.DROP:
						elapsedSummary += "Drop was successful.";
						break;
					case SQLEditorWindowController.ALTER:
						elapsedSummary += "Alter was successful.";
						break;
					case SQLEditorWindowController.TRUNCATE:
						elapsedSummary += "Truncate was successful.";
						break;
				}	
				dict.setObjectForKey(elapsedSummary, "Elapsed Summary");					
			}
			else
			{
				String alertMessage = "Operation canceled.";
				dict.setObjectForKey(alertMessage, "Elapsed Summary");	
				wc.updateThreadFinished(dict, null);
			}
		}
		catch(Exception ex)
		{
			wc.updateThreadFinished(null, ex);
			// The finally block still runs after this return, so the statement is closed and the
			// end event posted on failure too.
			return;
		}
		finally
		{
			try
			{
				if (_statement != null)
					_statement.close();
			}
			catch (SQLException e)
			{
				saveNonFatalException(e);
			}
			// data1 carries THREAD_ID so the receiver can tell which kind of thread finished;
			// passing true to postEvent puts the event at the front of the queue.
			NSEvent evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0.0, wc.window().windowNumber(), null, (short) -1, THREAD_ID, -1);
			NSApplication.sharedApplication().postEvent(evt, true);
			NSAutoreleasePool.pop(pool);
		}
	}
	
	//	Cancel this thread
	public void cancel()
	{
		super.cancel();
		
		// Without a query in flight, cancel only records the cancel in the superclass.
		if (_queryExecuting && !_cancelingQuery)
		{
			//	Cancel running query (if any)
			try
			{
				if (_statement != null)
				{
					_cancelingQuery = true;
					_statement.cancel();	
				}
			}
			catch (SQLException e)
			{
				saveNonFatalException(e);
			}	
			try
			{
				// run's finally also closes this statement; under JDBC, closing an already closed
				// Statement has no effect.
				if (_statement != null)
					_statement.close();
			}
			catch (SQLException e)
			{
				saveNonFatalException(e);
			}				
		}
	}

	Statement getStatement()
	{
		return _statement;
	}
	
	public void setStatement(Statement statement)
	{
		this._statement = statement;
	}

}
