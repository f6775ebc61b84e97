/*
 * Serves one query result to an NSTableView as its data source. setTableStorage takes the result
 * set and its statement, closing any previous statement first, and counts rows by jumping to the
 * last row. Each cell request moves the cursor with absolute(row + 1) and converts the JDBC value
 * for display. Edits are written back with updateObject and updateRow, then an
 * "EditableTableWasModified" notification is posted. SQL errors are logged and, when an owner
 * window is set, shown as its message text.
 */
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotificationCenter;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Central storage and callback mechanism for result sets that are to be displayed in a table
 * view.
 */
public class ResultSetTableStorage implements Cloneable
{
	private ResultSet _resultSet = null;
	private Statement _statement = null;

	private NSMutableDictionary _savedStorage = null;

	private NSMutableArray _columnIdentifiers = null;

	/**
	 * When true, SQL NULL cells show the text "<null>"; otherwise the cell receives the null read
	 * from the result set.
	 */
	private boolean _displayStringForNulls = false;

	/**
	 * Upper limit on the characters read from a Clob, or bytes from a Blob, for one cell; defaults
	 * to 100.
	 */
	private int _clobSize = 100;
	private int rowCount = 0;

	private AbstractWindowController _owner;

	public void setTableStorage(ResultSet resultSet, Statement statement, NSMutableArray columnIdentifiers)
	{
		try
		{
			// remove old storage
			clear();

			_resultSet = resultSet;
			_statement = statement;
			_columnIdentifiers = columnIdentifiers;
			rowCount = 0;

			if (_resultSet != null)
			{
				// last() needs a scrollable result set and returns false on an empty one, leaving
				// rowCount at 0; otherwise getRow on the final row is the count, so 42 rows give
				// 42.
				if (_resultSet.last())
				{
					rowCount = _resultSet.getRow();
				}
			}
		}
		catch (SQLException sqle)
		{
			StackTraceWindowController.getInstance().logException(sqle);
			if (_owner != null)
			{
				_owner.setMessageText(sqle.getMessage(), true);
			}
		}
	}

	public void setDisplayStringForNulls(boolean flag)
	{
		_displayStringForNulls = flag;
	}

	public void setClobSize(int size)
	{
		_clobSize = size;
	}

	/**
	 * Switching to saved storage drops the result set and closes the statement; under JDBC,
	 * closing a statement also closes its result set.
	 */
	public void setSavedStorage(NSMutableDictionary storage)
	{
		_savedStorage = storage;

		if (_resultSet != null)
		{
			_resultSet = null;
		}
		if (_statement != null)
		{
			try
			{
				_statement.close();
			}
			catch (SQLException e)
			{
				StackTraceWindowController.getInstance().logException(e);
			}
			_statement = null;
		}
	}

	public ResultSet getResultSet()
	{
		return _resultSet;
	}

	public Statement getStatement()
	{
		return _statement;
	}

	public NSMutableArray getColumnIdentifiers()
	{
		return _columnIdentifiers;
	}

	public void clear()
	{
		if (_statement != null)
		{
			try
			{
				if (_statement != null)
				{
					_statement.close();
				}
			}
			catch (SQLException e)
			{
				StackTraceWindowController.getInstance().logException(e);
			}
		}
		_resultSet = null;
		_statement = null;
		_columnIdentifiers = null;
		rowCount = 0;
	}

	public int numberOfRowsInTableView(NSTableView aTableView)
	{
		return rowCount;
	}

	/**
	 * Returns 0 when no identifiers are set, which maps to JDBC column 1; the set-value path
	 * treats a result of -1 as an unknown column.
	 */
	public int getColumnIndex(Object columnIdentifier)
	{
		int columnIndex = 0;
		if (_columnIdentifiers != null)
		{
			columnIndex = _columnIdentifiers.indexOfObject(columnIdentifier);
		}
		return columnIndex;
	}

	public Object tableViewObjectValueForLocation(NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex)
	{
		// With no result set, the cell receives this plain placeholder object.
		Object dataObject = new Object();
		if (_resultSet != null)
		{
			try
			{
				// Set the current row
				_resultSet.absolute(rowIndex + 1);

				// Determine the data object value.
				int colIndex = getColumnIndex(aTableColumn.identifier()) + 1;

				// Table rows and column indexes start at 0, but JDBC counts from 1: row 3 of
				// column index 2 reads absolute(4) and getObject(3).
				dataObject = _resultSet.getObject(colIndex);

				if (!_resultSet.wasNull())
				{
					// If the value's class has no package, ask the result set for its string form instead
					if (dataObject != null && dataObject.getClass().getPackage() == null)
					{
						dataObject = _resultSet.getString(colIndex);
					}

					if (dataObject instanceof ByteArrayInputStream)
					{
						dataObject = "";
					}
					else if (dataObject instanceof Clob)
					{
						// Shows only the first _clobSize characters, so a longer Clob is cut to
						// its first 100 by default; JDBC positions start at 1.
						dataObject = ((Clob) dataObject).getSubString(1, _clobSize);
					}
					else if (dataObject instanceof Blob)
					{
						byte[] bytes = ((Blob) dataObject).getBytes(1, _clobSize);
						if (bytes != null)
						{
							// Blob bytes are decoded with the platform's default charset.
							dataObject = new String(bytes);
						}
						else
						{
							dataObject = "";
						}
					}
				}
				// Display <null> in the cell
				else if (_displayStringForNulls)
				{
					dataObject = "<null>";
				}
			}
			catch (SQLException sqle)
			{
				StackTraceWindowController.getInstance().logException(sqle);
				if (_owner != null)
				{
					_owner.setMessageText(sqle.getMessage(), true);
				}
			}

		}
		return dataObject;
	}

	// Used only for editable tables. This allow changes to be made directly to the underlying result set returned from
	// the database.
	public void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex)
	{
		int colIndex = getColumnIndex(aTableColumn.identifier());

		// first see that the column exists in the table metadata
		if (colIndex == -1)
		{
			return;
		}
		Object dataObject = null;
		try
		{
			// Set the current row
			_resultSet.absolute(rowIndex + 1);

			dataObject = _resultSet.getObject(getColumnIndex(aTableColumn.identifier()) + 1);
			if (dataObject == null)
			{
				dataObject = "";
			}

			// A null current value is compared as an empty string, so writing "" over NULL sends
			// no update; equal values also skip the write and the notification.
			if (!dataObject.equals(anObject))
			{
				_resultSet.updateObject(colIndex + 1, anObject);
				_resultSet.updateRow();
				// Moves back to the same row after updateRow, so the next read starts from it.
				_resultSet.absolute(rowIndex + 1);
				NSNotificationCenter.defaultCenter().postNotification("EditableTableWasModified", this);
			}
		}
		catch (SQLException sqle)
		{
			// When the driver reports a ClassCastException in its message, the write gets a second
			// attempt with a typed update.
			if (sqle.getMessage().startsWith("java.lang.ClassCastException"))
			{
				handleClassCastException(colIndex + 1, anObject);
			}
			else
			{
				if (_owner != null)
				{
					_owner.setMessageText(sqle.getMessage(), true);
				}
				StackTraceWindowController.getInstance().logException(sqle);
			}
		}
	}

	private void handleClassCastException(int colIndex, Object dataObject)
	{
		try
		{
			// colIndex is already 1-based here. FLOAT, INTEGER and DOUBLE columns cast the value
			// to the matching wrapper; a value of another type throws, and the catch reports it.
			switch (_resultSet.getMetaData().getColumnType(colIndex))
			{
			case Types.FLOAT:
				_resultSet.updateFloat(colIndex, ((Float) dataObject).floatValue());
				break;
			case Types.INTEGER:
				_resultSet.updateInt(colIndex, ((Integer) dataObject).intValue());
				break;
			case Types.DOUBLE:
				_resultSet.updateDouble(colIndex, ((Double) dataObject).doubleValue());
				break;
			default:
				break;
			}
			_resultSet.updateRow();
			NSNotificationCenter.defaultCenter().postNotification("EditableTableWasModified", this);
		}
		catch (Exception e)
		{
			if (_owner != null)
			{
				_owner.setMessageText(e.getMessage(), true);
			}
			StackTraceWindowController.getInstance().logException(e);
		}
	}

	public void setOwner(AbstractWindowController owner)
	{
		_owner = owner;
	}

}
