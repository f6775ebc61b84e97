/*
 * Drives a window showing rows already fetched elsewhere, plus the query text that produced them
 * in a drawer. windowDidLoad builds the toolbar and removes the progress bar. It then fills the
 * table from the rows and column identifiers passed to the constructor, and loads the query into a
 * styled text view. refreshTable only re-applies the configuration copied at opening.
 * doConnectionActions, after the superclass's work, starts a SQLQueryThread on the same query
 * unless one is already running. While _thread is set, menu validation enables nothing but
 * cancelProcess:.
 */
import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.editor.SQLEditorBuffer;
import com.ralvirio.sqlgrinder.editor.SQLStylizer;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDrawer;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

public class TearOffWindowController extends AbstractWindowController {
	
	NSButton drawerButton;
	
	NSToolbarItem refreshButton;
	
	TableStorage tableStorage;
	NSTableView tableView;
	NSTextField infoText;
	NSProgressIndicator progressBar;
	
	NSBox progressIndicatorBox;
	
	NSDrawer sqlDrawer;
	NSTextView drawerTextView;
	
	SQLEditorBuffer _buffer;
	SQLStylizer _sqlStylizer;
	
	/* The original configuration used in the opening of this tear off window 
	to be used later to refresh the table. */
	Configuration _copiedConfiguration;
	//the query shown in the drawer and run again on refresh
	String _query;
	
	private ArrayList _storageData = null;
	private NSMutableArray _columnIdentifiers = null;
	
	public TearOffWindowController(Configuration copiedConfiguration, String query,
			ArrayList storageData, NSMutableArray columnIdentifiers) {
		super("TearOffWindow");
		
		// The configuration and query are kept so refreshTable can reconnect and rerun the same
		// query.
		_copiedConfiguration = copiedConfiguration;
		_query = query;
		_storageData = storageData;
		_columnIdentifiers = columnIdentifiers;
	}
	
	public void windowDidLoad() {
		buildToolbar("TearOffToolbar");
		
		// Removes the progress bar from its superview before the passed-in rows are placed in the
		// table.
		progressBar.removeFromSuperview();
		TableViewUtils.setTableValues(tableView, tableStorage, 
				_columnIdentifiers, _storageData);
		
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		// setupEditorTextView returns a Vector whose element 0 is the buffer and element 1 the
		// stylizer; the casts below depend on that order.
		Vector bufferAndStylizer = SQLEditorWindowController
		.setupEditorTextView(null, window(), drawerTextView, 
				defaults.booleanForKey("SGSyntaxColoringEnabled"), this);
		
		_buffer = (SQLEditorBuffer)bufferAndStylizer.elementAt(0);
		_sqlStylizer = (SQLStylizer)bufferAndStylizer.elementAt(1);
		
		// The text is set before stylizeText so the coloring is applied to the query.
		drawerTextView.setString(_query);
		_sqlStylizer.stylizeText();
		
	}
	
	
	public boolean validateMenuItem(NSMenuItem menuItem) {
		String methodName = menuItem.action().name();
		// While a query thread runs, every item reaching this method is disabled except
		// cancelProcess:.
		if (_thread != null) {
			if (methodName.endsWith("cancelProcess:")) {
				return true;
			} else {
				return false;
			}
		}
		
		if (methodName.endsWith("exportTableData:")) {
			// Export is enabled only when the table holds at least one row; an empty result gives
			// 0 and disables it.
			return tableStorage.numberOfRowsInTableView(getResultsTableView()) > 0;
		}
		
		//disables the new schema browser and open document menu items
		if (methodName.endsWith("newSchemaBrowserUsingCurrent:") ||
				methodName.endsWith("openDocumentWithConfiguration:")) {
			return false;
		}
		
		else if (methodName.endsWith("toggleToolbar:")) {
			// The toggle branches only retitle the item and then fall through to return true, so
			// they stay enabled.
			validateToggleItem(menuItem, _toolbar.isVisible(), "Hide Toolbar", "Show Toolbar");
		} else if(methodName.endsWith("workOffline:")) {
			//menu item title refers to what action it will perform
			validateToggleItem(menuItem, AppDelegate.workingOnline(), "Work Offline", "Work Online");
		}
		
		else if (methodName.endsWith("refreshTable:")) {
			return workingOnline();
		} 
		
		else if (methodName.endsWith("cancelProcess:")) {
			// With no thread running there is nothing to cancel.
			return false;
		}
		
		return true;
	}
	
	public boolean validateToolbarItem(NSToolbarItem toolbarItem) {
		NSSelector action = toolbarItem.action();
		if (action.name().endsWith("exportTableData:")) {
			// These rules do not check _thread, so Export and Reload Table can stay enabled during
			// a run; refreshTable itself returns early in that case.
			return tableStorage.numberOfRowsInTableView(getResultsTableView()) > 0;
		} else if (action.name().endsWith("refreshTable:")) {
			return workingOnline();
		}
		
		return true;
	}
	
	//adds the toolbar items specific to the tear off window
	void addSubclassToolbarItems() {
		Class[] signature;
		
		signature = new Class[] { SQLEditorWindowController.class };
		
		refreshButton = buildToolbarItem("Reload Table");
		refreshButton.setAction(new NSSelector("refreshTable", signature));
		
		// Keys stored in _toolbarItems must equal the identifiers returned by the two identifier
		// methods below, since the base class copies items by looking up those keys.
		_toolbarItems.setObjectForKey(refreshButton, "Reload Table");
				
		NSToolbarItem infoButton = buildToolbarItem("Info");
		infoButton.setAction(new NSSelector("connectionInfo", signature));
		_toolbarItems.setObjectForKey(infoButton, "Info");
		
		NSToolbarItem exportButton = buildToolbarItem("Export");
		exportButton.setAction(new NSSelector("exportTableData", signature));
		_toolbarItems.setObjectForKey(exportButton, "Export");
		
		NSToolbarItem drawerButton = buildToolbarItem("Display Query");
		drawerButton.setAction(new NSSelector("openDrawer", signature));
		_toolbarItems.setObjectForKey(drawerButton, "Display Query");
		
	}
	
	public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolbar) {
		// Info is allowed but not in the default set, so it appears only after the user customizes
		// the toolbar.
		return new NSArray(new Object[] {
				"Reload Table",
				"Export",
				NSToolbarItem.FlexibleSpaceItemIdentifier,
				"Display Query"
		});
	}
	
	public NSArray toolbarAllowedItemIdentifiers(NSToolbar toolbar) {
		return new NSArray (new Object[] {
				"Reload Table",
				"Info",
				NSToolbarItem.SeparatorItemIdentifier,
				NSToolbarItem.SpaceItemIdentifier,
				NSToolbarItem.FlexibleSpaceItemIdentifier,
				"Export",
				"Display Query"
		});
	}
		
	//Calls the superclass to do the connection actions and then
	//runs the query in a new thread when no thread is running
	public void doConnectionActions(Connection conn) throws SQLException {
		Statement stmt = null;
		super.doConnectionActions(conn);
		
		// The title follows the configuration only when a connection is present after the
		// superclass's work.
		if (getConnection() != null) {
			window().setTitle(getConfiguration().getWindowDisplayName());
		}
		
		try {
			// A running query thread blocks creating a second statement.
			if (_thread != null) {
				return;
			}
			
			stmt = createStatement();
			setStatementOptions(stmt);
			
			if (_thread == null) {
				NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
				// CLOB size and null display are read from user defaults at each run, so
				// preference changes take effect on the next refresh.
				int clobSize = defaults.integerForKey("SGCLOBSize");
				boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
				
				_thread = new SQLQueryThread(_query, stmt, 
						clobSize, nullDisplay, getConnectionSettings().getSimpleJDBC(), this);
				_thread.start();
			}
		} catch (Exception ex) {
			// On failure the message goes to the info field and its tooltip, and the statement, if
			// one was created, is closed here.
			logException(ex);
			setMessageText(ex.getMessage(), true);
			infoText.setToolTip(ex.getMessage());
			
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				logException(e);
			}
		}
	}
	
	/**
	 * Overrides the superclass hook with no action, so closing the connection does nothing extra
	 * for this window.
	 */
	void doConnectionClose() throws SQLException {
	}

	public void openDrawer(Object sender) {
		// A closed drawer opens; any other state, including one still opening, closes it.
		if (sqlDrawer.state() == NSDrawer.ClosedState) {
			sqlDrawer.open();
		} else {
			sqlDrawer.close();
		}
	}
	
	public void refreshTable(Object sender) {
		// Does nothing while a query runs, or when the query is null or an empty string.
		if (_thread != null) {
			return;
		}
		
		if (_query == null || _query.equals("")) {
			return;
		}
		
		//reconnects with the configuration this window was opened with
		setConfiguration(_copiedConfiguration);
			
	}

	//also clears the stored data and column identifiers
	void doSetResultSetDefaultsActions() {
		// Drops the references to the rows and column identifiers passed in at construction.
		super.doSetResultSetDefaultsActions();
		_storageData = null;
		_columnIdentifiers = null;
	}
	
	/**
	 * These accessors return this window's own views and storage; the validation methods above use
	 * getResultsTableView.
	 */
	NSProgressIndicator getProgressIndicator() {
		return progressBar;
	}
	
	NSBox getProgressIndicatorBox() {
		return progressIndicatorBox;
	}
	
	NSTextField getInfoTextField() {
		return infoText;
	}
	
	NSTableView getResultsTableView() {
		return tableView;
	}
	
	TableStorage getResultsTableStorage() {
		return tableStorage;
	}

}
