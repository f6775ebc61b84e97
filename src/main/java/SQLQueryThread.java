import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs one query off the main thread and hands the owner the column names plus one list of values
 * per column. An application-defined event carrying this thread's id is posted whenever run ends.
 */
public class SQLQueryThread extends AbstractThread
{
	Statement _statement = null;
	ResultSet rset = null;
	String _query = null;
	volatile boolean _queryExecuting = false;
	volatile boolean _cancelingQuery = false;
	/**
	 * These are static, so the most recently constructed thread sets the limit and the null
	 * display for all threads, including calls to the static getObjectFromResultSet.
	 */
	static int _clobSize = 100;
	static boolean _displayStringForNulls = false;
	boolean _simpleJDBC = false;

	static final int CLOB = 0;
	static final int BLOB = 1;
	static final int BYTEARRAY = 3;

	public SQLQueryThread(String query, Statement statement, int clobSize, boolean displayStringForNulls, boolean simpleJDBC, AbstractWindowController owner)
	{
		super(owner);
		THREAD_ID = AbstractWindowController.SQL_QUERY_THREAD;
		setStatement(statement);
		_query = query;
		if (clobSize > 0)
			_clobSize = clobSize * 1024;
		_displayStringForNulls = displayStringForNulls;
		_simpleJDBC = simpleJDBC;
	}

	/**
	 * Execute the query on the received Statement and hand the column names and
	 * the rows (one ArrayList of values per column) to the thread owner.
	 */
	public void run()
	{
		int pool = NSAutoreleasePool.push();
		AbstractWindowController owner = getThreadOwner();
		try
		{
			NSMutableDictionary elapsedDictionary = new NSMutableDictionary();
			ArrayList rows;
			long start = System.currentTimeMillis();

			// True only while executeQuery blocks, so cancel() interrupts the statement only
			// during that window.
			_queryExecuting = true;
			setResultSet(_statement.executeQuery(_query));
			_queryExecuting = false;
			if (getResultSet() == null && _cancel)
			{
				// the operation has been cancelled. don't do anything here.
			}
			else
			{
				ResultSetMetaData rsmd = rset.getMetaData();
				// how many columns are in our query? not all drivers answer
				// this without errors, so a failure counts as no columns.
				int columnCount = 0;
				try
				{
					columnCount = rsmd.getColumnCount();
				}
				catch (SQLException e)
				{
					columnCount = 0;
				}

				// create an array for holding the column names for display. since
				// two columns can be aliased to the same name, we
				// search for that and alter them if there are duplicates.
				NSMutableArray columnNames = new NSMutableArray();
				String name = "";
				String columnName;
				int sequence = 0;

				for (int x = 1; x <= columnCount; x++)
				{
					columnName = rsmd.getColumnName(x);

					// quotes in column names are replaced by spaces
					columnName = columnName.replace('"', ' ');

					name = columnName;

					// Duplicate names get a "%%%" suffix and a counter. Three columns named ID
					// become "ID", "ID%%%1" and "ID%%%2".
					while (columnNames.containsObject(name))
					{
						sequence++;
						name = columnName + "%%%" + sequence;
					}

					// Reset per column so each duplicate set numbers from 1.
					sequence = 0;

					columnNames.addObject(name);
				}

				// Forward-only result sets cannot use last() or beforeFirst(), so they take the
				// single-pass reader. Only that reader applies the row limit.
				if (_simpleJDBC || _statement.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY)
				{
					rows = simpleResultSetToArrays(rset, columnCount, getThreadOwner());
				}
				else
				{
					rows = resultSetToArrays(rset, columnCount, getThreadOwner());
				}

				// how many rows?
				int rowCount = 0;
				// Rows are stored by column, so the row count is the length of the first column
				// list.
				if (rows.size() > 0)
					rowCount = ((ArrayList) rows.get(0)).size();

				// finished fetching the data, before we layout stuff for the view, let's notify of our finished
				// data fetching.
				owner.queryThreadFinished(columnNames, rows, elapsedDictionary, null);

				// figure the elapsed time for the operation
				long end = System.currentTimeMillis();
				long elapsed = (end - start);
				String elapsedSummary = "";
				if (!_cancel)
				{
					elapsedSummary = "Elapsed Time: " + formatElapsedTime(elapsed) + " Row Count: " + rowCount;

					// add some info for our restricted time only executions
					if (!RegistrationWindowController.getInstance().testSerialNumber())
					{
						if ((RegistrationWindowController.getInstance().longTimeHasElapsed() == true))
						{
							elapsedSummary += "* Limited, please register.";
						}
					}
				}
				else
				{
					elapsedSummary = "Operation canceled.";
				}
				// The owner already holds this same dictionary, so the summary appears in it after
				// queryThreadFinished returns.
				elapsedDictionary.setObjectForKey(elapsedSummary, "Elapsed Summary");
			}
		}
		catch (Exception e)
		{
			owner.queryThreadFinished(null, null, null, e);
		}
		catch (java.lang.OutOfMemoryError e)
		{
			// Caught separately because OutOfMemoryError is an Error, not an Exception.
			fireEvent(SGApplication.OUT_OF_MEMORY_ERROR, -1, 0);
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
			// Posted in finally so the owner's window gets the end event after success, failure or
			// cancel.
			NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, owner.window().windowNumber(), null,
			        (short) -1, THREAD_ID, -1);
			NSApplication.sharedApplication().postEvent(event, true);

			// see call of push() at the beginning of the run()
			NSAutoreleasePool.pop(pool);
		}
	}

	/**
	 * Cancel the calling statement. This stops any query that is currently
	 * running. This calls the super() cancel() method to set the _cancel flag,
	 * then cancels and closes the statement while the query is executing.
	 */
	public void cancel()
	{
		// let super set the _cancel flag to prevent further processing
		super.cancel();

		// _cancelingQuery makes Statement.cancel run at most once per thread.
		if (_queryExecuting && !_cancelingQuery)
		{
			// cancels the query if it is supported. this throws exceptions if
			// the cancel is unsupported and we report it as a non-fatal
			// exception in the log. Also, the statement may not have been set
			// yet if you cancel the query quickly after requesting it.
			try
			{
				if (_statement != null)
				{
					_cancelingQuery = true;
					_statement.cancel();
				}
			}
			catch (SQLException sqlex)
			{
				saveNonFatalException(sqlex);
			}

			// closes the statement if the statement isn't null.
			try
			{
				if (_statement != null)
					_statement.close();
			}
			catch (SQLException sqlex)
			{
				saveNonFatalException(sqlex);
			}
		}
	}

	/**
	 * This method iterates through the passed ResultSet and creates one ArrayList for each column in the result set.
	 * We return an ArrayList containing these ArrayLists of column values.
	 */
	public ArrayList resultSetToArrays(ResultSet rset, int columnCount, AbstractWindowController owner) throws Exception
	{
		ArrayList results = new ArrayList();
		if (columnCount <= 0)
			return results;

		try
		{
			int returnedRows = 0;
			if (rset.last())
				returnedRows = rset.getRow();

			// progress is reported to the event listeners in 1 percent steps
			double increment = (returnedRows / 100);
			double percent = (returnedRows / 100);
			int current = 1;

			// one list per column, each sized for the number of returned rows
			for (int x = columnCount; x > 0; x--)
				results.add(new ArrayList(returnedRows));

			// send an event that sets the symbol so the user knows what
			// we are beginning to process.
			fireEvent(AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR, -1, returnedRows);

			if (rset != null)
			{
				rset.beforeFirst();
				while (rset.next() && !_cancel)
				{
					// let the listeners know we have encountered another percent of the rows
					if (current >= increment && increment >= 1)
					{
						current = 1;
						fireEvent(AbstractWindowController.INCREMENT_PROGRESS_INDICATOR, -1, percent);
					}
					else
						current++;

					for (int x = 1; x <= columnCount; x++)
					{
						((ArrayList) results.get(x - 1)).add(getObjectFromResultSet(rset, x));
					}
				}
			}
		}
		catch (java.lang.OutOfMemoryError e)
		{
			fireEvent(SGApplication.OUT_OF_MEMORY_ERROR, -1, 0);
		}
		finally
		{
			fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);
		}
		return results;
	}

	/**
	 * This method iterates through the passed ResultSet and creates one ArrayList for each column in the result set.
	 * We return an ArrayList containing these ArrayLists of column values. This method also respects
	 * the row limit of expired unregistered copies.
	 */
	public ArrayList simpleResultSetToArrays(ResultSet rset, int columnCount, AbstractWindowController owner) throws Exception
	{
		// -1 means no row limit.
		int maxRows = -1;
		int rowsFound = 0;
		ArrayList results = new ArrayList();
		if (columnCount <= 0)
			return results;

		if (!RegistrationWindowController.getInstance().testSerialNumber())
		{
			if ((RegistrationWindowController.getInstance().longTimeHasElapsed() == true))
			{
				maxRows = RegistrationWindowController.getInstance().expiredRowLimit();
			}
		}

		// this is a forward-only result set. let's not do anything fancy.
		try
		{
			for (int x = columnCount; x > 0; x--)
				results.add(new ArrayList());

			if (rset != null)
			{
				while (rset.next() && !_cancel)
				{
					// stop once the row limit is passed
					if (maxRows > 0)
					{
						// With a limit of 500, reading row 501 ends the loop, so 500 rows are
						// kept.
						if (++rowsFound > maxRows)
						{
							break;
						}
					}

					for (int x = 1; x <= columnCount; x++)
					{
						((ArrayList) results.get(x - 1)).add(getObjectFromResultSet(rset, x));
					}
				} // end while loop
			}
		}
		catch (java.lang.OutOfMemoryError e)
		{
			fireEvent(SGApplication.OUT_OF_MEMORY_ERROR, -1, 0);
		}
		finally
		{
			fireEvent(AbstractWindowController.RESET_PROGRESS_INDICATOR, -1, 0);
		}
		return results;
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

	void setResultSet(ResultSet resultSet)
	{
		rset = resultSet;
	}

	/**
	 * Turns a column value into something displayable. If getObject throws, getString is used
	 * instead; wasNull reflects whichever read came last.
	 */
	public final static Object getObjectFromResultSet(ResultSet rset, int index) throws Exception
	{
		Object value = null;
		try
		{
			value = rset.getObject(index);
		}
		catch (Exception e)
		{
			value = rset.getString(index);
		}

		if (!rset.wasNull())
		{
			// objects of classes without a package are read again as strings
			if (value != null && value.getClass().getPackage() == null)
			{
				value = rset.getString(index);
			}
			if (value instanceof java.io.ByteArrayInputStream)
			{
				// Stream values are shown as empty text.
				value = "";
			}
			else if (value instanceof Clob)
			{
				// at the expense of speed, we are better off just returning StringData.
				value = ((Clob) value).getSubString(1, _clobSize);
			}
			else if (value instanceof Blob)
			{
				byte[] bytes = ((Blob) value).getBytes(1, _clobSize);
				String text;
				if (bytes != null)
				{
					// The bytes are decoded with the platform default charset.
					text = new String(bytes);
				}
				else
				{
					text = "";
				}
				value = text;
			}
			else if (value instanceof java.lang.Boolean)
			{
				value = value.toString();
			}
		}
		else
		{
			if (_displayStringForNulls)
			{
				value = "<null>";
			}
		}

		return value;
	}

	// reads the whole stream into a string
	String processByteArrayInputStream(ByteArrayInputStream value)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int cc = 0;
		byte[] buff = new byte[1024];
		while ((cc = value.read(buff, 0, buff.length)) > 0)
		{
			baos.write(buff, 0, cc);
		}
		return new String(baos.toByteArray());
	}
}
