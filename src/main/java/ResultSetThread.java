/*
 * Runs one query on a background thread for a BrowserWindowController. It times executeQuery,
 * counts rows by moving to the last row, and passes the statement, result set and an "Elapsed
 * Summary" to resultSetThreadFinished; on failure it passes nulls and the exception instead. In
 * both cases it then posts an application-defined event carrying THREAD_ID to the window. cancel,
 * called from another thread, cancels and closes the statement while the query runs.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetThread extends AbstractThread
{
	Statement _statement = null;
	ResultSet rset = null;
	String _query = null;
	/**
	 * Volatile because cancel reads these flags from another thread.
	 */
	volatile boolean _queryExecuting = false;
	volatile boolean _cancelingQuery = false;

	public ResultSetThread(String query, Statement statement, AbstractWindowController owner)
	{
		super(owner);
		THREAD_ID = AbstractWindowController.RESULT_SET_THREAD;
		setStatement(statement);
		_query = query;
	}

	public void run()
	{
		// The pool covers Cocoa objects created on this thread and is popped in finally.
		int pool = NSAutoreleasePool.push();

		BrowserWindowController winCont = (BrowserWindowController) getThreadOwner();
		try
		{
			long startTime = System.currentTimeMillis();

			// True only while executeQuery runs, which is the only time cancel touches the
			// statement.
			_queryExecuting = true;
			setResultSet(_statement.executeQuery(_query));
			_queryExecuting = false;

			int rowCount = 0;

			if (getResultSet() != null)
			{
				if (getResultSet().last())
				{
					rowCount = getResultSet().getRow();
				}
			}

			long elapsedTime = System.currentTimeMillis() - startTime;
			String elapsed = "Elapsed Time: " + formatElapsedTime(elapsedTime) + " Row Count: " + rowCount;

			NSMutableDictionary userData = new NSMutableDictionary();
			userData.setObjectForKey(elapsed, "Elapsed Summary");

			winCont.resultSetThreadFinished(getStatement(), getResultSet(), userData, null);
		}
		catch (Exception e)
		{
			winCont.resultSetThreadFinished(null, null, null, e);
			try
			{
				_statement.close();
			}
			catch (SQLException sqle1)
			{
				// Nothing to be done
			}
		}
		finally
		{
			// Posted after success and failure alike, so the application receives an event tagged
			// with this thread's id.
			NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, winCont.window().windowNumber(), null,
					(short) -1, THREAD_ID, -1);
			NSApplication.sharedApplication().postEvent(event, true);

			NSAutoreleasePool.pop(pool);
		}
	}

	public void cancel()
	{
		super.cancel();
		// _cancelingQuery is never cleared, so only the first cancel during execution cancels and
		// closes the statement and result set; any errors are kept through saveNonFatalException.
		if (_queryExecuting && !_cancelingQuery)
		{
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
				if (_statement != null)
				{
					_statement.close();
				}
			}
			catch (SQLException e)
			{
				saveNonFatalException(e);
			}
			try
			{
				if (rset != null)
				{
					rset.close();
				}
				rset = null;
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
		_statement = statement;
	}

	ResultSet getResultSet()
	{
		return rset;
	}

	void setResultSet(ResultSet rset)
	{
		this.rset = rset;
	}
}
