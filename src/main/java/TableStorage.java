/*
 * Column-major table model behind an NSTableView. _dataStorage holds one ArrayList per column, in
 * the same order as _columnIdentifiers. All columns grow and shrink together, so the first
 * column's length is the row count. setStorageData must run before add, remove, drags or export,
 * since all of them read _columnCount and _dataStorage. It answers the table's data-source calls
 * and supports dragging. Rows are written to the pasteboard as both text and a serialized form,
 * and dropped entries are appended through add. After a drop it reloads the table and posts
 * TableProcessedDrop with this storage as the object. It can also export per-column arrays, with
 * date columns turned into strings.
 */
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotificationCenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TableStorage {
	public static final String TableProcessedDropNotification = "TableProcessedDrop";
	/**
	 * Name of the private pasteboard type that carries the serialized rows.
	 */
	public static String TABLE_ROWS_TYPE = "TableRowsType";

	/**
	 * ArrayList copy of the identifiers, used by getColumnIndex through indexOf. _tableColumnIDs
	 * keeps the array the caller passed in.
	 */
	ArrayList _columnIdentifiers = null;
	NSMutableArray _tableColumnIDs = null;
	int _columnCount = 0;
	ArrayList _dataStorage = null;
	/**
	 * The two pasteboard types declared on every drag, with plain text first.
	 */
	Object _arrObjects[] = {"NSStringPboardType",TABLE_ROWS_TYPE};
	private boolean _acceptsDrops = false;
	NSTableView table;

	public void initTableStorage(NSMutableArray columnIdentifiers) {
		_tableColumnIDs = columnIdentifiers;
		_columnIdentifiers = new ArrayList();
		// _columnCount is fixed here and is not updated when the identifier array changes later.
		_columnCount = columnIdentifiers.count();
		for(int i=0; i<_columnCount; i++) {
			_columnIdentifiers.add(columnIdentifiers.objectAtIndex(i));
		}
	}
	/**
	* Sets the new _dataStorage and assoc. columnIdentifiers
	* @param storage An ArrayList of column ArrayLists
	* @param columnIdentifiers An NSMutableArray of Strings/Identifiers
	*/
	public void setStorageData(ArrayList storage, NSMutableArray columnIdentifiers) {
		// storage must hold one ArrayList per identifier, in identifier order.
		initTableStorage(columnIdentifiers);
		_dataStorage = storage;
	}
	public ArrayList getStorageData() {
		return _dataStorage;
	}
	public void setAcceptsDrops(boolean value) {
		_acceptsDrops = value;
	}
	public boolean acceptsDrops() {
		return _acceptsDrops;
	}
	public NSMutableArray getColumnIdentifiers() {
		return _tableColumnIDs;
	}
	/**
	* @return the index in _dataStorage of the param, -1 if unknown, or 0 if no columns are set
	*/
	public int getColumnIndex(Object columnIdentifier) {
		int ret = 0;
		if(_columnIdentifiers != null) {
			ret = _columnIdentifiers.indexOf(columnIdentifier);
		}
		return ret;
	}
	/**
	 * @param rowData the row values, one per column
	 * @return false if the row size doesn't match the columns
	 */
	public boolean add(ArrayList rowData) {
		ArrayList columnValues = null;
		// Appends value i to column i, so every column grows by one. For example, with three
		// columns, row [1, "a", x] puts 1 at the end of column 0, "a" at the end of column 1 and x
		// at the end of column 2.
		if(rowData.size() != _columnIdentifiers.size()) {
			return false;
		}
		for(int i=0; i<_columnCount; i++) {
			columnValues = (ArrayList) _dataStorage.get(i);
			columnValues.add(rowData.get(i));
		}
		return true;
	}
	/**
	* Removes a row by the index of the row
	* @param rowIndex integer
	* @return boolean
	*/
	public boolean remove(int rowIndex) {
		if(_dataStorage == null) return false;
		// Removes the same index from every column to keep the rows aligned. An index outside the
		// row range throws from ArrayList.
		for(int i=0; i<_columnCount; i++) {
			((ArrayList) _dataStorage.get(i)).remove(rowIndex);
		}
		return true;
	}
	public int numberOfRowsInTableView(NSTableView view) {
		int ret = 0;
		// Returns 0 when there is no storage or no columns. Otherwise it returns the length of the
		// first column.
		if(_dataStorage != null && _dataStorage.size() > 0 && _dataStorage.get(0) != null)
			ret = ((ArrayList) _dataStorage.get(0)).size();
		return ret;
	}
	/**
	* Handles returning the correct value to the delegate for display
	*/
	public Object tableViewObjectValueForLocation(NSTableView tableView, NSTableColumn aTableColumn, int rowIndex) {
		Object obj = null;
		Object identifier = aTableColumn.identifier();
		int index = getColumnIndex(identifier);
		// An unknown column, or a row past the column's end, shows as an empty string.
		if(index == -1) return "";
		ArrayList columnValues = (ArrayList) _dataStorage.get(index);
		try {
			obj = columnValues.get(rowIndex);
		} catch (IndexOutOfBoundsException e) {
			obj = "";
		}
		return obj;
	}
	/**
	* Returns a copy of the _dataStorage
	*/
	public ArrayList getStorageCopy() throws Exception {
		// Deep copy made by serializing the storage and reading it back. Every cell value must be
		// Serializable, or the exception reaches the caller.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(100);
		ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
		objectStream.writeObject(_dataStorage);
		byte[] bytes = byteStream.toByteArray();
		objectStream.close();
		ByteArrayInputStream inByteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream inStream = new ObjectInputStream(inByteStream);
		ArrayList storageCopy = (ArrayList)inStream.readObject();		
		inStream.close(); 
		return storageCopy;
	}
	public NSMutableArray getColumnIdentifiersCopy() {
		NSMutableArray ret = null;
		try {
			// Returns null if cloning is refused.
			ret = (NSMutableArray)_tableColumnIDs.clone();
		} catch (CloneNotSupportedException e){}
		return ret;
	}
	public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, NSArray rows, NSPasteboard pboard) {
		int counter = 0;
		// An empty selection returns false, so no drag starts.
		if(rows.count() < 1) return false;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(100);
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(new Integer(rows.count()));
			StringBuffer rowTextBuf = new StringBuffer("");
			StringBuffer rowObjBuf = new StringBuffer("");
			// Types are declared before any data is set on the pasteboard.
			pboard.declareTypes(new NSArray(_arrObjects), null);
			for(Enumeration e = rows.objectEnumerator(); e.hasMoreElements();) {
				counter = 0;
				int selectedRow = ((Integer) e.nextElement()).intValue();
				// Appends the first _columnCount-1 values, each followed by a separator, then the
				// last value alone, so no separator trails. For example, rows 0 and 2 with values
				// (1,a) and (3,c) give the text "1, a\n3, c\n". The stream holds 2, then "1,a" and
				// "3,c".
				for(; counter < (_columnCount-1); counter++) {
					rowTextBuf.append(((ArrayList)_dataStorage.get(counter)).get(selectedRow));
					rowObjBuf.append(((ArrayList)_dataStorage.get(counter)).get(selectedRow));
					rowTextBuf.append(", ");
					rowObjBuf.append(",");
				}				
				rowTextBuf.append(((ArrayList)_dataStorage.get(counter)).get(selectedRow));
				rowObjBuf.append(((ArrayList)_dataStorage.get(counter)).get(selectedRow));
				objectStream.writeObject(rowObjBuf.toString());
				rowObjBuf.setLength(0);
				rowTextBuf.append("\n");
			}
			pboard.setStringForType(rowTextBuf.toString(), "NSStringPboardType");
			pboard.setDataForType(new NSData(byteStream.toByteArray()), TABLE_ROWS_TYPE);
			objectStream.close();
		} catch(Exception e) {
			
		}
		// Returns true even when building the pasteboard data fails partway.
		return true;
	}
	public int tableViewValidateDrop(NSTableView tableView, NSDraggingInfo info, int rowIndex, int operation) {
		// When drops are off it returns 0, which refuses the drag. Otherwise it retargets the drop
		// to rowIndex.
		if(_acceptsDrops) {
			tableView.setDropRowAndDropOperation(rowIndex, 1);
			return -1;
		}
		return 0;		
	}
	public boolean tableViewAcceptDrop(NSTableView tableView, NSDraggingInfo info, int rowIndex, int operation) {
		if(_acceptsDrops == false) return false;
		NSPasteboard pboard = info.draggingPasteboard();
		NSArray availableTypes = pboard.types();
		NSMutableArray rowArray = new NSMutableArray();
		// The private type is preferred. It is read as an Integer count followed by that many
		// comma-joined row strings. Plain text is the fallback and becomes one entry holding the
		// whole string.
		if(availableTypes.containsObject(TABLE_ROWS_TYPE)) {
			try {
				NSData rowData;
				rowData = pboard.dataForType(TABLE_ROWS_TYPE);
				byte[] bytes = rowData.bytes(0, rowData.length());
				ByteArrayInputStream inByteStream = new ByteArrayInputStream(bytes);
				ObjectInputStream inStream = new ObjectInputStream(inByteStream);
				String line = null;
				int numberOfRows = ((Integer) inStream.readObject()).intValue();
				for(int counter = 0; counter < numberOfRows; counter++) {
					line = (String) inStream.readObject();
					rowArray.addObject(line);
				}
				inStream.close();
			} catch (Exception exception) { exception.printStackTrace(); }
		}	else if(availableTypes.containsObject("NSStringPboardType")) {
			rowArray.addObject(pboard.stringForType("NSStringPboardType"));
		}
		// Each entry becomes a one-value row, which add accepts only when the table has exactly
		// one column. The reload and notification happen even when no row was added.
		addDroppedRowsToTable(rowArray);
		TableViewUtils.reloadTable(tableView);
		NSNotificationCenter.defaultCenter().postNotification(TableProcessedDropNotification, this);
		return true;
	}
	private void addDroppedRowsWithMultiColumnsToTable(NSArray droppedRowData) {
		StringTokenizer tokenizer;
		String rowString;
		ArrayList columnArrayList;
		for(Enumeration e = droppedRowData.objectEnumerator(); e.hasMoreElements();) {
			columnArrayList = new ArrayList(_columnCount);
			rowString = (String) e.nextElement();
			tokenizer = new StringTokenizer(rowString, ",");
			// Once any token exists, _columnCount tokens are taken in order. A row with fewer
			// tokens throws NoSuchElementException.
			if(tokenizer.countTokens() >= 1) {
				for(int i=0; i<_columnCount; i++) {
					columnArrayList.add(tokenizer.nextToken());
				}
			}
			add(columnArrayList);
		}
	}
	private void addDroppedRowsToTable(NSArray droppedRowData) {
		String rowString;
		ArrayList columnArrayList;
		for(Enumeration e = droppedRowData.objectEnumerator(); e.hasMoreElements();) {
			columnArrayList = new ArrayList(_columnCount);
			rowString = (String) e.nextElement();
			columnArrayList.add(rowString);
			add(columnArrayList);
		}

	}
	/**
	* @return NSArray of NSArrays
	*/
	public NSArray getAppleScriptVersionOfStorage() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMM dd, yyyy hh:mm:00 a");
		NSMutableArray mutArray = new NSMutableArray();
		ArrayList aList = null;
		for(int i = 0; i < _columnCount; i++) {
			// A column counts as dates when its first value is a Date, and then the whole column
			// is formatted. The pattern prints the full weekday and month names, the day, and
			// 12-hour time with seconds written as a literal 00 and an AM/PM marker.
			if(!((ArrayList)_dataStorage.get(i)).isEmpty() && ((ArrayList)_dataStorage.get(i)).get(0) instanceof Date) {
				aList = convertDateArrayToStrings((ArrayList)_dataStorage.get(i), sdf);
			} else {
				aList = (ArrayList)_dataStorage.get(i);
			}
			mutArray.addObject(new NSArray(aList.toArray()));
		}
		return new NSArray(mutArray);
	}
	/**
	* @return NSArray of NSArrays
	*/
	public NSArray getAppleScriptVersionOfStorage(int offset, int count) {
		NSMutableArray mutArray = new NSMutableArray();
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMM dd, yyyy hh:mm:00 a");
		Object subArrayToUse[] = new Object[count];
		ArrayList aList = null;
		for(int i = 0; i < _columnCount; i++) {
			if(!((ArrayList)_dataStorage.get(i)).isEmpty() && ((ArrayList)_dataStorage.get(i)).get(0) instanceof Date) {
				aList = convertDateArrayToStrings((ArrayList)_dataStorage.get(i), sdf);
			} else {
				aList = (ArrayList)_dataStorage.get(i);
			}
			Object[] tmpArray = aList.toArray();
			// Copies rows offset to offset+count-1 from each column. For example, offset 10 and
			// count 5 take rows 10 to 14. A range past the column's end throws from arraycopy.
			System.arraycopy(tmpArray, offset, subArrayToUse, 0, count);			
			mutArray.addObject(new NSArray(subArrayToUse));
		}
		return new NSArray(mutArray);
	}
	private ArrayList convertDateArrayToStrings(ArrayList datesIn, SimpleDateFormat sdf) {
		ArrayList arrOut = new ArrayList(datesIn.size());
		for(int i=0; i<datesIn.size(); i++) {
			// Every element is cast to Date, so a date column must hold only dates.
			arrOut.add(sdf.format((Date) datesIn.get(i)));
		}
		return arrOut;
	}
}
