import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.editor.SQLStylizer;
import com.ralvirio.sqlgrinder.schema.DatabaseSchema;
import com.ralvirio.sqlgrinder.schema.DatabaseSchemaFilter;
import com.ralvirio.sqlgrinder.schema.ForeignKeyMetaData;
import com.ralvirio.sqlgrinder.schema.IndexColumnMetaData;
import com.ralvirio.sqlgrinder.schema.IndexMetaData;
import com.ralvirio.sqlgrinder.schema.PrimaryKeyMetaData;
import com.ralvirio.sqlgrinder.schema.ProcedureColumnMetaData;
import com.ralvirio.sqlgrinder.schema.ProcedureMetaData;
import com.ralvirio.sqlgrinder.schema.TableColumnMetaData;
import com.ralvirio.sqlgrinder.schema.TableMetaData;
import com.ralvirio.sqlgrinder.schema.microsoft.SQLServerStoredProcedure;
import com.ralvirio.sqlgrinder.schema.oracle.OracleStoredProcedure;
import com.ralvirio.sqlgrinder.schema.sybase.SybaseStoredProcedure;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSBrowser;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButtonCell;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSResponder;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTabViewItem;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class BrowserWindowController extends AbstractWindowController {

	NSBrowser browser;

	NSTextField infoText;

	NSProgressIndicator progressIndicator;

	NSBox progressIndicatorBox;

	NSTabView schemaTabView;

	NSImageView statusIndicatorImageView;

	NSTabView tableTabView;

	NSTabView procedureTabView;

	NSTableView columnsTableView;

	/**
	 * Backs columnsTableView; created holding only header titles in
	 * createAndSetTableStorageObjects and refilled by displayTableColumns.
	 */
	TableStorage _columnsTableStorage;

	NSTableView indexesTableView;

	TableStorage _indexesTableStorage;

	NSTableView primaryKeyTableView;

	TableStorage _primaryKeyTableStorage;

	NSTableView foreignKeysTableView;

	TableStorage _foreignKeysTableStorage;

	NSTableView dataTableView;

	/**
	 * Data source of dataTableView while table editing is off; getResultsTableStorage hands it
	 * out.
	 */
	TableStorage _dataTableStorage;

	/**
	 * Data source of dataTableView while table editing is on; updateAfterResultSetThreadFinished
	 * gives it the live ResultSet and Statement, and tableModified acts only on edit notifications
	 * whose object is this storage.
	 */
	ResultSetTableStorage _resultSetTableStorage;

	NSTextView tableScriptTextView;

	NSTableView parametersTableView;

	TableStorage _parametersTableStorage;

	NSTextView procedureScriptTextView;

	NSTableView exportTableView;

	/**
	 * Export criteria grid: each row pairs an Integer index into the table's column popup with a
	 * criteria string, the shape exportTableData and addImportExportRow rely on.
	 */
	EditableTableStorage _exportTableStorage;

	NSButton exportButton;

	NSButton removeExportRowButton;

	NSButton addExportRowButton;

	NSTableView importTableView;

	TableStorage _importTableStorage;

	NSButton importButton;

	NSTextField importFileNameTextField;

	/**
	 * Corner of dataTableView showing whether rows can be edited; the image is swapped whenever
	 * _canEditTableData changes.
	 */
	NSImageView _cornerImageView;

	/**
	 * Positions of the tabs inside tableTabView; handleSelectedTabViewItem and
	 * clearDisplayObjectForCurrentTab switch on indexOfTabViewItem, so these must follow the tab
	 * order in the window.
	 */
	private final static int COLUMNS = 0;

	private final static int INDEXES = 1;

	private final static int PRIMARY_KEY = 2;

	private final static int FOREIGN_KEYS = 3;

	private final static int DATA = 4;

	private final static int SCRIPT = 5;

	private final static int IMPORT = 6;

	private final static int EXPORT = 7;

	/**
	 * Positions inside procedureTabView; they repeat 0 and 1 because each switch first checks
	 * which tab view it serves.
	 */
	private final static int PARAMETERS = 0;

	private final static int PROCEDURE_SCRIPT = 1;

	/**
	 * When true, dataTableView is backed by _resultSetTableStorage and rows load through
	 * ResultSetThread; when false, by _dataTableStorage through SQLQueryThread. Forced to false
	 * for connections whose settings report simple JDBC.
	 */
	private boolean _canEditTableData = false;

	/**
	 * Notification name observed by every browser window; schemaDidReload casts the posted object
	 * to BrowserWindowController.
	 */
	public final static String SchemaDidReloadNotification = "SchemaDidReload";

	SchemaBrowserDelegate schemaBrowserDelegate;

	/**
	 * Schema shown by the browser; set to null when the window closes.
	 */
	private DatabaseSchema _databaseSchema = null;

	/**
	 * Error from the last schema thread, held until an updateAfter method reports it.
	 */
	private Exception _schemaLoadException;

	private String _schemaURL = null;

	/**
	 * Handoff from resultSetThreadFinished to updateAfterResultSetThreadFinished, which uses all
	 * four and sets them back to null.
	 */
	private Statement _resultSetThreadStatement;

	private ResultSet _resultSetThreadResultSet;

	private NSMutableDictionary _resultSetThreadResultData;

	private Exception _resultSetThreadException;

	/**
	 * Header titles of the columns grid; their order must match the order in which
	 * displayTableColumns fills _display_column_0 through _display_column_8.
	 */
	private String[] columnArray = { "Column", "Data Type", "Size", "Digits",
			"Radix", "Default Value", "Column Index", "Nullable", "Remarks" };

	private NSMutableArray _columnColumns = new NSMutableArray(columnArray);

	private String[] primaryKeyArray = { "Column", "Index", "Name" };

	private NSMutableArray primaryKeyColumns = new NSMutableArray(
			primaryKeyArray);

	private String[] foreignKeyArray = { "Column", "Index", "Name",
			"Key Column", "Key Name", "Key Table", "Update Rule",
			"Delete Rule", "Deferrability" };

	private NSMutableArray _foreignKeyColumns = new NSMutableArray(
			foreignKeyArray);

	private String[] procedureColumnArray = { "Column", "Column Type",
			"Data Type", "Precision", "Length", "Radix", "Scale", "Nullable",
			"Remarks" };

	private NSMutableArray _procedureColumns = new NSMutableArray(
			procedureColumnArray);

	/**
	 * Seven titles, matching the seven shared lists held by _displayIndexes.
	 */
	private String[] indexColumnArray = { "Index Name", "Position",
			"Column Name", "Type", "ASC or DESC", "Cardinality", "Filter" };

	private NSMutableArray _indexColumns = new NSMutableArray(indexColumnArray);

	/**
	 * Column 0 of the export grid holds a popup index, column 1 a criteria string.
	 */
	private String[] exportColumnArray = { "Column", "Criteria" };

	private NSMutableArray _exportColumns = new NSMutableArray(
			exportColumnArray);

	/**
	 * Each table column is shown beside the file column mapped to it by position.
	 */
	private String[] importColumnArray = { "Table Column", "Import Column" };

	private NSMutableArray _importColumns = new NSMutableArray(
			importColumnArray);

	/**
	 * Per-view lists of column lists handed to the table storages; createColumnDisplayArrays
	 * decides which shared lists each holds.
	 */
	ArrayList _displayColumns;

	ArrayList _displayIndexes;

	ArrayList _displayPrimaryKey;

	ArrayList _displayForeignKeys;

	/**
	 * Nine column lists shared by every grid; each display method clears them and appends one
	 * entry per row.
	 */
	ArrayList _display_column_0;

	ArrayList _display_column_1;

	ArrayList _display_column_2;

	ArrayList _display_column_3;

	ArrayList _display_column_4;

	ArrayList _display_column_5;

	ArrayList _display_column_6;

	ArrayList _display_column_7;

	ArrayList _display_column_8;

	/**
	 * Column names read from the chosen import file; null before a file is picked or after a
	 * binary file fails to load.
	 */
	ArrayList _importedTableColumns;

	/**
	 * Suggested export file name, replaced by the full path chosen in the save panel; importSchema
	 * offers it again as the default.
	 */
	String _schemaExportFileName;

	/**
	 * Responder that browserClicked restores; it becomes a script text view once a script has been
	 * shown.
	 */
	NSResponder _defaultFirstResponder = null;

	/**
	 * Last sort clause sent with a data reload, such as "NAME ASC"; null means unsorted. Reset
	 * whenever the data tab is entered.
	 */
	String _sortColumn = null;

	/**
	 * Data grid column to reselect after a sorted reload; -1 means none.
	 */
	int _savedSelectedTableColumn = -1;

	/**
	 * Path of the chosen import file, read again when the import thread starts.
	 */
	String _importFilename;

	NSOpenPanel _openPanel;

	/**
	 * Read from preferences when the window loads; when true, script views are restyled through
	 * _sqlStylizer after each text change.
	 */
	private boolean _syntaxColoringEnabled = false;

	/**
	 * Created lazily when a script tab is first shown and set back to null when that tab is
	 * cleared.
	 */
	SQLStylizer _sqlStylizer;

	private boolean microsoftWarningHasBeenDisplayed = false;

	/**
	 * Browser path saved by refresh and restored by updateAfterSetDatabaseSchema once the new
	 * schema is shown.
	 */
	String _savedBrowserPath = null;

	/**
	 * Data cell of the export grid's Column column, so every row draws through one popup cell that
	 * tableViewWillDisplayCell reconfigures per row.
	 */
	NSPopUpButtonCell _theTableViewCell;

	/**
	 * Passes "SchemaBrowser" to the superclass and sets _displayName, from which every later
	 * window title is built.
	 */
	public BrowserWindowController() {
		super("SchemaBrowser");
		_displayName = "Schema Browser";
	}

	/**
	 * Wires the browser, tab views and grids after the window loads. The order matters:
	 * _canEditTableData is settled before createAndSetTableStorageObjects picks the data grid's
	 * source, and the display arrays exist before any tab can fill them.
	 */
	public void windowDidLoad() {
		this.buildToolbar("SchemaBrowserToolbar");
		this.progressIndicator.removeFromSuperview();
		this.browser.setDelegate(this.schemaBrowserDelegate);
		this.browser.setMaxVisibleColumns(3);
		this.browser.setAcceptsArrowKeys(true);
		this.browser.setSendsActionOnArrowKeys(true);

		// Checked at run time because the NSBrowser in use may not respond to
		// setColumnResizingType.
		if (AppDelegate.classSupportsMethod(browser,
				"setColumnResizingType"))
			this.browser
					.setColumnResizingType(2);
		this.schemaTabView.selectTabViewItemAtIndex(0);
		this.importButton.setEnabled(false);
		_theTableViewCell = new NSPopUpButtonCell();
		exportTableView.tableColumnWithIdentifier("Column")
				.setDataCell(_theTableViewCell);
		NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();

		// With login prompting on and no bypass while online, cascading is turned off, the window
		// is placed at the next cascade point kept by AppDelegate and shown before login runs,
		// since login attaches a sheet to this window.
		if (prefs.booleanForKey("SGPromptForLogin") && !_bypassPrompt
				&& AppDelegate.workingOnline()) {
			this.setShouldCascadeWindows(false);
			AppDelegate delegate = (AppDelegate) NSApplication
					.sharedApplication().delegate();
			delegate.setTopLeftOfLastWindow(window()
					.cascadeTopLeftFromPoint(
							delegate.getTopLeftOfLastWindow()));
			this.showWindow(this);
			this.login(null);
		} else {
			this.setShouldCascadeWindows(true);
		}

		// Editing preference, overridden to false when the connection settings report simple JDBC.
		_canEditTableData = prefs.booleanForKey("SGSchemaTableEditable");

		if (this.getConnectionSettings() != null) {
			if (this.getConnectionSettings().getSimpleJDBC())
				_canEditTableData = false;
		}

		_cornerImageView = new NSImageView();
		dataTableView.setCornerView(_cornerImageView);

		if (!_canEditTableData) {
			this._cornerImageView.setImage(IconCache.getInstance().getIcon(
					"TableNotEditable"));
		} else {
			_cornerImageView.setImage(IconCache.getInstance().getIcon(
					"TableEditable"));
		}
		this.createColumnDisplayArrays();
		this.specifyDefaultObservations();
		// Recorded once the window is loaded; browserClicked hands focus back to it.
		_defaultFirstResponder = this.window().firstResponder();
		_unreadMessages = StackTraceWindowController.getInstance()
				.unreadMessages();

		this.updateStatusIndicators();
		// Makes this object the tab views' delegate, so tab changes pass through
		// tabViewShouldSelectTabViewItem and tabViewDidSelectTabViewItem.
		this.tableTabView.setDelegate(this);
		this.procedureTabView.setDelegate(this);
		createAndSetTableStorageObjects();
		_syntaxColoringEnabled = prefs.booleanForKey("SGSyntaxColoringEnabled");
	}

	/**
	 * Gives each grid a storage holding only its header titles and reloads it, so every tab starts
	 * empty. The data grid gets both storages; _canEditTableData decides which is attached, and
	 * toggleCanEditTableData swaps them later.
	 */
	private void createAndSetTableStorageObjects() {
		_parametersTableStorage = new TableStorage();
		_parametersTableStorage.initTableStorage(this._procedureColumns);
		parametersTableView.setDataSource(_parametersTableStorage);
		parametersTableView.reloadData();
		parametersTableView.setNeedsDisplay(true);
		_columnsTableStorage = new TableStorage();
		_columnsTableStorage.initTableStorage(this._columnColumns);
		columnsTableView.setDataSource(_columnsTableStorage);
		columnsTableView.reloadData();
		columnsTableView.setNeedsDisplay(true);
		_indexesTableStorage = new TableStorage();
		_indexesTableStorage.initTableStorage(this._indexColumns);
		indexesTableView.setDataSource(_indexesTableStorage);
		indexesTableView.reloadData();
		indexesTableView.setNeedsDisplay(true);
		_primaryKeyTableStorage = new TableStorage();
		_primaryKeyTableStorage.initTableStorage(this.primaryKeyColumns);
		primaryKeyTableView.setDataSource(_primaryKeyTableStorage);
		primaryKeyTableView.reloadData();
		primaryKeyTableView.setNeedsDisplay(true);
		_foreignKeysTableStorage = new TableStorage();
		_foreignKeysTableStorage.initTableStorage(this._foreignKeyColumns);
		foreignKeysTableView.setDataSource(_foreignKeysTableStorage);
		foreignKeysTableView.reloadData();
		foreignKeysTableView.setNeedsDisplay(true);
		_dataTableStorage = new TableStorage();
		_dataTableStorage.initTableStorage(_cleanColumns);
		_resultSetTableStorage = new ResultSetTableStorage();
		_resultSetTableStorage.setTableStorage(null, null, _cleanColumns);
		_resultSetTableStorage.setOwner(this);

		if (!_canEditTableData)
			dataTableView.setDataSource(_dataTableStorage);
		else
			dataTableView.setDataSource(_resultSetTableStorage);
		dataTableView.reloadData();
		dataTableView.setNeedsDisplay(true);
		_exportTableStorage = new EditableTableStorage();
		_exportTableStorage.initTableStorage(_exportColumns);
		exportTableView.setDataSource(_exportTableStorage);
		exportTableView.reloadData();
		exportTableView.setNeedsDisplay(true);
		_importTableStorage = new TableStorage();
		_importTableStorage.initTableStorage(this._importColumns);
		importTableView.setDataSource(_importTableStorage);
		importTableView.reloadData();
		importTableView.setNeedsDisplay(true);
	}

	/**
	 * Closes only when the superclass allows it and checkForOpenTransactions does not return
	 * false, which happens when the user cancels the open-transaction alert or the commit or
	 * rollback throws.
	 */
	public boolean windowShouldClose(Object sender) {
		boolean result = super.windowShouldClose(sender);

		if (result == true)
			result = this.checkForOpenTransactions();
		return result;
	}

	public void windowWillClose(NSNotification aNotification) {
		super.windowWillClose(aNotification);
		_databaseSchema = null;
	}

	/**
	 * Adds three observers with a null object, so notifications arrive from any sender;
	 * schemaDidReload and tableModified check the object themselves, while schemaFilterModified
	 * saves filters for any sender.
	 */
	void specifyDefaultObservations() {
		super.specifyDefaultObservations();
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				new NSSelector("schemaDidReload", new Class[] { NSNotification.class }),
				SchemaDidReloadNotification, null);
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				new NSSelector("tableModified", new Class[] { NSNotification.class }),
				"EditableTableWasModified", null);
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				new NSSelector("schemaFilterModified", new Class[] { NSNotification.class }),
				"SchemaFilterModified", null);
	}

	public DatabaseSchema getDatabaseSchema() {
		return this._databaseSchema;
	}

	void setDatabaseSchema(DatabaseSchema aDatabaseSchema) {
		this._databaseSchema = aDatabaseSchema;
	}

	ArrayList getImportColumns() {
		return this._importedTableColumns;
	}

	void setImportColumns(ArrayList importColumns) {
		this._importedTableColumns = importColumns;
	}

	/**
	 * Builds the per-view lists from the nine shared lists: _displayColumns and
	 * _displayForeignKeys take all nine, _displayIndexes the first seven and _displayPrimaryKey
	 * the first three. _displayColumns is also handed to the parameter, export and import grids.
	 * Because the same list objects sit in every view list, one clearDisplayColumns call empties
	 * all of them.
	 */
	void createColumnDisplayArrays() {
		_displayIndexes = new ArrayList();
		_displayColumns = new ArrayList();
		_displayPrimaryKey = new ArrayList();
		_displayForeignKeys = new ArrayList();

		_display_column_0 = new ArrayList();
		_display_column_1 = new ArrayList();
		_display_column_2 = new ArrayList();
		_display_column_3 = new ArrayList();
		_display_column_4 = new ArrayList();
		_display_column_5 = new ArrayList();
		_display_column_6 = new ArrayList();
		_display_column_7 = new ArrayList();
		_display_column_8 = new ArrayList();

		_displayColumns.add(_display_column_0);
		_displayIndexes.add(_display_column_0);
		_displayPrimaryKey.add(_display_column_0);
		_displayForeignKeys.add(_display_column_0);
		_displayColumns.add(_display_column_1);
		_displayIndexes.add(_display_column_1);
		_displayPrimaryKey.add(_display_column_1);
		_displayForeignKeys.add(_display_column_1);
		_displayColumns.add(_display_column_2);
		_displayIndexes.add(_display_column_2);
		_displayPrimaryKey.add(_display_column_2);
		_displayForeignKeys.add(_display_column_2);
		_displayColumns.add(_display_column_3);
		_displayIndexes.add(_display_column_3);
		_displayForeignKeys.add(_display_column_3);
		_displayColumns.add(_display_column_4);
		_displayIndexes.add(_display_column_4);
		_displayForeignKeys.add(_display_column_4);
		_displayColumns.add(_display_column_5);
		_displayIndexes.add(_display_column_5);
		_displayForeignKeys.add(_display_column_5);
		_displayColumns.add(_display_column_6);
		_displayIndexes.add(_display_column_6);
		_displayForeignKeys.add(_display_column_6);
		_displayColumns.add(_display_column_7);
		_displayForeignKeys.add(_display_column_7);
		_displayColumns.add(_display_column_8);
		_displayForeignKeys.add(_display_column_8);
	}

	/**
	 * Each display method calls this first, so a table with fewer rows does not keep entries left
	 * by the one shown before.
	 */
	void clearDisplayColumns() {
		this._display_column_0.clear();
		this._display_column_1.clear();
		this._display_column_2.clear();
		this._display_column_3.clear();
		this._display_column_4.clear();
		this._display_column_5.clear();
		this._display_column_6.clear();
		this._display_column_7.clear();
		this._display_column_8.clear();
	}

	/**
	 * Registers each toolbar item in _toolbarItems under its identifier; these keys must match the
	 * strings in toolbarAllowedItemIdentifiers. "Connect - Not Connected" stays the key after
	 * connecting, which is why changeToolbarImage is called with it in both states.
	 */
	void addSubclassToolbarItems() {
		NSToolbarItem item;
		item = this.buildToolbarItem("Connect - Not Connected", "Connect");
		item.setAction(new NSSelector("login", new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Connect - Not Connected");
		item = this
				.buildToolbarItem("Reload Schema");
		item
				.setAction(new NSSelector(
						"refresh",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Reload Schema");
		item = this
				.buildToolbarItem("Import Schema");
		item
				.setAction(new NSSelector(
						"importSchema",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Import Schema");
		item = this
				.buildToolbarItem("Export Schema");
		item
				.setAction(new NSSelector(
						"exportSchema",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Export Schema");
		item = this
				.buildToolbarItem("Edit Table Rows");
		item
				.setAction(new NSSelector(
						"toggleCanEditTableData",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Edit Table Rows");
		item = this.buildToolbarItem("Commit");
		item.setAction(new NSSelector("commit", new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Commit");
		item = this.buildToolbarItem("Rollback");
		item.setAction(new NSSelector("rollback", new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Rollback");
		item = this.buildToolbarItem("Info");
		item.setAction(new NSSelector(
				"connectionInfo",
				new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Info");
		item = this
				.buildToolbarItem("Schema Browser");
		item
				.setAction(new NSSelector(
						"newSchemaBrowserUsingCurrent",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Schema Browser");
		item = this
				.buildToolbarItem("SQL Editor");
		item
				.setAction(new NSSelector(
						"newSQLEditorUsingCurrent",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"SQL Editor");
		item = this
				.buildToolbarItem("Message Log");
		item
				.setAction(new NSSelector(
						"showMessageLog",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"Message Log");
		item = this
				.buildToolbarItem("SQL Query Library");
		item
				.setAction(new NSSelector(
						"showQueryLibrary",
						new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item,
				"SQL Query Library");
		item = this.buildToolbarItem("Add to Filter");
		item.setAction(new NSSelector(
				"excludeNode",
				new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Add to Filter");
		item = this.buildToolbarItem("Remove From Filter");
		item.setAction(new NSSelector(
				"includeNode",
				new Class[] { BrowserWindowController.class }));
		_toolbarItems.setObjectForKey(item, "Remove From Filter");
	}

	/**
	 * Items shown in a fresh toolbar.
	 */
	public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolBar) {
		return new NSArray(new Object[] {

		"Connect - Not Connected", "Reload Schema",
				"Info", });
	}

	/**
	 * Every identifier the toolbar may show, including the standard separator and space items.
	 */
	public NSArray toolbarAllowedItemIdentifiers(NSToolbar toolBar) {
		return new NSArray(new Object[] { "Commit", "Connect - Not Connected", "Info",
				"Export Schema", "Import Schema",
				"Message Log", "SQL Query Library",
				"Reload Schema", "Rollback",
				"Schema Browser", "SQL Editor",
				"Edit Table Rows", "Add to Filter",
				"Remove From Filter",
				"NSToolbarSeparatorItem",
				"NSToolbarSpaceItem",
				"NSToolbarFlexibleSpaceItem" });
	}

	/**
	 * While a thread runs only the cancel item is enabled. Otherwise items with two states get
	 * their title or check mark here and then take their enabled state from
	 * validateCommonItemAction; table editing is refused outright on simple JDBC connections.
	 */
	public boolean validateMenuItem(NSMenuItem item) {
		String action = item.action().name();

		if (_thread != null) {
			if (action.endsWith("cancelProcess:")) {
				return true;
			} else
				return false;
		}
		if (action.endsWith("toggleCanEditTableData:")) {
			if (this.getConnectionSettings() != null) {
				if (this.getConnectionSettings().getSimpleJDBC())
					return false;
			}
			this.validateToggleItem(item, _canEditTableData,
					"Disable Table Editing", "Enable Table Editing");
		} else if (action.endsWith("toggleFilterEnabled:")) {
			DatabaseSchema schema = schemaBrowserDelegate.getDatabaseSchema();

			if (schema != null)
				this.validateToggleItem(item, schema
						.getFilterEnabled(), "Disable Filter", "Enable Filter");
		} else if (action.endsWith("addRemoveTableColumn:")) {
			// A column item is checked unless its title is in the ignored set stored for the
			// current browser path; if that set holds NOTE, the NOTE item shows unchecked.
			String current = this.browser.path();
			DatabaseSchemaFilter filter = this.getDatabaseSchema()
					.getCurrentFilter();

			if (filter != null) {
				HashSet ignored;
				ignored = (HashSet) filter.getTableColumnFilters().get(current);

				if (ignored != null) {
					item.setState(ignored.contains(item.title()) ? NSCell.OffState
							: NSCell.OnState);
				} else {
					item.setState(NSCell.OnState);
				}
			} else {
				item.setState(NSCell.OnState);
			}
		} else if (action.endsWith("toggleToolbar:")) {
			this.validateToggleItem(item,
					this._toolbar.isVisible(), "Hide Toolbar",
					"Show Toolbar");
		} else if (action.endsWith("workOffline:")) {
			this.validateToggleItem(item, AppDelegate
					.workingOnline(), "Work Offline",
					"Work Online");
		}
		return validateCommonItemAction(action);
	}

	/**
	 * During a thread, only the schema export item, which then acts as a cancel button, can be
	 * enabled, and only while a schema is loaded; during any other kind of thread every toolbar
	 * item is disabled.
	 */
	public boolean validateToolbarItem(NSToolbarItem item) {
		String action = item.action().name();

		if (_thread != null) {
			boolean result = false;
			int id = _thread.getID();

			switch (id) {
			// While this thread runs, the export item stays enabled so it can cancel
			case BROWSER_THREAD:
				if (action.endsWith("exportSchema:")
						&& this.getDatabaseSchema() != null)
					result = true;
				break;

			default:
				result = false;
				break;
			}
			return result;
		}
		return validateCommonItemAction(action);
	}

	/**
	 * Shared enable rules, matched on the end of the selector name such as "commit:". Commit and
	 * rollback need a connection, transaction support and editing switched on; import of a saved
	 * schema is allowed only while no configuration is set; plain "export:" is always off; any
	 * action not listed is enabled.
	 */
	public boolean validateCommonItemAction(String action) {
		if (action.endsWith("commit:") || action.endsWith("rollback:")) {
			if (this.getConnectionRef() == null)
				return false;
			else if (_supportsTransactions && _canEditTableData)
				return true;
			else
				return false;
		} else if (action.endsWith("toggleCanEditTableData:")) {
			if (this.getConnectionSettings() != null) {
				if (this.getConnectionSettings().getSimpleJDBC())
					return false;
			}

			if (this.getConnectionRef() == null)
				return false;
			else
				return true;
		} else if (action.endsWith("toggleFilterEnabled:")) {
			DatabaseSchema schema = schemaBrowserDelegate.getDatabaseSchema();

			if (schema == null)
				return false;
			else if (schema.getCurrentFilter() == null)
				return false;
			else
				return true;
		} else if (action.endsWith("export:")) {
			return false;
		} else if (action.endsWith("loadEntireSchema:")) {
			if (this.getConnectionRef() == null)
				return false;
			else
				return true;
		} else if (action.endsWith("exportSchema:")) {
			if (this.getConfiguration() == null)
				return false;
			else if (this.getDatabaseSchema() == null
					|| this.getConnectionRef() == null)
				return false;
			else
				return true;
		} else if (action.endsWith("importSchema:")) {
			if (this.getConfiguration() == null)
				return true;
			else
				return false;
		} else if (action.endsWith("refresh:")) {
			if (this.getConnectionRef() == null)
				return false;
			else
				return true;
		} else if (action.endsWith("excludeNode:")
				|| action.endsWith("includeNode:")) {
			// Without a connection the filter items are off; with one they fall through to the
			// final true.
			if (this.getConnectionRef() == null)
				return false;
		} else if (action.endsWith("login:") || action.endsWith("connectionInfo:")
				|| action.endsWith("executeQuery:")
				|| action.endsWith("executeBlock:")) {
			return AppDelegate.workingOnline();
		} else if (action.endsWith("cancelProcess:")) {
			return false;
		}
		return true;
	}

	public void promptForConnection() {
		this.login(null);
	}

	public boolean canMakeNewConnection() {
		return true;
	}

	/**
	 * Returns the window to its unconnected look: plain title, empty browser and the disconnected
	 * toolbar image.
	 */
	public void doConnectionFailedActions() {
		super.doConnectionFailedActions();
		this.window().setTitle(this.windowTitleForDocumentDisplayName(_displayName));
		schemaBrowserDelegate.setSchemaFromCache(null);
		this.changeToolbarImage(this._toolbar, "Connect - Not Connected",
				"Connect - Not Connected");
	}

	/**
	 * After connecting, records transaction support, sets autocommit, marks the toolbar as
	 * connected and starts a SchemaBrowserThread to build the schema. The browser stays disabled
	 * until an updateAfter method enables it again.
	 */
	public void doConnectionActions(Connection conn) throws SQLException {
		super.doConnectionActions(conn);

		if (conn != null) {
			_supportsTransactions = conn.getMetaData().supportsTransactions();

			if (_supportsTransactions) {
				NSUserDefaults defaults = NSUserDefaults
						.standardUserDefaults();

				// One product, matched by name, always gets autocommit; others follow the
				// SGAutocommit preference.
				if (this.getDBProductName().indexOf("Sybase") != -1)
					conn.setAutoCommit(true);
				else
					conn.setAutoCommit(defaults.booleanForKey("SGAutocommit"));
			}
			this.changeToolbarImage(this._toolbar, "Connect - Not Connected",
					"Connect - Connected");
			this.finishTask();
			this.window().setTitle(this.windowTitleForDocumentDisplayName(_displayName));
			DatabaseMetaData metaData = conn.getMetaData();

			// Skipped when another thread is already running, so no schema build starts in that
			// case.
			if (_thread == null) {
				this.startTask();
				setMessageText("Building schema view...", false);
				browser.setEnabled(false);
				boolean filterEnabled = NSUserDefaults.standardUserDefaults()
						.booleanForKey("SGSchemaFilterEnabled");
				_thread = new SchemaBrowserThread(metaData, this
						.getConfiguration().user, this.getConfiguration().protocol, this
						.getConfiguration().getURL(), filterEnabled, this);
				_thread.start();
			}
		}
	}

	/**
	 * Only stores the schema and any error; updateAfterSetDatabaseSchema later reads both and
	 * updates the window.
	 */
	public void setDatabaseSchema(DatabaseSchema aDatabaseSchema, Exception e) {
		this.setDatabaseSchema(aDatabaseSchema);
		_schemaLoadException = e;
	}

	/**
	 * Applies a finished schema build. On failure the error is logged and shown; otherwise the
	 * browser is rebuilt from the new schema and every non-fatal exception is logged, with an
	 * alert sheet for InvalidClassException and ClassNotFoundException. The list is cleared so the
	 * same exceptions are not reported twice, and a path saved by refresh is selected again with
	 * browserClicked so the tabs show that object.
	 */
	public void updateAfterSetDatabaseSchema() {
		_thread = null;

		if (_schemaLoadException != null) {
			this.logException(_schemaLoadException);
			setMessageText(_schemaLoadException.getMessage(), true);
		} else {
			this.clearBrowserData();
			schemaBrowserDelegate.setSchemaFromCache(this.getDatabaseSchema());

			Vector exceptions = this.getDatabaseSchema().getNonFatalExceptions();

			if (exceptions != null) {
				for (int i = 0; i < exceptions.size(); i++) {
					if (exceptions.elementAt(i) instanceof java.io.InvalidClassException
							|| exceptions.elementAt(i) instanceof java.lang.ClassNotFoundException)
						NSAlertPanel
								.beginAlertSheet(
										null,
										null,
										null,
										null,
										this.window(),
										this, // modal delegate
										null, // end selector
										null, // dismiss selector
										null, // context info
										"An outdated filter for this schema was found, please recreate it.");
					this.logException((Exception) exceptions.elementAt(i));
				}
				exceptions.clear();
			}
			setMessageText("Schema loaded", false);
		}
		this.finishTask();
		browser.setEnabled(true);
		this._toolbar.validateVisibleItems();

		if (_savedBrowserPath != null) {
			browser.setPath(_savedBrowserPath);
			this._savedBrowserPath = null;
			this.browserClicked(browser);
		}
	}

	/**
	 * Only stores the error; updateAfterSchemaLoadFinished reports it.
	 */
	public void schemaLoadFinished(Exception e) {
		_schemaLoadException = e;
	}

	/**
	 * Needs _thread still set, since its ID picks the stopped image before the field is cleared. A
	 * reported error is reset to null afterwards, while a clean run empties the message line.
	 */
	public void updateAfterSchemaLoadFinished() {
		this.changeThreadStoppedImage(_thread.getID());
		_thread = null;

		if (_schemaLoadException != null) {
			this.setMessageText(_schemaLoadException.getMessage(), true);
			this.logException(_schemaLoadException);
		}
		browser.setEnabled(true);

		Vector exceptions = this.getDatabaseSchema().getNonFatalExceptions();

		if (exceptions != null) {
			for (int i = 0; i < exceptions.size(); i++) {
				// Only InvalidClassException brings up the outdated-filter alert here; every
				// exception is still logged.
				if (exceptions.elementAt(i) instanceof java.io.InvalidClassException)
					displayException("An outdated filter was found, please delete it or recreate it.",
							null);
				this.logException((Exception) exceptions.elementAt(i));
			}
			exceptions.clear();
		}
		this.finishTask();

		if (_schemaLoadException == null)
			this.setMessageText("", false);
		else
			_schemaLoadException = null;
		this._toolbar.validateVisibleItems();
	}

	void doConnectionClose() throws SQLException {
		this.window().setTitle(this.windowTitleForDocumentDisplayName(_displayName));
	}

	/**
	 * Reacts to a browser selection: the object at the full browser path picks the schema tab, tab
	 * 2 for a table, tab 1 for a procedure, and any other node resets to tab 0, which also empties
	 * the tab that was showing. The chosen inner tab is then filled through
	 * handleSelectedTabViewItem.
	 */
	public void browserClicked(NSBrowser sender) {
		// Get the last column path selected
		String columnPath = this.browser
				.pathToColumn(this.browser.lastVisibleColumn());

		this.getDatabaseSchema().getObjectFromSchema(columnPath);

		// Get the object selected in the last visible column, if it exists
		Object selectedObject = this.getDatabaseSchema().getObjectFromSchema(
				this.browser.path());
		this.setMessageText("", false);

		// Puts focus back on the recorded responder, which may be a script view if one was shown
		// last.
		if (this.window().firstResponder() != _defaultFirstResponder)
			this.window().makeFirstResponder(_defaultFirstResponder);

		// Update the tab view for the selected item
		if (selectedObject instanceof TableMetaData) {
			schemaTabView.selectTabViewItemAtIndex(2);
			this.handleSelectedTabViewItem(tableTabView, tableTabView.selectedTabViewItem());
		} else if (selectedObject instanceof ProcedureMetaData) {
			schemaTabView.selectTabViewItemAtIndex(1);
			this.handleSelectedTabViewItem(procedureTabView, procedureTabView
					.selectedTabViewItem());
		} else {
			this.resetSchemaTabView();
		}

		// Drops any tooltip left on the message line.
		if (infoText.toolTip() != null)
			this.infoText.setToolTip(null);
	}

	public void browserDoubleClicked(Object sender) {
		// Get the last column path selected
		String columnPath = this.browser
				.pathToColumn(this.browser.lastVisibleColumn());

		this.getDatabaseSchema().getObjectFromSchema(columnPath);

		// Get the object selected in the last visible column, if it exists
		Object selectedObject = this.getDatabaseSchema().getObjectFromSchema(
				this.browser.path());

		if (selectedObject instanceof TableMetaData) {
		}
	}

	/**
	 * Adds one row per column, turning numbers into strings and nullability into "true" or
	 * "false". If the schema returns no list, a message appears only when the connection is gone,
	 * and setStorageData is not reached. Errors are logged and shown rather than thrown.
	 */
	private void displayTableColumns(DatabaseSchema schema,
			TableMetaData tabledata) throws SQLException {
		this.clearDisplayColumns();
		try {
			Enumeration columns;
			Vector vec = schema.getTableColumns(this.getMetaData(), tabledata);

			if (vec == null) {
				if (this.getConnection() == null)
					this
							.setMessageText(
									"The connection to the database appears to be closed.",
									true);
				return;
			}
			columns = vec.elements();

			TableColumnMetaData colData = null;

			while (columns.hasMoreElements()) {
				colData = (TableColumnMetaData) columns.nextElement();
				_display_column_0.add(colData.getName());
				_display_column_1.add(colData.getDataTypeName());
				_display_column_2.add("" + colData.getColumnSize());
				_display_column_3.add("" + colData.getDecimalDigits());
				_display_column_4.add("" + colData.getRadix());
				_display_column_5.add(colData.getDefaultValue());
				_display_column_6.add("" + colData.getColumnIndex());
				_display_column_7.add(new Boolean(colData.isNullable())
						.toString());
				_display_column_8.add(colData.getRemarks());
			}
			_columnsTableStorage.setStorageData(_displayColumns,
					_columnColumns);
			columnsTableView.reloadData();
			columnsTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Walks the index map in key order and adds one row per index column, so an index on three
	 * columns yields three rows with the same index name. The position is stored as a Short, while
	 * the other numbers become strings.
	 */
	private void displayTableIndexes(DatabaseSchema schema,
			TableMetaData tabledata) throws SQLException {
		this.clearDisplayColumns();
		try {
			Iterator keys;
			TreeMap map = schema.getTableIndexes(this.getMetaData(), tabledata);
			Enumeration indexColumns = null;
			IndexColumnMetaData indexColumn = null;
			IndexMetaData indexMetaData = null;

			if (map != null) {
				keys = map.values().iterator();

				while (keys.hasNext()) {
					indexMetaData = (IndexMetaData) keys.next();
					indexColumns = indexMetaData.getColumns().elements();

					while (indexColumns.hasMoreElements()) {
						indexColumn = (IndexColumnMetaData) indexColumns
								.nextElement();
						_display_column_0.add(indexColumn.getIndexName());
						_display_column_1.add(new Short(indexColumn
								.getOrdinalPosition()));
						_display_column_2.add(indexColumn.getColumnName());
						_display_column_3.add(indexColumn.getTypeName());
						_display_column_4.add(indexColumn.getAscOrDesc());
						_display_column_5.add("" + indexColumn.getCardinality());
						_display_column_6.add(indexColumn.getFilterCondition());
					}
				}
			}
			_indexesTableStorage.setStorageData(_displayIndexes,
					_indexColumns);
			indexesTableView.reloadData();
			indexesTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Fills three shared lists: column name, key sequence as a string and key name.
	 */
	private void displayPrimaryKeyColumns(DatabaseSchema schema,
			TableMetaData tableData) throws SQLException {
		this.clearDisplayColumns();
		try {
			Vector vec = schema.getTablePrimaryKeys(this.getMetaData(), tableData);
			Enumeration primaryKeyEnum = vec.elements();
			PrimaryKeyMetaData primaryKeyData = null;

			while (primaryKeyEnum.hasMoreElements()) {
				primaryKeyData = (PrimaryKeyMetaData) primaryKeyEnum
						.nextElement();
				_display_column_0.add(primaryKeyData.getColumnName());
				_display_column_1.add(""
						+ primaryKeyData.getKeySequence());
				_display_column_2.add(primaryKeyData.getName());
			}
			_primaryKeyTableStorage.setStorageData(
					_displayPrimaryKey, this.primaryKeyColumns);
			primaryKeyTableView.reloadData();
			primaryKeyTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Each row joins the local column with the referenced key's column, name and table from
	 * getImportedPrimaryKeyMetaData, plus the update, delete and deferrability rule texts.
	 */
	private void displayForeignKeyColumns(DatabaseSchema schema,
			TableMetaData tableData) throws SQLException {
		this.clearDisplayColumns();
		try {
			Vector vec = schema.getTableForeignKeys(this.getMetaData(), tableData);
			Enumeration keyEnum = vec.elements();
			ForeignKeyMetaData keyData = null;
			PrimaryKeyMetaData primaryKeyData = null;

			while (keyEnum.hasMoreElements()) {
				keyData = (ForeignKeyMetaData) keyEnum.nextElement();
				primaryKeyData = keyData.getImportedPrimaryKeyMetaData();
				_display_column_0.add(keyData.getColumnName());
				_display_column_1.add(""
						+ keyData.getKeySequence());
				_display_column_2.add(keyData.getName());
				_display_column_3.add(primaryKeyData.getColumnName());
				_display_column_4.add(primaryKeyData.getName());
				_display_column_5.add(primaryKeyData.getTableName());
				_display_column_6.add(keyData.getUpdateRuleString());
				_display_column_7.add(keyData.getDeleteRuleString());
				_display_column_8.add(keyData.getDeferrabilityString());
			}
			_foreignKeysTableStorage.setStorageData(
					_displayForeignKeys, this._foreignKeyColumns);
			foreignKeysTableView.reloadData();
			foreignKeysTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Loads rows for the read-only grid. Without a connection nothing happens; while a thread runs
	 * no query starts, but the contextual column menu is still rebuilt.
	 */
	private void displayTableData(DatabaseSchema schema,
			TableMetaData tableData, String sort) throws SQLException {
		Statement statement = null;
		try {

			if (this.getConnectionRef() == null)
				return;
			else if (_thread == null) {

				// A null sort means a fresh load, so old rows and headers are cleared; a sorted
				// reload leaves the current rows showing until the new query replaces them.
				if (sort == null)
					clearTableData(dataTableView, _dataTableStorage);
				String browserPath = browser.path();
				String query = tableData.getDataTableQuery(schema, this
						.getMetaData(), browserPath, sort);

				if (query != null) {
					browser.setEnabled(false);
					statement = this.createStatement();
					this.setStatementOptions(statement);
					setMessageText("Executing...", false);
					startTask();
					NSUserDefaults defaults = NSUserDefaults
							.standardUserDefaults();
					int clobSize = defaults.integerForKey("SGCLOBSize");
					boolean showNulls = defaults
							.booleanForKey("SGNullDisplay");
					// The thread gets the CLOB size and null-display preferences and the simple
					// JDBC flag from the connection settings.
					_thread = new SQLQueryThread(query, statement, clobSize,
							showNulls, this.getConnectionSettings()
									.getSimpleJDBC(), this);
					_thread.start();
				}
			}
			// Attaches a contextual menu listing the table's columns; choosing one calls
			// addRemoveTableColumn.
			dataTableView.setMenu(buildMenuForTable(schema, tableData));
		} catch (Exception e) {
			// On failure the query is reported as finished with the error, the busy state is
			// undone and the statement, if one was created, is closed.
			e.printStackTrace();
			this.queryThreadFinished(null, null, null, e);
			setMessageText(e.getMessage(), true);
			this.finishTask();
			browser.setEnabled(true);

			try {

				if (statement != null)
					statement.close();
			} catch (Exception ex) {
				this.logException(ex);
			}
		}
	}

	/**
	 * Editable variant: runs the query on a scroll-insensitive statement through ResultSetThread,
	 * and updateAfterResultSetThreadFinished later gives the resulting ResultSet and Statement to
	 * _resultSetTableStorage.
	 */
	private void displayTableDataFromResultSet(DatabaseSchema schema,
			TableMetaData dbObject, String sort) throws SQLException {
		Statement statement = null;
		try {

			if (this.getConnection() == null)
				return;
			else if (_thread == null) {

				// A fresh load resets headers to the clean set; a sorted reload only empties the
				// rows and keeps the headers.
				if (sort == null)
					this.clearResultSetTableData(dataTableView,
							_resultSetTableStorage);
				else
					_resultSetTableStorage.clear();
				String browserPath = browser.path();
				String query = dbObject.getDataTableQuery(schema, this
						.getMetaData(), browserPath, sort);

				if (query != null) {
					this.startTask();
					setMessageText("Executing...", false);
					browser.setEnabled(false);
					statement = this.createStatement(true,
							ResultSet.TYPE_SCROLL_INSENSITIVE);
					this.setStatementOptions(statement);
					_thread = new ResultSetThread(query, statement, this);
					_thread.start();
				}
			}
			dataTableView
					.setMenu(buildMenuForTable(schema, dbObject));
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
			this.finishTask();
			browser.setEnabled(true);

			try {

				if (statement != null)
					statement.close();
			} catch (Exception ex) {
				this.logException(ex);
			}
		}
	}

	/**
	 * Shows a procedure's source, fetching it once and caching it on the ProcedureMetaData. The
	 * helper class is chosen by database product name for two vendors and by driver name for a
	 * third; any other database only gets a message. Without a connection the script stays empty,
	 * and the not-found message is shown.
	 */
	private void displayProcedureText(DatabaseSchema schema,
			ProcedureMetaData procData) throws Exception {
		String scriptText = "";

		if (procData.getProcedureScript() == null) {
			if (this.getDBProductName().indexOf("Oracle") != -1) {
				if (this.getConnectionRef() != null) {
					scriptText = OracleStoredProcedure
							.getProcedureText(procData, this
									.getMetaData(), this.getConnectionRef());
					procData.setProcedureScript(scriptText);
				}
			} else if (this.getDriverName().indexOf("SQLServer") != -1) {
				if (this.getConnectionRef() != null) {
					scriptText = SQLServerStoredProcedure.getProcedureText(
							procData, this.getMetaData(), this
									.getConnectionRef());
					procData.setProcedureScript(scriptText);
				}
			} else if (this.getDBProductName().indexOf("Sybase") != -1) {
				if (this.getConnectionRef() != null) {
					scriptText = SybaseStoredProcedure.getProcedureText(
							procData, this.getMetaData(), this
									.getConnectionRef());
					procData.setProcedureScript(scriptText);
				}
			} else {
				this.setMessageText(
						"Stored procedure script display not supported",
						false);
				return;
			}

			} else {
				scriptText = procData.getProcedureScript();
			}

			// With coloring on, the view is emptied and restyled before the new text is set and
			// then restyled again.
			if (!scriptText.equals("")) {

				if (this._syntaxColoringEnabled) {
					procedureScriptTextView.setString("");
					_sqlStylizer.stylizeText();
				}
				procedureScriptTextView.setString(scriptText);

				if (this._syntaxColoringEnabled)
					_sqlStylizer.stylizeText();
				// Focus returns to this view on the next browser click.
				_defaultFirstResponder = procedureScriptTextView;
			} else {
				procedureScriptTextView.setString("");

				if (this._syntaxColoringEnabled)
					_sqlStylizer.stylizeText();
				setMessageText(
						"Insufficient privledges or script not found",
						true);
			}
		}

	/**
	 * Fetches the column list first when the table has none yet, then shows getTableScript in the
	 * table script view, restyling it when coloring is on.
	 */
	private void displayTableText(DatabaseSchema schema, TableMetaData tableData)
			throws Exception {
		String scriptText = "";

		if (tableData.getColumns() == null)
			schema.getTableColumns(this.getMetaData(), tableData);
		scriptText = tableData.getTableScript();

		if (!scriptText.equals("")) {

			if (this._syntaxColoringEnabled) {
				tableScriptTextView.setString("");
				_sqlStylizer.stylizeText();
			}
			tableScriptTextView.setString(scriptText);

			if (this._syntaxColoringEnabled)
				_sqlStylizer.stylizeText();
			_defaultFirstResponder = tableScriptTextView;
		} else {
			tableScriptTextView.setString("");

			if (this._syntaxColoringEnabled)
				_sqlStylizer.stylizeText();
		}
	}

	/**
	 * Starts the export grid with one row per column: the popup index is the JDBC column index
	 * minus one, so column index 3 selects popup item 2, and the criteria is empty. This lines up
	 * with the menu from buildMenuForTableColumns only while both keep the schema's column order.
	 */
	private void displayExportTableColumns(DatabaseSchema schema,
			TableMetaData tabledata) throws SQLException {
		this.clearDisplayColumns();
		try {
			Enumeration columns;
			Vector vec = schema.getTableColumns(this.getMetaData(), tabledata);

			if (vec == null) {
				if (this.getConnection() == null)
					this
							.setMessageText(
									"The connection to the database appears to be closed.",
									true);
				return;
			}
			columns = vec.elements();

			TableColumnMetaData colData = null;

			while (columns.hasMoreElements()) {
				colData = (TableColumnMetaData) columns.nextElement();
				_display_column_0
						.add(new Integer(colData.getColumnIndex() - 1));
				_display_column_1.add("");
			}
			_exportTableStorage.setStorageData(_displayColumns,
					_exportColumns);
			exportTableView.reloadData();
			exportTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Pairs each table column with the import file column at the same position, and table columns
	 * past the end of the file's list get an empty string. Table columns A, B, C with file columns
	 * X, Y give rows A/X, B/Y and C/empty; a null list leaves every import column empty.
	 */
	private void displayImportTableColumns(DatabaseSchema schema,
			TableMetaData tabledata, ArrayList importColumnArrayList)
			throws SQLException {
		this.clearDisplayColumns();
		try {
			Enumeration columns;
			Vector vec = schema.getTableColumns(this.getMetaData(), tabledata);

			if (vec == null) {
				if (this.getConnection() == null)
					this
							.setMessageText(
									"The connection to the database appears to be closed.",
									true);
				return;
			}
			columns = vec.elements();

			TableColumnMetaData colData = null;
			int index = 0;
			int importSize = 0;

			if (importColumnArrayList != null)
				importSize = importColumnArrayList.size();

			while (columns.hasMoreElements()) {
				colData = (TableColumnMetaData) columns.nextElement();
				_display_column_0.add(colData.getName());

				if (importColumnArrayList != null) {

					if (index < importSize)
						_display_column_1.add(importColumnArrayList
								.get(index));
					else
						_display_column_1.add("");
				} else
					_display_column_1.add("");
				index++;
			}
			_importTableStorage.setStorageData(_displayColumns,
					this._importColumns);
			importTableView.reloadData();
			importTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}
	}

	/**
	 * Fills nine lists per parameter: name, column type, data type, precision, length, radix,
	 * scale, nullability and remarks, with the numbers as strings.
	 */
	private void displayProcedureParameters(DatabaseSchema schema,
			ProcedureMetaData procData) throws SQLException {
		this.clearDisplayColumns();

		try {
			Vector vec = schema.getProcedureColumns(this.getMetaData(), procData,
					procData.getSchema(), procData.getCatalog(), procData
							.getName());
			Enumeration procedureColumnsEnum = vec.elements();

			ProcedureColumnMetaData procColMetaData = null;

			while (procedureColumnsEnum.hasMoreElements()) {
				procColMetaData = (ProcedureColumnMetaData) procedureColumnsEnum
						.nextElement();
				_display_column_0.add(procColMetaData.getName());
				_display_column_1
						.add(procColMetaData.getColumnTypeString());
				_display_column_2.add(procColMetaData.getDataTypeName());
				_display_column_3.add(""
						+ procColMetaData.getPrecision());
				_display_column_4.add(""
						+ procColMetaData.getLength());
				_display_column_5
						.add("" + procColMetaData.getRadix());
				_display_column_6
						.add("" + procColMetaData.getScale());
				_display_column_7.add(procColMetaData.getNullableString());
				_display_column_8.add(procColMetaData.getRemarks());
			}
			_parametersTableStorage.setStorageData(_displayColumns,
					_procedureColumns);
			parametersTableView.reloadData();
			parametersTableView.setNeedsDisplay(true);
		} catch (Exception e) {
			this.logException(e);
			setMessageText(e.getMessage(), true);
		}

	}

	/**
	 * Only stores what the result-set thread produced; updateAfterResultSetThreadFinished uses it.
	 */
	void resultSetThreadFinished(Statement statement, ResultSet resultSet,
		NSMutableDictionary resultData, Exception exception) {
		_resultSetThreadStatement = statement;
		_resultSetThreadResultSet = resultSet;
		_resultSetThreadResultData = resultData;
		_resultSetThreadException = exception;
	}

	/**
	 * On error the grid is reset and the failure actions run. On success, column names with double
	 * quotes turned into spaces (a quoted ID becomes " ID ") become grid identifiers, and the live
	 * ResultSet and Statement go to _resultSetTableStorage with the null-display and CLOB-size
	 * preferences. The finally block always clears _thread, ends the task, re-enables the browser
	 * and nulls the handoff fields.
	 */
	void updateAfterResultSetThreadFinished() {
		try {

			if (_resultSetThreadException != null) {
				this.clearResultSetTableData(dataTableView,
						this._resultSetTableStorage);
				this.logException(_resultSetThreadException);
				setMessageText(_resultSetThreadException.getMessage(), true);
				this.doSetResultSetFailsActions();
			} else {
				ResultSetMetaData md = _resultSetThreadResultSet.getMetaData();
				int columnCount = md.getColumnCount();
				NSMutableArray columnsArray = new NSMutableArray();

				for (int i = 1; i <= columnCount; i++) {
					columnsArray.addObject(md.getColumnName(i).replace('"',
							' '));
				}
				TableViewUtils.setTableColumnIdentifiers(dataTableView,
						columnsArray);
				_resultSetTableStorage.setTableStorage(
						_resultSetThreadResultSet, _resultSetThreadStatement,
						columnsArray);
				NSUserDefaults defaults = NSUserDefaults
						.standardUserDefaults();
				this._resultSetTableStorage.setDisplayStringForNulls(defaults
						.booleanForKey("SGNullDisplay"));
				this._resultSetTableStorage.setClobSize(defaults
						.integerForKey("SGCLOBSize"));
				TableViewUtils.reloadTable(dataTableView);
				String results = (String) _resultSetThreadResultData
						.objectForKey("Elapsed Summary");

				if (results != null)
					this.setMessageText(results, false);
			}
			this.finishTask();
			_resultSetThreadStatement = null;
			_resultSetThreadResultSet = null;
			_resultSetThreadResultData = null;
			_resultSetThreadException = null;
		} catch (Exception e) {
			this.logException(e);

			// The handoff fields are still set here, so the thread's statement can be closed
			// before finally nulls them.
			try {

				if (_resultSetThreadStatement != null)
					_resultSetThreadStatement.close();
			} catch (Exception ex) {
				this.logException(ex);
			}
		} finally {
			_thread = null;
			this.finishTask();
			browser.setEnabled(true);
			_resultSetThreadStatement = null;
			_resultSetThreadResultSet = null;
			_resultSetThreadResultData = null;
			_resultSetThreadException = null;
		}
	}

    /**
     * Commits on the current connection, then marks the transaction closed and refreshes the
     * status indicator; a failure is logged and shown in an alert.
     */
    public void commit(NSButton sender) {
        try {
            Connection conn = this.getConnection();

            if (conn != null) {
                conn.commit();
                this.closeTransaction();
                this.updateStatusIndicators();
                setMessageText("Transaction committed", false);
            }
        } catch (java.sql.SQLException e) {
            this.logException(e);
            this.displayException("An error occurred: The transaction could not be committed: ", e);
        }

    }

    /**
     * Same steps as commit, but rolls the transaction back.
     */
    public void rollback(NSButton sender) {
        try {
            Connection conn = this.getConnection();
            if (conn != null) {
                conn.rollback();
                this.closeTransaction();
                this.updateStatusIndicators();
                setMessageText("Transaction rolled back", false);
            }
        } catch (java.sql.SQLException e) {
            this.logException(e);
            this.displayException("An error occurred: The transaction could not be rolled back: ", e);
        }
    }

	/**
	 * Flips the schema's filter on or off. A filter that limits what is fetched needs a fresh load
	 * from the database through refresh; otherwise the browser is rebuilt from the cached schema.
	 */
	public void toggleFilterEnabled(Object sender) {
		DatabaseSchemaFilter filter = null;

		try {
			DatabaseSchema schema = schemaBrowserDelegate
					.getDatabaseSchema();
			schema.setFilterEnabled(!schema.getFilterEnabled(), this
					.getMetaData());
			filter = schema.getCurrentFilter();
		} catch (Exception e) {
			this.logException(e);
		}

		if (filter.getFetchFilterEnabled())
			this.refresh(null);
		else
			this.updateSchema();
	}

	/**
	 * Only edits in this window's result-set storage count. With autocommit off, an edit marks a
	 * transaction open, so commit, rollback and the close checks know about it.
	 */
	public void tableModified(NSNotification notification) {

		if (notification.object() == _resultSetTableStorage) {

			if (!(NSUserDefaults.standardUserDefaults()
					.booleanForKey("SGAutocommit"))) {
				this.openTransaction();
				this.updateStatusIndicators();
			}
		}
	}

	/**
	 * Every filter change, from any sender, is written out through saveFilters.
	 */
	public void schemaFilterModified(NSNotification notification) {
		try {
			DatabaseSchema schema = this.getDatabaseSchema();

			if (schema != null)
				schema.saveFilters();
		} catch (Exception e) {
			this.logException(e);
		}
	}

	/**
	 * Does nothing when the storage is already clean: no ResultSet, no Statement and headers that
	 * are the very _cleanColumns object, compared by identity.
	 */
	void clearResultSetTableData(NSTableView theTableView,
			ResultSetTableStorage theTableStorage) {

		if (theTableStorage.getResultSet() != null
				|| theTableStorage.getStatement() != null
				|| theTableStorage.getColumnIdentifiers() != _cleanColumns) {
			theTableStorage.clear();
			theTableStorage.setTableStorage(null, null, _cleanColumns);
			TableViewUtils.setTableColumnIdentifiers(theTableView,
					_cleanColumns);
			TableViewUtils.reloadTable(theTableView);
		}
	}

	/**
	 * After a successful load, reselects the column that was selected when a sort was requested.
	 */
	void doSetResultSetDefaultsActions() {
		super.doSetResultSetDefaultsActions();
		browser.setEnabled(true);
		if (this._savedSelectedTableColumn != -1) {
			this.dataTableView
					.selectColumn(this._savedSelectedTableColumn, false);
			this._savedSelectedTableColumn = -1;
		}
	}

	void doSetResultSetFailsActions() {
		super.doSetResultSetFailsActions();
		browser.setEnabled(true);
		this._savedSelectedTableColumn = -1;
	}

	/**
	 * Reacts when another browser window on the same URL reloads its schema: this window resets
	 * its tabs and rebuilds its browser from its own schema object. The posted object must be a
	 * BrowserWindowController.
	 */
	public void schemaDidReload(NSNotification notification) {
		BrowserWindowController wc = (BrowserWindowController) notification
				.object();

		if (wc != this
				&& wc.getConfiguration().getURL().equals(
						this.getConfiguration().getURL())) {
			this.resetSchemaTabView();
			schemaBrowserDelegate.setSchemaFromCache(null);
			this.setMessageText("", false);
			schemaBrowserDelegate.setSchemaFromCache(this.getDatabaseSchema());
		}
	}

	/**
	 * Reloads the schema from the database with the current filter setting, remembering the
	 * browser path so updateAfterSetDatabaseSchema can select it again.
	 */
	public void refresh(NSButton sender) {
		try {
			_savedBrowserPath = browser.path();
			this.clearBrowserData();
			boolean filterEnabled = false;

			if (this.getDatabaseSchema() != null)
				filterEnabled = this.getDatabaseSchema().getFilterEnabled();
			if (_thread == null) {
				this.startTask();
				this.setMessageText("Building schema view...", false);
				_thread = new SchemaBrowserThread(this.getMetaData(), this
						.getConfiguration().user, this.getConfiguration().protocol, this
						.getConfiguration().getURL(), filterEnabled, this);
				_thread.start();
			}
		} catch (Exception e) {
			this.logException(e);
			this.setMessageText(e.getMessage(), true);
		}

	}

	/**
	 * Rebuilds the browser from the cached schema without querying the database.
	 */
	public void updateSchema() {

		try {
			this.clearBrowserData();
			schemaBrowserDelegate.setSchemaFromCache(this.getDatabaseSchema());
		}

		catch (Exception e) {
			this.logException(e);
			this.setMessageText(e.getMessage(), true);
		}

	}

	/**
	 * Resets the tabs, empties the browser and clears the message line.
	 */
	void clearBrowserData() {
		this.resetSchemaTabView();
		schemaBrowserDelegate.setSchemaFromCache(null);
		this.setMessageText("", false);
	}

	/**
	 * Starts a SchemaBrowserThread on the existing schema to load every object; needs both a
	 * schema and a connection.
	 */
	public void loadEntireSchema(Object sender) {
		try {

			if (this.getDatabaseSchema() == null || this.getConnection() == null)
				return;
			else if (_thread == null) {
				this.startTask();
				this.setMessageText("Loading all schema objects...", false);
				browser.setEnabled(false);
				_thread = new SchemaBrowserThread(this.getMetaData(), this
						.getDatabaseSchema(), this);

				_thread.start();
			}
		} catch (Exception e) {
			this.logException(e);
			this.setMessageText(e.getMessage(), true);
		}
	}

	public void displayInfo(NSButton sender) {
		AppDelegate app = (AppDelegate) NSApplication.sharedApplication()
				.delegate();
		app.showDatabaseMetaDataBrowser(this);
	}

	/**
	 * Switches the data grid between read-only and editable. An open transaction must be committed
	 * or rolled back first, and a cancel leaves the mode unchanged. Both storages return to clean
	 * headers, so rows must be loaded again in the new mode.
	 */
	public void toggleCanEditTableData(Object sender) {
		if (!this.checkForOpenTransactions())
			return;
		_canEditTableData = !_canEditTableData;
		dataTableView.deselectAll(this);

		if (!_canEditTableData) {
			_dataTableStorage.initTableStorage(_cleanColumns);
			dataTableView.setDataSource(_dataTableStorage);
			_resultSetTableStorage
					.setTableStorage(null, null, _cleanColumns);
			_cornerImageView.setImage(IconCache.getInstance().getIcon(
					"TableNotEditable"));
		} else {
			_resultSetTableStorage
					.setTableStorage(null, null, _cleanColumns);
			dataTableView.setDataSource(_resultSetTableStorage);
			_cornerImageView.setImage(IconCache.getInstance().getIcon(
					"TableEditable"));
		}
		_savedSelectedTableColumn = -1;
		dataTableView.reloadData();
		dataTableView.setNeedsDisplay(true);
		this.setMessageText("", false);
	}

	/**
	 * With a schema already shown, asks before clearing it, and the answer arrives in
	 * loginSheetDidEnd; otherwise the login sheet opens at once.
	 */
	public void login(Object sender) {
		if (schemaBrowserDelegate.getDatabaseSchema() != null)
			NSAlertPanel
					.beginAlertSheet(
			        null,
			        null,
			        null,
			        "Cancel",
			        this.window(),
					this, // modal delegate
					null, // end selector
					new NSSelector("loginSheetDidEnd", new Class[] {
							this.getClass(), Integer.TYPE }), null,
					"Clear the current Schema and load another one?");
		else
			this.displayLoginSheet();
	}

	/**
	 * Continues only for the default button and only when closeConnection reports success.
	 */
	public void loginSheetDidEnd(Object sender, int returnCode) {
		if (returnCode == NSAlertPanel.DefaultReturn) {
			if (this.closeConnection()) {
				this.clearBrowserData();
				this.displayLoginSheet();
			}
		}
	}

    public void workingOfflineSheet(Object sender, int returnCode) {
        if (returnCode == NSAlertPanel.DefaultReturn)
            AppDelegate.setWorkingOnline(true);
    }

	/**
	 * Opens the fetch filter editor on the current filter, creating one by enabling filtering when
	 * none exists. runModalForWindow blocks until the editor ends the modal session; endSheet then
	 * triggers didEndEditFetchFilters.
	 */
	public void editFetchFilters(Object sender) {
		FetchFiltersWindowController ffwc = FetchFiltersWindowController
				.getInstance();
		NSApplication app = NSApplication.sharedApplication();
		NSWindow filtersWindow = ffwc.window();
		DatabaseSchemaFilter filter = this.getDatabaseSchema()
				.getCurrentFilter();

		if (filter != null) {
			ffwc.setFilter(filter);
		} else {

			try {
				this.getDatabaseSchema().setFilterEnabled(true,
						this.getMetaData());
				ffwc.setFilter(this.getDatabaseSchema().getCurrentFilter());
			} catch (Exception e) {
				this.logException(e);
			}
		}
		app.beginSheet(filtersWindow, this.window(), this, // modalDelegate
				new NSSelector("didEndEditFetchFilters", new Class[] { BrowserWindowController.class }), // didEndSelector
				null);
		app.runModalForWindow(filtersWindow);
		app.endSheet(filtersWindow);
		filtersWindow.close();
	}

	/**
	 * After OK the filters are exported, and a filter that limits fetching triggers a reload.
	 */
	public void didEndEditFetchFilters(Object sender) {

		if (FetchFiltersWindowController.getInstance().getOKClicked()) {
			DatabaseSchemaFilter filter = this.getDatabaseSchema()
					.getCurrentFilter();

			try {
				this.getDatabaseSchema().exportFilters();
			} catch (Exception e) {
				this.logException(e);
			}

			if (filter.getFetchFilterEnabled())
				this.refresh(null);
		}
	}

	/**
	 * Puts the text of the selected browser cell on the general pasteboard as a plain string.
	 */
	public void copy(Object sender) {
		NSPasteboard pboard = NSPasteboard.generalPasteboard();

		String[] typesArray = { NSPasteboard.StringPboardType, };
		pboard.declareTypes(new NSArray(typesArray), null);
		pboard.setStringForType(this.browser.selectedCell().stringValue(),
				NSPasteboard.StringPboardType);
	}

	/**
	 * While a thread runs, this action cancels it after a 5 millisecond pause instead of
	 * exporting. Otherwise the save panel opens in the user's Documents folder with the last file
	 * name, and the chosen path is remembered for the next import or export.
	 */
	public void exportSchema(Object sender) {
		if (_thread != null) {
			try {
				int sleepMillis = 5;
				AbstractThread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				this.logException(e);
			}
			_thread.cancel();
			return;
		}
		_schemaExportFileName = "schema.ser";
		NSSavePanel panel = NSSavePanel.savePanel();
		int result = panel.runModalInDirectory(System
				.getProperty("user.home")
				+ "/Documents", _schemaExportFileName);

		if (result == NSPanel.OKButton) {
			_schemaExportFileName = panel.filename();

			try {

				if (_thread == null
						&& this.getDatabaseSchema() != null) {
					browser.setEnabled(false);
					this.startTask();
					this.setMessageText("Exporting schema...", false);
					_thread = new SchemaBrowserThread(this.getMetaData(),
							this.getDatabaseSchema(), _schemaExportFileName, this);

					_thread.start();
					this
							.changeThreadStartedImage(_thread.getID());
				}
			} catch (Exception e) {
				this.logException(e);
				this.setMessageText(e.getMessage(), true);
			}
		}
	}

	/**
	 * Opens a saved schema file; the panel suggests the last export name, and the thread reads the
	 * schema from that file.
	 */
	public void importSchema(Object sender) {

		NSOpenPanel panel = NSOpenPanel.openPanel();
		int result = panel.runModalInDirectory(System
				.getProperty("user.home")
				+ "/Documents", this._schemaExportFileName, (NSArray) null);

		if (result == NSPanel.OKButton) {
			String filename = panel.filename();

			try {

				if (_thread == null) {
					this.startTask();
					this.setMessageText("Importing schema...", false);
					browser.setEnabled(false);
					_thread = new SchemaBrowserThread(filename, this);
					_thread.start();
				}
			} catch (Exception e) {
				this.logException(e);
				this.setMessageText(e.getMessage(), true);
			}
		}
	}

	/**
	 * Adds the selected node to the filter, then redraws. For a nested path such as /a/b/c the
	 * browser moves to /a/b and reloads the column that was selected; a path whose only slash is
	 * its first character rebuilds the whole browser.
	 */
	public void excludeNode(Object sender) {
		String objectToAdd = this.browser.path();

		try {
			this.getDatabaseSchema().addNodeToFilter(objectToAdd,
					this.getMetaData());
		} catch (Exception e) {
			this.logException(e);
		}
		int index = objectToAdd.lastIndexOf("/");

		if (index != 0) {
			String truncPath = objectToAdd.substring(0, index);
			int selectedColumn = this.browser.selectedColumn();
			this.browser.setPath(truncPath);
			this.browser.reloadColumn(selectedColumn);
		} else {
			this.updateSchema();
		}
		this.resetSchemaTabView();
	}

	/**
	 * Reverse of excludeNode: removes the selected node from the filter and redraws the same way.
	 */
	public void includeNode(Object sender) {
		String objectToRemove = this.browser.path();

		try {
			this.getDatabaseSchema().addRemoveFilteredNode(objectToRemove,
					this.getMetaData(), false);
		} catch (Exception e) {
			this.logException(e);
		}
		int index = objectToRemove.lastIndexOf("/");

		if (index != 0) {
			String truncPath = objectToRemove.substring(0, index);
			int selectedColumn = this.browser.selectedColumn();
			this.browser.setPath(truncPath);
			this.browser.reloadColumn(selectedColumn);
		} else {
			this.updateSchema();
		}
		this.resetSchemaTabView();
	}

	/**
	 * Handles a column item from the data grid's contextual menu. Checked means shown, and the
	 * item still carries its state from before the click, so choosing a checked column adds it to
	 * this table path's ignored set and choosing an unchecked one removes it. A filter is created
	 * when none exists, and filters are saved after each change.
	 */
	public void addRemoveTableColumn(NSMenuItem menuItem) {
		String pathToTableObject = this.browser.path();

		int state = menuItem.state();
		boolean isChecked = state == NSCell.OnState;

		try {
			DatabaseSchemaFilter schemaFilter = this.getDatabaseSchema()
					.getCurrentFilter();

			if (schemaFilter == null) {
				this.getDatabaseSchema().setFilterEnabled(true,
						this.getMetaData());
				schemaFilter = this.getDatabaseSchema().getCurrentFilter();
			}
			// Column filters keyed by table path
			Hashtable tableColumnFilters = schemaFilter
					.getTableColumnFilters();

			// Get the hashSet for the current table
			HashSet tableColumnFilter = (HashSet) tableColumnFilters
					.get(pathToTableObject);

			if (tableColumnFilter == null) {
				tableColumnFilter = new HashSet();
				tableColumnFilters.put(pathToTableObject, tableColumnFilter);
			}

			if (isChecked)
				tableColumnFilter.add(menuItem.title());
			else
				tableColumnFilter.remove(menuItem.title());
			this.getDatabaseSchema().saveFilters();
		} catch (Exception e) {
			this.logException(e);
		}
	}

	/**
	 * Sorts table data on a header click. Clicking the same column alternates direction, and
	 * another column starts again at ASC: NAME gives NAME ASC, NAME again gives NAME DESC, then
	 * NAME ASC, and clicking AGE next gives AGE ASC. The selected column is kept so the reload can
	 * reselect it.
	 */
	public void tableViewDidClickTableColumn(NSTableView aTableView,
			NSTableColumn aTableColumn) {
		try {
			aTableColumn.headerCell();

			String theColumnIdentifier = (String) aTableColumn.identifier();
			String sortClause = null;

			if (_sortColumn != null) {

				// Drops the previous clause when it belongs to another column; the test is a
				// prefix match on the identifier.
				if (!_sortColumn.startsWith(theColumnIdentifier))
					_sortColumn = null;
			}

			if (_sortColumn == null) {
				sortClause = new StringBuffer().append(theColumnIdentifier)
						.append(" ASC").toString();
				_sortColumn = sortClause;
			} else {

				if (_sortColumn.endsWith("DESC"))
					sortClause = new StringBuffer().append(
							theColumnIdentifier).append(" ASC").toString();
				else
					sortClause = new StringBuffer().append(
							theColumnIdentifier).append(" DESC").toString();
				_sortColumn = sortClause;
			}
			_savedSelectedTableColumn = aTableView.selectedColumn();

			if (_canEditTableData) {
				this.displayTableDataFromResultSet(this
						.getDatabaseSchema(), (TableMetaData) this
						.getDatabaseSchema().getObjectFromSchema(
								this.browser.path()), sortClause);
			} else {
				this.displayTableData(this.getDatabaseSchema(),
						(TableMetaData) this.getDatabaseSchema()
								.getObjectFromSchema(this.browser.path()),
						sortClause);
			}
		} catch (Exception e) {
			this.logException(e);
		}
	}

	/**
	 * Column selection is refused with a beep while a thread runs.
	 */
	public boolean tableViewShouldSelectTableColumn(NSTableView aTableView,
			NSTableColumn aTableColumn) {
		if (_thread != null) {
			NSApplication.beep();
			return false;
		}
		return true;
	}

	/**
	 * Asks what to do with an open transaction: Commit is the default button, Cancel the alternate
	 * and Rollback the other. Returns false when the user cancels or when commit or rollback
	 * throws, and true when no transaction is open.
	 */
	boolean checkForOpenTransactions() {
		boolean continueAction = true;

		try {

			if (this.transactionOpen()) {
				int result = NSAlertPanel
						.runCriticalAlert(null,
								"You have an open transaction. What would you like to do?",
								"Commit", "Cancel", "Rollback");

				if (result == NSAlertPanel.DefaultReturn)
					this.getConnection().commit();
				else if (result == NSAlertPanel.OtherReturn)
					this.getConnection().rollback();
				else
					continueAction = false;
				if (continueAction == true)
					this.closeTransaction();
				this.updateStatusIndicators();
			}
		} catch (java.sql.SQLException e) {
			continueAction = false;
			this.logException(e);
		}
		return continueAction;
	}

	NSProgressIndicator getProgressIndicator() {
		return this.progressIndicator;
	}

	NSBox getProgressIndicatorBox() {
		return this.progressIndicatorBox;
	}

	NSTextField getInfoTextField() {
		return this.infoText;
	}

	NSTableView getResultsTableView() {
		return this.dataTableView;
	}

	TableStorage getResultsTableStorage() {
		return this._dataTableStorage;
	}

	NSImageView getStatusIndicatorImageView() {
		return this.statusIndicatorImageView;
	}

	/**
	 * Returns an empty string when the metadata call fails, so the indexOf checks simply miss.
	 */
	private String getDBProductName() {
		String result = "";

		try {
			result = getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			this.logException(e);
		}
		return result;
	}

	private String getDriverName() {
		String result = "";

		try {
			result = this.getMetaData().getDriverName();
		} catch (Exception e) {
			this.logException(e);
		}
		return result;
	}

	/**
	 * One checkable item per column, each calling addRemoveTableColumn on this controller. Columns
	 * in the table's ignored set are unchecked and the rest checked; when the table has no ignored
	 * set, items keep the state a new NSMenuItem starts with.
	 */
	private NSMenu buildMenuForTable(DatabaseSchema schema,
			TableMetaData tableData) throws Exception {
		Class[] classArray = new Class[] { BrowserWindowController.class };

		Enumeration columns = null;
		NSMenuItem menuItem = null;
		NSMenu menu = new NSMenu(tableData.getName());
		columns = schema.getTableColumns(this.getMetaData(), tableData)
				.elements();
		TableColumnMetaData colData = null;
		DatabaseSchemaFilter filter = this.getDatabaseSchema()
				.getCurrentFilter();
		String currentNode = this.browser.path();
		HashSet ignoredColumns = null;

		if (filter != null)
			ignoredColumns = (HashSet) filter.getTableColumnFilters()
					.get(currentNode);

		while (columns.hasMoreElements()) {
			colData = (TableColumnMetaData) columns.nextElement();
			menuItem = menu
					.addItem(colData.getName(), new NSSelector(
							"addRemoveTableColumn", classArray), "");
			menuItem.setTarget(this);

			if (ignoredColumns != null) {
				menuItem.setState(ignoredColumns.contains(colData.getName()) ? NSCell.OffState
						: NSCell.OnState);
			}
		}
		return menu;
	}

	/**
	 * Plain items naming the columns in schema order, used as popup choices in the export grid,
	 * whose stored value is an item index.
	 */
	private NSMenu buildMenuForTableColumns(DatabaseSchema schema,
			TableMetaData tableData) throws Exception {
		Enumeration columns = null;
		NSMenu menu = new NSMenu(tableData.getName());
		columns = schema.getTableColumns(this.getMetaData(), tableData)
				.elements();

		TableColumnMetaData colData = null;

		while (columns.hasMoreElements()) {
			colData = (TableColumnMetaData) columns.nextElement();
			menu.addItem(colData.getName(), null, "");
		}
		return menu;
	}

	/**
	 * Menu of file column names; a null list still yields one blank item.
	 */
	private NSMenu buildMenuForTableImportColumns(ArrayList options) {
		NSMenu menu = new NSMenu("Import Columns");

		if (options == null) {
			menu.addItem("", null, "");
			return menu;
		}

		for (int i = 0; i < options.size(); i++) {
			menu.addItem((String) options.get(i), null, "");
		}
		return menu;
	}

	/**
	 * Menu of the given strings, in list order.
	 */
	private NSMenu buildMenuForTableColumnTypes(ArrayList options)
			throws Exception {
		NSMenu menu = new NSMenu("Table Types");

		for (int i = 0; i < options.size(); i++) {
			menu.addItem((String) options.get(i), null, "");
		}
		return menu;
	}

	public void setBrowserEnabled(boolean enabled) {
		this.browser.setEnabled(enabled);
	}

	/**
	 * Before a switch, empties the tab being left; during a thread the switch is refused with a
	 * beep.
	 */
	public boolean tabViewShouldSelectTabViewItem(NSTabView theTabView,
			NSTabViewItem theTabViewItem) {
		if (_thread == null) {
			this.clearDisplayObjectForCurrentTab(theTabView);
			return true;
		}
		NSApplication.beep();
		return false;
	}

	public void tabViewDidSelectTabViewItem(NSTabView tabView,
			NSTabViewItem tabViewItem) {
		this.handleSelectedTabViewItem(tabView, tabViewItem);
	}

	/**
	 * Fills the tab at the given index for the object at the browser path. Any tab view other than
	 * tableTabView is treated as the procedure view, so the selected object must be a
	 * ProcedureMetaData there and a TableMetaData here.
	 */
	public void handleSelectedTabViewItem(NSTabView theTabView,
			NSTabViewItem theTabViewItem) {
		int tabIndex = theTabView.indexOfTabViewItem(theTabViewItem);

		if (theTabView == tableTabView) {
			TableMetaData selectedTableObject = (TableMetaData) this
					.getDatabaseSchema().getObjectFromSchema(this.browser.path());

			try {

				switch (tabIndex) {
				case COLUMNS:
					this.displayTableColumns(this.getDatabaseSchema(),
							selectedTableObject);
					break;

				case INDEXES:
					this.displayTableIndexes(this.getDatabaseSchema(),
							selectedTableObject);
					break;

				case PRIMARY_KEY:
					this.displayPrimaryKeyColumns(this.getDatabaseSchema(),
							selectedTableObject);
					break;

				case FOREIGN_KEYS:
					this.displayForeignKeyColumns(this.getDatabaseSchema(),
							selectedTableObject);
					break;

				case DATA:
					// Entering the data tab forgets the previous sort and loads through the path
					// that matches the editing mode.
					_sortColumn = null;

					if (!_canEditTableData)
						this.displayTableData(this.getDatabaseSchema(),
								selectedTableObject, null);
					else
						this.displayTableDataFromResultSet(this
								.getDatabaseSchema(), selectedTableObject,
								null);
					break;

				case SCRIPT:

					// The stylizer is built on first use from the second element of
					// setupEditorTextView's result; clearing a script tab resets it, so each
					// return builds one for the text view now shown.
					if (this._sqlStylizer == null) {
						Vector vec = SQLEditorWindowController
								.setupEditorTextView(null, this.window(),
										tableScriptTextView,
										this._syntaxColoringEnabled, this);
						this._sqlStylizer = (SQLStylizer) vec.elementAt(1);
					}
					this
							.displayTableText(this.getDatabaseSchema(),
									selectedTableObject);
					break;

				case IMPORT:
					displayImportTableColumns(this.getDatabaseSchema(),
							selectedTableObject, this.getImportColumns());
					break;

				case EXPORT:
					displayExportTableColumns(this.getDatabaseSchema(),
							selectedTableObject);
					break;
				}
			} catch (Exception ex) {
				this.logException(ex);
				this.setMessageText(ex.getMessage(), true);
			}
		} else {
			ProcedureMetaData selectedProcedureObject = (ProcedureMetaData) this
					.getDatabaseSchema().getObjectFromSchema(this.browser.path());

			try {

				switch (tabIndex) {
				case PARAMETERS:
					this.displayProcedureParameters(this.getDatabaseSchema(),
							selectedProcedureObject);
					break;

				case PROCEDURE_SCRIPT:

					if (this._sqlStylizer == null) {
						Vector vec = SQLEditorWindowController
								.setupEditorTextView(null, this.window(),
										this.procedureScriptTextView,
										this._syntaxColoringEnabled, this);
						this._sqlStylizer = (SQLStylizer) vec.elementAt(1);
					}
					this.displayProcedureText(this.getDatabaseSchema(),
							selectedProcedureObject);
					break;
				}
			} catch (Exception ex) {
				this.logException(ex);
				this.setMessageText(ex.getMessage(), true);
			}
		}
	}

	/**
	 * Resets the tab currently selected in the given view to headers only. The data tab also loses
	 * its contextual menu, and the script tabs drop their stylizer.
	 */
	private void clearDisplayObjectForCurrentTab(NSTabView theTabView) {
		int tabIndex = theTabView.indexOfTabViewItem(theTabView
				.selectedTabViewItem());

		if (theTabView == tableTabView) {

			try {

				switch (tabIndex) {
				case COLUMNS:
					this._columnsTableStorage
							.initTableStorage(_columnColumns);
					columnsTableView.reloadData();
					columnsTableView.setNeedsDisplay(true);
					break;

				case INDEXES:
					this._indexesTableStorage
							.initTableStorage(_indexColumns);
					indexesTableView.reloadData();
					indexesTableView.setNeedsDisplay(true);
					break;

				case PRIMARY_KEY:
					this._primaryKeyTableStorage
							.initTableStorage(primaryKeyColumns);
					primaryKeyTableView.reloadData();
					primaryKeyTableView.setNeedsDisplay(true);
					break;

				case FOREIGN_KEYS:
					this._foreignKeysTableStorage
							.initTableStorage(_foreignKeyColumns);
					foreignKeysTableView.reloadData();
					foreignKeysTableView.setNeedsDisplay(true);
					break;

				case DATA:

					if (!_canEditTableData)
						_dataTableStorage.setStorageData(_cleanStorageData,
								_cleanColumns);
					else
						_resultSetTableStorage.clear();
					dataTableView.reloadData();
					dataTableView.setNeedsDisplay(true);
					dataTableView.setMenu(null);
					break;

				case SCRIPT:
					this.tableScriptTextView.setString("");
					this._sqlStylizer = null;
					break;

				case IMPORT:
					_importTableStorage.initTableStorage(_importColumns);
					importTableView.reloadData();
					break;

				case EXPORT:
					_exportTableStorage.initTableStorage(_exportColumns);
					exportTableView.reloadData();
					exportTableView.setNeedsDisplay(true);
					break;
				}
			} catch (Exception ex) {
				this.logException(ex);
				this.setMessageText(ex.getMessage(), true);
			}
		} else {

			try {

				switch (tabIndex) {
				case PARAMETERS:
					this._parametersTableStorage
							.initTableStorage(_procedureColumns);
					parametersTableView.reloadData();
					parametersTableView.setNeedsDisplay(true);
					break;

				case PROCEDURE_SCRIPT:
					this.procedureScriptTextView.setString("");
					this._sqlStylizer = null;
					break;
				}
			} catch (Exception ex) {
				this.logException(ex);
				this.setMessageText(ex.getMessage(), true);
			}
		}
	}

	/**
	 * Empties the inner tab that is showing when the schema tab view is on procedures (1) or
	 * tables (2), then returns to tab 0.
	 */
	private void resetSchemaTabView() {
		int tabIndex = this.schemaTabView.indexOfTabViewItem(this.schemaTabView
				.selectedTabViewItem());

		if (tabIndex == 1)
			this.clearDisplayObjectForCurrentTab(this.procedureTabView);
		else if (tabIndex == 2) {
			this._savedSelectedTableColumn = -1;
			this.clearDisplayObjectForCurrentTab(this.tableTabView);
		}
		this.schemaTabView.selectTabViewItemAtIndex(0);
	}

	/**
	 * Builds a SELECT from the export grid and writes its rows to a file through executeToFile.
	 * Every row adds its popup column to the select list; rows with criteria add the column, a
	 * space and the criteria, joined by AND. A schema prefix is used unless the product name
	 * matches the one excluded in the check. Rows (ID, no criteria) and (AGE, "> 5") on table S.T
	 * give SELECT ID, AGE FROM S.T WHERE AGE > 5.
	 */
	public void exportTableData(Object sender) {
		StringBuffer headBuffer = new StringBuffer("SELECT ");
		StringBuffer tailBuffer = new StringBuffer("");
		TableMetaData selectedTableObject = (TableMetaData) this
				.getDatabaseSchema().getObjectFromSchema(this.browser.path());
		String database = "";

		try {
			database = this.getConnection().getMetaData()
					.getDatabaseProductName();
		} catch (Exception ex) {
			this.logException(ex);
		}
		NSPopUpButtonCell popUpCell = (NSPopUpButtonCell) ((NSTableColumn) this.exportTableView
				.tableColumns().objectAtIndex(0)).dataCell();
		ArrayList data = this._exportTableStorage.getStorageData();
		int popUpIndex = -1;
		String criteria = null;
		int lastRow = 0;

		// All rows but the last are handled in this loop; the last one follows without a trailing
		// comma or AND.
		for (int i = 0; i < this._exportTableStorage
				.numberOfRowsInTableView(this.exportTableView) - 1; i++) {
			popUpIndex = ((Integer) ((ArrayList) data.get(0)).get(i))
					.intValue();
			headBuffer.append(popUpCell.itemTitleAtIndex(popUpIndex));
			headBuffer.append(", ");
			criteria = (String) ((ArrayList) data.get(1)).get(i);

			if (!criteria.equals("")) {
				tailBuffer.append(popUpCell.itemTitleAtIndex(popUpIndex));
				tailBuffer.append(" ");
				tailBuffer.append(criteria);
				tailBuffer.append(" AND ");
			}
			lastRow = i + 1;
		}
		popUpIndex = ((Integer) ((ArrayList) data.get(0)).get(lastRow))
				.intValue();
		headBuffer.append(popUpCell.itemTitleAtIndex(popUpIndex));
		headBuffer.append(" FROM ");

		if (selectedTableObject.getSchema() != null
				&& database.indexOf("FrontBase") == -1) {
			headBuffer.append(selectedTableObject.getSchema());
			headBuffer.append(".");
		}
		headBuffer.append(selectedTableObject.getName());

		// WHERE is added whenever the last criteria is non-null, an empty string included; the
		// trim below removes it again when nothing follows.
		if (tailBuffer.length() > 0 || ((ArrayList) data.get(1)).get(lastRow) != null)
			headBuffer.append(" WHERE ");
		criteria = (String) ((ArrayList) data.get(1)).get(lastRow);

		if (!criteria.equals("")) {
			tailBuffer.append(popUpCell.itemTitleAtIndex(popUpIndex));
			tailBuffer.append(" ");
			tailBuffer.append(criteria);
		}
		String queryString = headBuffer.append(tailBuffer.toString()).toString();

		// Cuts five characters for " AND " or seven for " WHERE ".
		if (queryString.endsWith(" AND "))
			queryString = queryString.substring(0, queryString
					.length() - 5);
		else if (queryString.endsWith(" WHERE "))
			queryString = queryString.substring(0, queryString
					.length() - 7);
		Statement statement = null;
		try {
			statement = this.createStatement();
			this.setStatementOptions(statement);
			// When a thread is already running, the statement is closed and nothing is exported.
			if (_thread == null) {
				this.setMessageText("Exporting...", false);
				this.startTask();
				browser.setEnabled(false);
				this.executeToFile(queryString, statement, selectedTableObject
						.getName());
			} else
				statement.close();
		} catch (Exception e) {
			this.logException(e);
			this.setMessageText(e.getMessage(), true);
			this.finishTask();
			browser.setEnabled(true);

			try {

				if (statement != null)
					statement.close();
			} catch (Exception ex) {
				this.logException(ex);
			}
		}
	}

	/**
	 * For the export grid's Column cells, rebuilds the popup menu from the table's columns and
	 * selects the row's stored index before the cell draws.
	 */
	public void tableViewWillDisplayCell(NSTableView tableView, Object cell,
			NSTableColumn column, int row) {

		if (column.identifier().equals("Column")
				&& tableView == this.exportTableView) {
			NSPopUpButtonCell popUpCell = (NSPopUpButtonCell) cell;
			TableMetaData selectedTableObject = (TableMetaData) this
					.getDatabaseSchema().getObjectFromSchema(this.browser.path());

			try {
				popUpCell.setMenu(buildMenuForTableColumns(this
						.getDatabaseSchema(), selectedTableObject));
			} catch (Exception ex) {
				this.logException(ex);
			}
			popUpCell.setEnabled(true);
			popUpCell.setTransparent(false);
			popUpCell.setControlSize(1);
			popUpCell.setUsesItemFromMenu(true);
			popUpCell.selectItemAtIndex(((Integer) ((EditableTableStorage) tableView.dataSource()).tableViewObjectValueForLocation(
							tableView, column, row)).intValue());
			popUpCell.setTarget(this);
		}
	}

	/**
	 * Removes the selected export rows. For selected rows 1 and 3 the calls are remove(1) and then
	 * remove(2). When the last removal succeeds, the grid reloads, the remove button is disabled
	 * and the selection cleared.
	 */
	public void removeImportExportRow(NSButton sender) {
		boolean result = false;

		if (sender == removeExportRowButton) {
			NSEnumerator iter = this.exportTableView.selectedRowEnumerator();
			int removed = 0; // rows come in ascending order, each removal moves the later ones up

			while (iter.hasMoreElements()) {
				int index = ((Integer) iter.nextElement()).intValue();
				result = this._exportTableStorage.remove(index - removed++);
			}

			if (result == true) {
				TableViewUtils.reloadTable(this.exportTableView);
				if (this.removeExportRowButton.isEnabled())
					this.removeExportRowButton.setEnabled(false);
				this.exportTableView.deselectAll(this);
			}
		}
	}

	/**
	 * New rows start on popup item 0 with empty criteria, the Integer and String pair that
	 * exportTableData reads.
	 */
	public void addImportExportRow(NSButton sender) {

		if (sender == addExportRowButton) {
			ArrayList aRow = new ArrayList();
			aRow.add(new Integer(0));
			aRow.add("");
			this._exportTableStorage.add(aRow);
			TableViewUtils.reloadTable(this.exportTableView);
		}
	}

	/**
	 * The remove button is enabled only while a row of the export grid is selected.
	 */
	public void tableClicked(NSTableView tableView) {
		if (tableView == this.exportTableView) {

			if (tableView.selectedRow() >= 0)
				removeExportRowButton.setEnabled(true);
			else
				this.removeExportRowButton.setEnabled(false);
		}
	}

	/**
	 * First runs the export options window modally, titled for import, to fill _exportOptions. If
	 * the user continues, an open panel sheet is shown and its result arrives in didEndSelector;
	 * otherwise the message line and busy state are reset and the browser is enabled.
	 */
	public void setImportFile(Object sender) {
		if (_thread != null) {
			NSApplication.beep();
		} else {
			Class[] classArray = new Class[] { AbstractWindowController.class };
			Class[] classes = new Class[] {
					NSOpenPanel.class, Integer.TYPE,
					Object.class,

			};
			ExportWindowController ewc = ExportWindowController
					.getInstance();
			NSApplication app = NSApplication.sharedApplication();
			NSWindow exportWindow = ewc.window();
			ewc.setTitle("Import the data as:");
			app
					.beginSheet(exportWindow, this.window(), this, // modalDelegate
							new NSSelector("didEndExportOptions", classArray),
							null);
			app.runModalForWindow(exportWindow);
			app.endSheet(exportWindow);
			exportWindow.close();

			if (this._exportOptions.okToContinue) {
				this._openPanel = NSOpenPanel.openPanel();
				this._openPanel
						.beginSheetForDirectory(
								System.getProperty("user.home") + "/Documents",
								"", null, this.window(), this,
								new NSSelector("didEndSelector", classes), null);
			} else {
				this.setMessageText("", false);
				this.finishTask();
				if (this instanceof BrowserWindowController)
					this.setBrowserEnabled(true);
			}
		}
	}

	/**
	 * Reads the file's column names, from the first line for text files or as a serialized list
	 * otherwise, shows them beside the table columns and enables the import button.
	 */
	public void didEndSelector(NSOpenPanel sheet, int returnCode, Object contextInfo) {

		if (returnCode == NSPanel.OKButton) {
			TableMetaData selectedTableObject = (TableMetaData) this
					.getDatabaseSchema().getObjectFromSchema(this.browser.path());
			this._importFilename = sheet.filename();

			try {

				if (this._exportOptions.fileType == ExportWindowController.TEXT) {
					setImportColumns(getFileImportColumns(this._importFilename));
				} else {
					setImportColumns(getBinaryFileImportColumns(this._importFilename));
				}
				displayImportTableColumns(this.getDatabaseSchema(),
						selectedTableObject, getImportColumns());
				this.importFileNameTextField
						.setTitleWithMnemonic(this._importFilename);
				this.importButton.setEnabled(true);
			} catch (Exception ex) {
				this.logException(ex);
			}
		}
	}

	/**
	 * Splits the first line of the file on the chosen delimiter, returning delimiters as tokens so
	 * empty fields can be seen; a delimiter that does not follow a value records "<null>". With a
	 * comma, the line A,,B, gives A, <null>, B, <null>. Read errors are logged, and the names
	 * found so far are returned.
	 */
	ArrayList getFileImportColumns(String filename) {
		ArrayList imports = new ArrayList();
		BufferedReader stream = null;

		try {
			String line = null;

			if (filename != null) {
				stream = new BufferedReader(new FileReader(filename));

				line = stream.readLine();
			}

			if (line != null && line.length() > 0) {
				boolean parsing = false;
				StringTokenizer tokenizer = new StringTokenizer(line,
						this._exportOptions.delimiter, true);

				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();

					if (token.equals(this._exportOptions.delimiter)
							&& !parsing) {
						imports.add("<null>");
						continue;
					} else if (token.equals(this._exportOptions.delimiter)) {
						parsing = false;
						continue;
					}
					imports.add(token);
					parsing = true;
				}
				// a delimiter ending the line marks an empty last column
				if (line.endsWith(this._exportOptions.delimiter))
					imports.add("<null>");
			}
		} catch (Exception ex) {
			this.logException(ex);
		} finally {

			try {
				if (stream != null)
					stream.close();
			} catch (IOException ex) {
			}
		}
		return imports;
	}

	/**
	 * Reads a serialized ArrayList of column names. resolveClass accepts only java.util.ArrayList
	 * and java.lang.String, so any other class in the stream makes readObject throw
	 * InvalidClassException; any failure is logged and reported, and null is returned.
	 */
	ArrayList getBinaryFileImportColumns(String filename) {
		ArrayList imports = null;
		FileInputStream inStream = null;

		try {
			inStream = new FileInputStream(filename);
			ObjectInputStream objStream = new ObjectInputStream(inStream) {
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();

					if (!name.equals("java.util.ArrayList")
							&& !name.equals("java.lang.String"))
						throw new InvalidClassException(name,
								"Unexpected class in import file");
					return super.resolveClass(desc);
				}
			};
			imports = (ArrayList) objStream.readObject();
			objStream.close();
		} catch (Exception e) {
			this.logException(e);
			AppDelegate
					.displayStdError("Unable to load the specified file. Please see the Messsage Log for more information.");
		} finally {

			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException ex) {
			}
		}
		return imports;
	}

	/**
	 * Starts SQLImportThread with an insert statement built from the import grid, a copy of the
	 * table metadata, the file and its options, and the batch preferences. Setup errors undo the
	 * busy state; while a thread runs the action only beeps.
	 */
	public void importTableData(Object sender) {
		if (_thread == null) {
			this.setMessageText("Importing...", false);
			this.startTask();
			browser.setEnabled(false);

			try {
				TableMetaData tableMetaDataObject = (TableMetaData) this
						.getDatabaseSchema().getObjectFromSchema(this.browser.path());
				TableMetaData imageTableMetaData = TableMetaData
						.getCopy(tableMetaDataObject);
				PreparedStatement preparedStatement = buildPreparedStatementFromStorageData(
						this.getConnection(), this._importTableStorage
								.getStorageData(), tableMetaDataObject.getName(),
						tableMetaDataObject.getSchema());
				NSUserDefaults defaults = NSUserDefaults
						.standardUserDefaults();
				int batchSize = defaults.integerForKey("SGBatchImportSize");
				boolean useBatch = defaults.booleanForKey("SGUseBatchImport");
				_thread = new SQLImportThread(preparedStatement,
						this._importFilename, this._exportOptions.delimiter,
						this._exportOptions.includeColumnHeaders, useBatch,
						batchSize, imageTableMetaData, this._exportOptions.fileType, 
						this);
				_thread.start();
			} catch (Exception ex) {
				this.logException(ex);
				this.setMessageText(ex.getMessage(), true);
				this.finishTask();
				browser.setEnabled(true);
			}
		} else {
			NSApplication.beep();
		}
	}

	/**
	 * Builds INSERT INTO [schema.]table VALUES ( ... ) with one placeholder per entry in the
	 * second storage list, the import column, so three mapped rows give VALUES ( ?, ?, ? ). The
	 * schema prefix is left out when the product name matches the excluded one.
	 */
	public PreparedStatement buildPreparedStatementFromStorageData(
			Connection connection, ArrayList storageData, String tableName,
			String schemaName) throws Exception {
		StringBuffer queryBuffer = new StringBuffer("INSERT INTO ");
		DatabaseMetaData meta = connection.getMetaData();

		if (schemaName != null
				&& meta.getDatabaseProductName().indexOf("FrontBase") == -1) {
			queryBuffer.append(schemaName);
			queryBuffer.append(".");
		}
		queryBuffer.append(tableName);
		queryBuffer.append(" VALUES ( ");
		ArrayList aRow = (ArrayList) storageData.get(1);

		for (int i = 0; i < aRow.size() - 1; i++) {
			queryBuffer.append("?, ");
		}

		if (aRow.size() > 0)
			queryBuffer.append("? )");
		return connection
				.prepareStatement(queryBuffer.toString());
	}

	/**
	 * Selects the named saved configuration; a missing or unknown name leaves the current one in
	 * place.
	 */
	public void handleConnectScriptCommand(NSScriptCommand command) {
		String connectionName = (String) command.evaluatedArguments().objectForKey(
				"ConnectionName");
		Configuration config = connectionName == null ? null : (Configuration) PreferencesWindowController
				.getInstance().getConfigurations().get(connectionName);

		if (config != null)
			this.setConfiguration(config);
	}

	/**
	 * Answers with the strings YES or NO for scripting.
	 */
	public Object handleIsConnectedScriptCommand(NSScriptCommand command) {
		return this.getConnectionRef() != null ? "YES" : "NO";
	}

	public Object handleTaskIsRunningScriptCommand(NSScriptCommand command) {
		return this.isThreadRunning() ? "YES" : "NO";
	}

	public Object handleGetLastErrorMessage(NSScriptCommand command) {
		return this.getLastErrorMessage();
	}

	public void handleCloseConnection(NSScriptCommand command) {
		this.closeConnection();
	}

	/**
	 * Column 1 of getCatalogs is the catalog name. Errors are logged, and whatever was read is
	 * returned.
	 */
	public NSArray handleGetCatalogsScriptCommand(NSScriptCommand command) {
		NSMutableArray values = new NSMutableArray();
		ResultSet rs = null;

		try {
			rs = this.getConnection().getMetaData().getCatalogs();

			while (rs.next()) {
				values.addObject(rs.getString(1));
			}
		} catch (Exception ex) {
			this.logException(ex);
		}finally {

			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return new NSArray(values);
	}

	/**
	 * Column 1 of getSchemas is the schema name; errors are logged like the catalog command.
	 */
	public NSArray handleGetSchemasScriptCommand(NSScriptCommand command) {
		NSMutableArray values = new NSMutableArray();
		ResultSet rs = null;

		try {
			rs = this.getConnection().getMetaData().getSchemas();

			while (rs.next()) {
				values.addObject(rs.getString(1));
			}
		} catch (Exception ex) {
			this.logException(ex);
		}finally {

			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return new NSArray(values);
	}

	/**
	 * Column 3 of getTables is the table name, and a null types argument asks for every table
	 * type. Arguments missing from the command arrive as null.
	 */
	public NSArray handleGetTablesScriptCommand(NSScriptCommand command) {
		NSDictionary dict = command.evaluatedArguments();
		String catalog = (String) dict.objectForKey("Catalog");
		String schemaPattern = (String) dict.objectForKey("SchemaPattern");
		String tableNamePattern = (String) dict.objectForKey("TableNamePattern");
		NSMutableArray values = new NSMutableArray();
		ResultSet rs = null;

		try {
			rs = this.getConnection().getMetaData().getTables(catalog,
					schemaPattern, tableNamePattern, null);

			while (rs.next()) {
				values.addObject(rs.getString(3));
			}
		} catch (Exception ex) {
			this.logException(ex);
		}finally {

			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return new NSArray(values);
	}

	/**
	 * Column 4 of getColumns is the column name.
	 */
	public NSArray handleGetTableColumnNamesScriptCommand(
			NSScriptCommand command) {
		NSDictionary dict = command.evaluatedArguments();
		String catalog = (String) dict.objectForKey("Catalog");
		String schemaPattern = (String) dict.objectForKey("SchemaPattern");
		String tableNamePattern = (String) dict.objectForKey("TableNamePattern");
		String columnNamePattern = (String) dict.objectForKey("ColumnNamePattern");
		NSMutableArray values = new NSMutableArray();
		ResultSet rs = null;

		try {
			rs = this.getConnection().getMetaData().getColumns(catalog,
					schemaPattern, tableNamePattern, columnNamePattern);

			while (rs.next()) {
				values.addObject(rs.getString(4));
			}
		} catch (Exception ex) {
			this.logException(ex);
		}finally {

			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return new NSArray(values);
	}

	public void handleLoadEntireSchemaCommand(NSScriptCommand command) {
		this.loadEntireSchema(this);
	}

	/**
	 * An invalid path only beeps; the tabs then follow whatever path the browser ends up on, as in
	 * browserClicked.
	 */
	public void handleSelectBrowserPathCommand(NSScriptCommand command) {
		String browserPath = (String) command.evaluatedArguments().objectForKey(
				"BrowserPath");

		if (!this.browser.setPath(browserPath))
			NSApplication.beep();
		Object selectedObject = this.getDatabaseSchema().getObjectFromSchema(
				this.browser.path());

		if (selectedObject instanceof TableMetaData) {
			this.schemaTabView.selectTabViewItemAtIndex(2);
			this.handleSelectedTabViewItem(tableTabView, tableTabView.selectedTabViewItem());
		} else if (selectedObject instanceof ProcedureMetaData) {
			this.schemaTabView.selectTabViewItemAtIndex(1);
			this.handleSelectedTabViewItem(procedureTabView, procedureTabView
					.selectedTabViewItem());
		} else {
			this.resetSchemaTabView();
		}
	}

	/**
	 * Scripting counterpart of exportSchema that takes the file name from the command; it does
	 * nothing while a thread runs or no schema is loaded, and errors are only logged.
	 */
	public void handleExportSchemaCommand(NSScriptCommand command) {
		String exportFile = (String) command.evaluatedArguments().objectForKey(
				"FileName");

		try {

			if (_thread == null
					&& this.getDatabaseSchema() != null) {
				browser.setEnabled(false);
				this.startTask();
				this.setMessageText("Exporting schema...", false);
				_thread = new SchemaBrowserThread(this.getMetaData(), this
						.getDatabaseSchema(), exportFile, this);
				_thread.start();
				this
						.changeThreadStartedImage(_thread.getID());
			}
		} catch (Exception e) {
			this.logException(e);
		}
	}
}
