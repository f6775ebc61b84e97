/*
 * Keeps a two-column Setting/Value table in step with the database metadata of whichever main
 * window is connected. Notifications drive all updates: a new main window reloads the table only
 * while this window is visible, a resigning main window blanks it, and a
 * ControllerDidGetConnection notification from a Connectable loads that controller's metadata.
 * Table filling goes through TableViewUtils.setTableValues, which receives either the real column
 * identifiers and data or an empty placeholder.
 */
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;

/*
 * Represents a window that shows the database meta data
 * of the connection belonging to the current main window.
 */
public class DBMetaWindowController extends NSWindowController {

    // Ties to the iface builder
    public static final String NAME = "DatabaseMetaDataBrowser";
    NSTableView tableView;
    TableStorage tableStorage;
    ArrayList storageData = null;
    static DBMetaWindowController _controller = null;
    NSWindowController _mainWindowController;
    NSMutableArray _cleanColumns = null;
    ArrayList _cleanStorageData = null;
    /**
     * These identifiers match the two parallel lists that DatabaseMetaDataStorage returns, setting
     * labels first and values second.
     */
    private String[] columnArray = {DatabaseMetaDataStorage.SETTING, DatabaseMetaDataStorage.VALUE};
    private NSMutableArray _columnIdentifiers = new NSMutableArray(columnArray);

    protected DBMetaWindowController() {
        super(NAME);
        this.setWindowFrameAutosaveName(NAME);
        // The blank state is two empty column identifiers paired with two empty column lists, so
        // clearing leaves a two-column table with no rows.
        _cleanColumns = new NSMutableArray();
        _cleanColumns.addObject("");
        _cleanColumns.addObject("");
        _cleanStorageData = new ArrayList();
        _cleanStorageData.add(new ArrayList());
        _cleanStorageData.add(new ArrayList());
    }

    protected void finalize() throws Throwable
    {
       super.finalize();
       
       NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
    public static DBMetaWindowController getInstance() {
        if (_controller == null) 
            _controller = new DBMetaWindowController();
        
        return _controller;
    }

    public void windowDidLoad() {
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mainWindowChanged", new Class[] {NSNotification.class }),
                "NSWindowDidBecomeMainNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mainWindowResigned", new Class[] {NSNotification.class }),
                "NSWindowDidResignMainNotification", null);
        // The object of this notification is checked in setDatabaseMetaData, and only a
        // Connectable sender updates the table.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("setDatabaseMetaData", new Class[] {NSNotification.class }),
                "ControllerDidGetConnection", null);
        
    }
    
    public void setMainWindow(NSWindow mainWindow) {
        _mainWindowController = ((mainWindow != null) ? (NSWindowController)mainWindow.windowController() : null); 
    }
    
    public void mainWindowChanged(NSNotification n) {
        this.setMainWindow((NSWindow)n.object());
        // A hidden window is not refreshed on a main-window change, and its table stays as it was
        // until the next connection notification.
        if (_mainWindowController instanceof Connectable && window().isVisible())
            this.getStorageDataFromConnectable((Connectable)_mainWindowController);
    }
    
    public void mainWindowResigned(NSNotification n) {
        // The table is cleared before the reference is dropped, so no metadata from the previous
        // main window stays on screen.
        this.clearTableData(tableView, tableStorage);        
        this.setMainWindow(null);
    }

    public void setDatabaseMetaData(NSNotification n) {
        if (n.object() instanceof Connectable) {
            this.getStorageDataFromConnectable((Connectable)n.object());
        }
    }
    
    public void getStorageDataFromConnectable(Connectable controller) {
        this.setStorageData(controller.getDatabaseMetaData().getStorageObject(), tableView);
    }
    
    /**
     * The data list is kept in storageData and passed on with the fixed Setting/Value identifiers.
     */
    public void setStorageData(ArrayList data, NSTableView tableView) {
        this.storageData = data;
        TableViewUtils.setTableValues(tableView, tableStorage, _columnIdentifiers, data);
    }
    
    void clearTableData(NSTableView tableView, TableStorage tableStorage) {
        TableViewUtils.setTableValues(tableView, tableStorage, _cleanColumns, _cleanStorageData);
    }
    
}
