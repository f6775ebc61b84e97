package com.ralvirio.sqlgrinder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Used for data export.
 */
public class DataExportContainer implements Serializable {
	
	/** For serialization */
	static final long serialVersionUID = 1939692242678176999L;
	
	Object[] _tableColumnHeaders;
	/**
	 * This field is transient, so a deserialized container starts adding rows at index 0 again.
	 */
	transient int _currentRowIndex = 0;
	Object[] _tableRows;

	public DataExportContainer()
	{
		_tableColumnHeaders = new Object[10];
		_tableRows = new Object[50];
	}

	public DataExportContainer(int tableColumnCount)
	{
		_tableColumnHeaders = new Object[tableColumnCount];
		_tableRows = new Object[50];
	}
	
	public DataExportContainer(int tableColumnCount, int tableRowsCount)
	{
		_tableColumnHeaders = new Object[tableColumnCount];
		_tableRows = new Object[tableRowsCount];
	}
	
	/**
	 * Adds a column header. If the index is beyond the current capacity, the header array is grown by 10.
	 * 
	 * @param colHeaderIndex		The index to set the column header value (0..n)
	 */
	public void addTableColumnHeader(int colHeaderIndex, Object colHeaderValue)
	{
		try
		{
			// The array grows only once, by 10. An index at or beyond the old length plus 10
			// throws from the catch block.
			_tableColumnHeaders[colHeaderIndex] = colHeaderValue;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Object[] newArr = new Object[_tableColumnHeaders.length + 10]; 
			
			for(int i =0; i < _tableColumnHeaders.length; i++)
			{
				newArr[i] = _tableColumnHeaders[i];
			}
			newArr[colHeaderIndex] = colHeaderValue;
			
			// Pick off the latest array
			_tableColumnHeaders = newArr;
		}
	}
	
	/**
	 * Adds column headers. This method is used when the column headers are already in an Object array.
	 * 
	 * @param headers				An array of String objects
	 */
	public void setTableColumnHeaders(Object[] headers)
	{
		_tableColumnHeaders = headers; 
	}
	
	/**
	 * Adds a row to the end of the table. If the initial table row size is exceeded due to a large number of rows being added,
	 * it is increased by 50 each time.
	 * 
	 * @param row
	 */
	public void addTableRow(Object[] row)
	{
		try
		{
			// Rows are added one at a time, so a single growth step of 50 always leaves room for
			// the new row.
			_tableRows[_currentRowIndex] = row;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Object[] newArr = new Object[_tableRows.length + 50]; 
			
			for(int i =0; i < _tableRows.length; i++)
			{
				newArr[i] = _tableRows[i];
			}
			newArr[_currentRowIndex] = row;
			
			// Pick off the latest array
			_tableRows = newArr;
		}
		
		_currentRowIndex++;
	}
	
	/**
	 * Returns the column headers as an ArrayList for use with table views.
	 * 
	 * @return		An ArrayList containing the data's table header names as objects
	 */
	public ArrayList getTableColumnHeaders()
	{
		// The list has one entry per array slot, including any headers that were never set (null).
		ArrayList list = new ArrayList(_tableColumnHeaders.length);
		for(int i = 0; i < _tableColumnHeaders.length; i++)
		{
			list.add(_tableColumnHeaders[i]);
		}
		return list;
	}
	
	/**
	 * Returns the rows of data.
	 *  
	 * @return		An array containing the rows of data. Each row is its own array.
	 */
	public Object[] getRows()
	{
		// This is the backing array: its length is the capacity, not the number of rows added, and
		// unused slots are null.
		return _tableRows;
	}
	
	/**
	 * Returns a text representation
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		// header
		buff.append("headers: ");
		int x = 0;
		for (x = 0; x < (_tableColumnHeaders.length - 1); x++)
		{
			buff.append(_tableColumnHeaders[x]);
			buff.append(", ");
		}
		
		// The last header is appended after the loop, so it has no trailing separator.
		buff.append(_tableColumnHeaders[x]);
		buff.append("\n\n");
			
		int columnSize = _tableColumnHeaders.length;
		Object[] row = null;
		// rows per column
		for(int i = 0; i < _tableRows.length; i++)
		{
			row = (Object[])_tableRows[i];
			// unused row slots are skipped
			if (row == null)
			{
				continue;
			}
			
			// Columns
			int z;
			// Each row is cut to the shorter of its own length and the header count.
			for(z = 0; z < (Math.min(columnSize, row.length) - 1); z++)
			{
				buff.append(row[z]);
				buff.append(", ");
			}
			buff.append(row[z]);
			buff.append("\n");	
		}
		return buff.toString();
	}
}
