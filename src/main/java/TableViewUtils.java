/*
 * Static helpers that rebuild an NSTableView's columns from an identifier array and load a
 * TableStorage into the table. Reloading stretches the last column when the columns do not fill
 * the visible width. setTableValues chains the steps: replace the columns, hand the data to the
 * storage, reload, and return the row count.
 */
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;

import java.util.ArrayList;

public class TableViewUtils {

	/**
	* Returns a copy of the identifiers of the table's current columns
	*/
	public static NSMutableArray getTableColumnIdentifiers(NSTableView resultTable) {
		NSArray columnArray = resultTable.tableColumns();
		int arrCount = columnArray.count();
		NSMutableArray retNSArray = new NSMutableArray();
		NSTableColumn tempTableColumn = null;
		for(int i=0; i<arrCount; i++) {
			tempTableColumn = (NSTableColumn) columnArray.objectAtIndex(i);
			retNSArray.addObject(tempTableColumn.identifier());
		}
		try {
			retNSArray = (NSMutableArray)retNSArray.clone();
		} catch(CloneNotSupportedException e) {
			// A clone failure is turned into an InternalError instead of being declared.
			throw new InternalError(e.toString());
		}
		return retNSArray;
	}

	public static void setTableColumnIdentifiers(NSTableView resultTable, NSMutableArray columnIDs) {
		NSArray columnArray = resultTable.tableColumns();
		// Every existing column is removed, working from the last one back, before the new ones
		// are added.
		for(int i=columnArray.count()-1; i >= 0; i--) {
			resultTable.removeTableColumn(resultTable.tableColumnWithIdentifier(((NSTableColumn)columnArray.objectAtIndex(i)).identifier()));
		}
		int numberOfColsNeeded = columnIDs.count();
		NSTableColumn newColumn;
		String headerString = "";
		for(int i=0; i<numberOfColsNeeded; i++) {
			newColumn = new NSTableColumn(columnIDs.objectAtIndex(i));
			// Identifiers must be Strings because of this cast. Because the check is greater than
			// zero, "price%%%2" is headed "price", while an identifier starting with "%%%" is
			// shown whole.
			headerString = (String) columnIDs.objectAtIndex(i);
			// only the part of the identifier before "%%%" is shown as header
			if(headerString.indexOf("%%%") > 0) {
				newColumn.headerCell().setStringValue(headerString.substring(0, headerString.indexOf("%%%")));
			} else {
				newColumn.headerCell().setStringValue(headerString);
			}
			newColumn.setResizable(true);
			resultTable.addTableColumn(newColumn);
		}		
	}

	/**
	* Sets the columns and data of the table and returns the number of rows.
	*/
	public static int setTableValues(NSTableView resultTable, TableStorage resultStorage, NSMutableArray columnIDs, ArrayList arrResults) {
		// Columns are set before the storage so that cell lookups by identifier find matching
		// indexes. The reload comes after both steps.
		TableViewUtils.setTableColumnIdentifiers(resultTable, columnIDs);
		resultStorage.setStorageData(arrResults, columnIDs);
		TableViewUtils.reloadTable(resultTable);
		return resultStorage.numberOfRowsInTableView(resultTable);
	}
	public static void reloadTable(NSTableView resultTable) {
    // The visible width is read from the view two levels above the table.
    float tableWidth = resultTable.superview().superview().frame().width();
    int currentTableWidth = 0;
    NSArray columnArray = resultTable.tableColumns();
    for(int i=columnArray.count()-1; i>=0; i--) {
      currentTableWidth += ((NSTableColumn) columnArray.objectAtIndex(i)).width();
    }
    resultTable.reloadData();
		int scrollBar = 23;
    // 23 points are kept for the scroll bar. For example, with a 500-wide view, 400 points of
    // columns fit within 477 and the last column is stretched, while 490 points are left as they
    // are.
    if(currentTableWidth <= tableWidth-scrollBar) {
      resultTable.sizeLastColumnToFit();
    }
		resultTable.setNeedsDisplay(true);
  }
}
