/*
 * Makes table cells editable by writing edited values back into the column-major data of
 * TableStorage and posting EditableTableWasModified with this storage as the object, but only when
 * the value actually changes.
 */
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSNotificationCenter;

import java.util.ArrayList;

/*
 * Represents a more behavior-packed version of TableStorage,
 * which is edit-capable.
 */
public class EditableTableStorage extends TableStorage {

    public final static String EditableTableWasModifiedNotification = "EditableTableWasModified";

    
    public EditableTableStorage() {
        super();
    }

    public void tableViewSetObjectValueForLocation(NSTableView tableView, Object obj, NSTableColumn tableColumn, int rowIndex) {
        
        Object identifier = tableColumn.identifier();
        
        int columnIndex = getColumnIndex(identifier);

        // Columns whose identifier is unknown to the storage are ignored, so the edit is dropped.
        if (columnIndex == -1)
            return;
        
        // _dataStorage holds one list per column, and rowIndex picks the cell within that column.
        ArrayList column = (ArrayList)_dataStorage.get(columnIndex);

        // only fire notification if the objects are different
        if (!column.get(rowIndex).equals(obj)) {
            column.set(rowIndex, obj);
            NSNotificationCenter.defaultCenter().postNotification(EditableTableWasModifiedNotification, this);
        }
    }

}
