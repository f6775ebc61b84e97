import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.ConnectionSettings;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/** AbstractWindowController is the superclass of all document controller classes.
 * It handles functionality common to all SQLGrinder document types.
 */
public abstract class AbstractWindowController extends NSWindowController implements Connectable {
	public static final String START_TIME = "Start Time";
	public static final String ELAPSED_SUMMARY = "Elapsed Summary";
	/**
	 * Thread IDs and event codes share one integer range, so every value must stay distinct. The
	 * toolbar image switching only knows the query, procedure, export, SQL export and browser IDs.
	 */
	public static final int ABSTRACT_THREAD = -1;
	public static final int SQL_QUERY_THREAD = 0;
	public static final int EXPORT_THREAD = 1;
	public static final int CONNECTION_THREAD = 2;
	public static final int BROWSER_THREAD = 3;
	public static final int RESULT_SET_THREAD = 4;
	public static final int SQL_PROCEDURE_THREAD = 5;
	public static final int SET_MESSAGE_TEXT = 6;
	public static final int SQL_UPDATE_THREAD = 7;
	public static final int SQL_EXPORT_THREAD = 11;
	public static final int SQL_INSERT_THREAD = 12;
	public static final int INITIALIZE_PROGRESS_INDICATOR = 8;
	public static final int INCREMENT_PROGRESS_INDICATOR = 9;
	public static final int RESET_PROGRESS_INDICATOR = 10;
	/** Name of the notification that is broadcast when a controller gets a
	 * new connection setting.
	 */
	public static final String ConnectionSettingsDidChangeNotification = "ConnectionSettingsDidChange";
	NSMutableDictionary _toolbarItems;
	ConnectionSettings _connectionSettings;
	NSToolbar _toolbar;
	private StackTraceWindowController _errorLog = StackTraceWindowController.getInstance();
	IconCache _icons = IconCache.getInstance();
	private Connection _connection;
	Configuration _configuration;
	boolean _transactionOpen = false;
	boolean _supportsTransactions = false;
	boolean _unreadMessages = false;
	DatabaseMetaDataStorage _metaData = null;
	/**
	 * These are sentinels. Two blank column identifiers paired with two empty lists represent an
	 * empty table, and they are recognised by identity in clearTableData.
	 */
	NSMutableArray _cleanColumns = null;
	ArrayList _cleanStorageData = null;
	/**
	 * A non-null _thread means a task is running. While it is set, the window cannot close and
	 * menu items are disabled.
	 */
	AbstractThread _thread = null;
	boolean _bypassPrompt = false;
	String _displayName;
	ExportOptions _exportOptions = new ExportOptions();
	NSSavePanel _savePanel;
	/**
	 * This is -1 until an export starts. EXPORT_THREAD or SQL_EXPORT_THREAD then decides which
	 * thread savePanelDidEndReturnCode starts.
	 */
	int _exportType = -1;
	String _exportQueryStr;
	Statement _exportStatement;

	/** Name of the notification that is broadcast when a controller 
	 * gets a new connection.
	 */
	public static final String ControllerDidGetConnectionNotification = "ControllerDidGetConnection";

	// Ivars used for communication from threads to the controller.
	NSMutableArray _threadColumnNames;
	/**
	 * These are filled by the *ThreadFinished methods and consumed by the matching updateAfter*
	 * methods. They are reset to null afterwards.
	 */
	ArrayList _threadDataArrayList;
	NSMutableDictionary _threadResultData;
	Exception _threadException;
	Exception _connectionThreadException;
	Exception _exportThreadException;
	String _messageTextEventText;
	String _lastExceptionMessage;


/** Creates a new array with two empty strings in it for the table column
 * identifiers, to be used when clearing the table. Also creates two
 * empty ArrayLists for the same purpose. Also allocates memory for
 * the toolbar item dictionary.
 */
public AbstractWindowController(String windowNibName) {
    super(windowNibName);
	_cleanColumns = new NSMutableArray();
	_cleanColumns.addObject("");
	_cleanColumns.addObject("");
	_cleanStorageData = new ArrayList();
	_cleanStorageData.add(new ArrayList());
	_cleanStorageData.add(new ArrayList());
	_toolbarItems = new NSMutableDictionary();
}


/**
 * This unregisters every observation added by specifyDefaultObservations.
 */
protected void finalize() throws Throwable{
	super.finalize();
	NSNotificationCenter.defaultCenter().removeObserver(this);
}


/** This tells the controller that the window is being
 * closed. Makes sure the controller closes the connection.
 */
public void windowWillClose(NSNotification notification) {
	closeConnection();
}


/** Asks the controller if it is okay to close.
 * It is okay if there are no threads running.
 */
public boolean windowShouldClose(Object sender) {
	boolean shouldClose = true;
	// The window cannot close while a thread runs. The beep signals the refusal.
	if(_thread != null) {
		shouldClose = false;
		NSApplication.beep();
	}
	return shouldClose;
}


/** Always returns true unless overridden.
 * @see BrowserWindowController
 */
boolean checkForOpenTransactions() {
	return true;
}


/** Returns the connection settings for the controller.
 *@see ConnectionSettings
 */
ConnectionSettings getConnectionSettings() {
	return _connectionSettings;
}


/** Sets the connection settings for the controller.
 */
public void setConnectionSettings(ConnectionSettings settings) {
	_connectionSettings = settings;
}


/** Sets the connectionSettings to the ones originally used to create the connection.
 */
public void resetConnectionSettings() {
	_connectionSettings.reset();
}


/** Rebuilds the connection settings from the user preferences and
 * broadcasts ConnectionSettingsDidChangeNotification.
 * OK to override.
 */
public void preferencesDidChange(NSNotification notification) {
	if(_configuration != null) {
		// Settings are rebuilt from the configuration's name when there is one, otherwise from
		// defaults. The notification is posted either way.
		setConnectionSettings(new ConnectionSettings(_configuration.getName()));
	} else {
		setConnectionSettings(new ConnectionSettings());
	}
	NSNotificationCenter.defaultCenter().postNotification(ConnectionSettingsDidChangeNotification, this);
}


/** Adds observers for the message log and for preference changes. Always call this if overridden.
 */
void specifyDefaultObservations() {
	//Method signature for messageLogUpdated(NSNotification)
	Class[] argTypes = 
	{
		NSNotification.class
	};
	// The selector names must match the public method names. A null object means notifications
	// from any sender are received.
	NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("messageLogUpdated", argTypes), "MessageLogUpdated", null);
	//Method signature for preferencesDidChange(NSNotification)
	NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("preferencesDidChange", argTypes), "PreferencesDidChange", null);
}


/** This returns a string used as the window title, displayed at the top of the window.
 */
public String windowTitleForDocumentDisplayName(String displayName) {
	String title = "";
	_displayName = displayName;
	// The configuration name appears only while connected. Without a connection, the title is
	// displayName, which may be null.
	if(_configuration != null && _connection != null) {
		if(_displayName != null) {
			title = _configuration.getWindowDisplayName() + " - " + displayName;
		} else {
			title = _configuration.getWindowDisplayName();
		}
	} else {
		title = displayName;
	}
	return title;
}


/** Returns a reference to the JDBC connection for the document,
 * or null if there is none.
 */
public Connection getConnection() {
	Connection connection = null;
	try {
		// A closed connection is reported as null. If isClosed throws, the reference is dropped.
		if(_connection != null && !_connection.isClosed()) {
			connection = _connection;
		}
	} catch (SQLException e) {
		_connection = null;
		logException(e);
	}
	return connection;
}


/** Returns a reference to the JDBC connection for the document.
 * OK for subclasses to override.
 */
public Connection getConnectionRef() {
	// Unlike getConnection, this returns the field even when it is closed.
	return _connection;
}


/** Returns a new DatabaseMetaDataStorage for the document's connection.
 * OK for subclasses to override.
 */
public DatabaseMetaDataStorage getDatabaseMetaData() {
	return new DatabaseMetaDataStorage(_connection);
}


/** Called to display the DatabaseMetaDataBrowser for the controller.
 * Called in response to a menu or toolbar item selection.
 */
public void connectionInfo(Object sender) {
	((AppDelegate)NSApplication.sharedApplication().delegate()).showDatabaseMetaDataBrowser(this);
}


/** This displays the connection sheet.
 */
public void displayLoginSheet() {
	NSApplication.sharedApplication().beginSheet(ConnectionWindowController.getInstance().window(), window(), this, null, null);
}


/** Sets the document configuration.
 */
public void setConfiguration(Configuration configuration) {
	_configuration = configuration;
	// A non-null configuration starts connecting immediately. Null only clears the field.
	if(configuration != null) {
		connect(configuration);
	}
}


/** Returns the document configuration.
 */
public Configuration getConfiguration() {
	return _configuration;
}


/** Tells the controller whether to bypass the prompt for a username
 * and password before connecting.
 */
public void bypassPromptForLogin(boolean bypass) {
	_bypassPrompt = bypass;
}


/** Calls the thread's cancel method.
 */
public void cancelProcess(Object sender) {
	if(_thread != null) {
		_thread.cancel();
	}
}


/** Connects to the data source.
 * If there is not already a thread running, starts a ConnectionThread,
 * passing it the URL, user name, password, and a reference to the controller.
 * Does nothing if the controller has no configuration.
 */
public void connect(Configuration configuration) {
	// This checks the stored _configuration, not the argument. Callers must therefore store the
	// configuration first, as setConfiguration does.
	if(_configuration == null) {
		return;
	}
	setMessageText("Connecting...", false);
	// startTask runs even when a thread is already running. In that case no new connection thread
	// is started.
	startTask();
	if(_thread == null) {
		_thread = new ConnectionThread(configuration.getURL(), configuration.user, configuration.password, this);
		_thread.start();
	}
}


/** Stores the connection and any exception from a ConnectionThread.
 * Returns true if a connection was made.
 */
public boolean setConnection(Connection connection, Exception exception) {
	_connection = connection;
	_connectionThreadException = exception;
	return (connection != null);
}


/** Finishes the work after a connection attempt has completed.
 * Returns true if a connection is available.
 */
public boolean updateAfterSetConnection() {
	boolean result = false;
	// _thread is cleared first so the controller accepts new tasks even when the attempt failed.
	_thread = null;
	if(_connectionThreadException != null) {
		logException(_connectionThreadException);
		setMessageText(_connectionThreadException.getMessage(), true);
		finishTask();
		return result;
	}
	try {
		if(_connection != null) {
			doConnectionActions(_connection);
		}
		// This is skipped when doConnectionActions throws. It is posted even when no connection
		// came back.
		NSNotificationCenter.defaultCenter().postNotification(ControllerDidGetConnectionNotification, this);
	} catch (SQLException e) {
		logException(e);
		setMessageText(e.getMessage(), true);
	}
	// The configuration is added to the connection window whenever a connection exists, even if
	// doConnectionActions failed.
	if(_connection != null) {
		ConnectionWindowController.getInstance().addConfiguration(_configuration);
		result = true;
	}
	return result;
}


/** Finishes actions that depend on the connection's value being set.
 *@see #setConnection(Connection, Exception)
 */
public void doConnectionActions(Connection connection) throws SQLException {
	// This requires a non-null _configuration, because it uses its name and host.
	finishTask();
	setConnectionSettings(new ConnectionSettings(_configuration.getName()));
	updateStatusIndicators();
	setMessageText("Connected to " + getConfiguration().getHost(), false);
}


/** Does things like notify user and stop progress indicator when connection fails.
 */
public void doConnectionFailedActions() {
	logException(_connectionThreadException);
	setMessageText(_connectionThreadException.getMessage(), true);
	_connectionThreadException = null;
	finishTask();
	updateStatusIndicators();
}


/** Closes the JDBC connection and clears the configuration but
 * does not close the window.
 * Returns true if the connection was able to be closed.
 */
public boolean closeConnection() {
	boolean result = true;
	try {
		// Subclass cleanup runs while the connection is still open. If it throws, the connection
		// stays open, nothing below runs, and the result is false.
		doConnectionClose();
		if(_connection != null) {
			_connection.close();
		} 
		_connection = null;
		// With the configuration cleared, a later connect() does nothing until setConfiguration
		// supplies a new one.
		_configuration = null;
		// Closing the connection also discards the open-transaction flag.
		closeTransaction();
		updateStatusIndicators();
		setMessageText("", false);
	} catch (SQLException e) {
		result = false;
		logException(e);
	}
	return result;
}

	
/** Closes the JDBC connection but keeps the configuration.
 * Returns true if the connection was able to be closed.
 */
public boolean closeConnectionKeepConfig() {
	boolean result = true;
	try {
		if(_connection != null) {
			_connection.close();
		}
		_connection = null;
		closeTransaction();
		updateStatusIndicators();
		setMessageText("Not Connected", false);
	} catch (SQLException e) {
		result = false;
		logException(e);
	}
	return result;
}


/** Called at the beginning of closeConnection() to perform class-specific actions.
 */
abstract void doConnectionClose() throws SQLException;


/** Finishes actions that depend on a query finishing.
 */
public void updateAfterQueryThreadFinished() {
	NSTableView resultsTableView = getResultsTableView();
	TableStorage resultsTableStorage = getResultsTableStorage();
	if(_threadException != null) {
		clearTableData(resultsTableView, resultsTableStorage);
		logException(_threadException);
		setMessageText(_threadException.getMessage(), true);
		doSetResultSetFailsActions();
	} else {
		// Both values null means the statement returned no result set, so the table is emptied.
		if(_threadColumnNames == null && _threadDataArrayList == null) {
			clearTableData(resultsTableView, resultsTableStorage);
			doSetResultSetSucceedsActions();
		} else {
			int rows = TableViewUtils.setTableValues(resultsTableView, resultsTableStorage, _threadColumnNames, _threadDataArrayList);
			// With zero rows, the column headers stay visible but the data is emptied.
			if(rows==0) {
				clearTableDataLeaveColumnNames(resultsTableView, resultsTableStorage);
			}
			doSetResultSetSucceedsActions();
		}
	}
	// This must run while _thread is still set, because it reads the thread's ID and non-fatal
	// exceptions and then releases it.
	doSetResultSetDefaultsActions();
	// Revalidation happens after _thread is cleared, so toolbar items disabled during the run are
	// re-enabled.
	_toolbar.validateVisibleItems();
}


/** Stores the results of a finished query thread.
 */
public void queryThreadFinished(NSMutableArray columnNames, ArrayList dataArrayList, NSMutableDictionary resultData, Exception ex) {
	_threadColumnNames = columnNames;
	_threadDataArrayList = dataArrayList;
	_threadResultData = resultData;
	_threadException = ex;
}


/** Stores the results of a finished update thread.
 */
public void updateThreadFinished(NSMutableDictionary resultData, Exception ex) {
	// Nulling these makes the result look like "no result set" to the update handlers.
	_threadColumnNames = null;
	_threadDataArrayList = null;
	_threadResultData = resultData;
	_threadException = ex;
}


/** Finishes actions that depend on an update finishing.
 * Clears the table and, when autocommit is off and transactions are
 * supported, marks a transaction as open.
 */
public void updateAfterUpdateThreadFinished() {
	// An update always empties the results table, whether it succeeds or fails.
	clearTableData(getResultsTableView(), getResultsTableStorage());
	if(_threadException != null) {
		logException(_threadException);
		setMessageText(_threadException.getMessage(), true);
		doSetResultSetFailsActions();
	} else {
		// A transaction is marked open only when SGAutocommit is off and the database supports
		// transactions. The status icon then reflects it.
		if(!NSUserDefaults.standardUserDefaults().booleanForKey("SGAutocommit") && _supportsTransactions) {
			_transactionOpen = true;
			updateStatusIndicators();
		}
		doSetResultSetSucceedsActions();
	}
	doSetResultSetDefaultsActions();
	_toolbar.validateVisibleItems();
}


/** Finishes actions that depend on a procedure finishing.
 * Installs a new set of values in the table view after a procedure call finishes.
 */
public void updateAfterProcedureThreadFinished() {
	NSTableView resultsTableView = getResultsTableView();
	TableStorage resultsTableStorage = getResultsTableStorage();
	if(_threadException != null) {
		clearTableData(resultsTableView, resultsTableStorage);
		logException(_threadException);
		setMessageText(_threadException.getMessage(), true);
		doSetResultSetFailsActions();
	} else {
		int rows = 0;
		// If either value is null, rows stays 0 and only the column names are kept.
		if(_threadColumnNames != null && _threadDataArrayList != null) {
			rows = TableViewUtils.setTableValues(resultsTableView, resultsTableStorage, _threadColumnNames, _threadDataArrayList);
		}
		if(rows==0) {
			clearTableDataLeaveColumnNames(resultsTableView, resultsTableStorage);
		}
		doSetResultSetSucceedsActions();
		if(!NSUserDefaults.standardUserDefaults().booleanForKey("SGAutocommit") && _supportsTransactions) {
			openTransaction();
			updateStatusIndicators();
		}
	}
	doSetResultSetDefaultsActions();
	_toolbar.validateVisibleItems();
}


/** Stores the results of a finished procedure thread.
 */
public void procedureThreadFinished(NSMutableArray columnNames, ArrayList dataArrayList, NSMutableDictionary resultData, Exception ex) {
	_threadColumnNames = columnNames;
	_threadDataArrayList = dataArrayList;
	_threadResultData = resultData;
	_threadException = ex;
}


/** This is called when the user tells the application to work offline or online.
 */
public void workOffline(Object sender) {
	((AppDelegate)NSApplication.sharedApplication().delegate()).toggleWorkOffline();
	updateStatusIndicators();
}


/** Allows the user to export the table data, or cancels a running thread.
 */
public void exportTableData(Object sender) {
	// While a thread runs, the export action stops it instead of exporting.
	if(_thread != null) {
		_thread.cancel();
		return;
	}
	_exportType = EXPORT_THREAD;
	// Selector argument types for didEndExportOptions
	Class[] didEndExportOptionsArgTypes = 
	{
		AbstractWindowController.class 
	};
	// Method signature for savePanelDidEndReturnCode(NSWindow, int, Object)
	Class[] savePanelDidEndReturnCodeArgTypes = 
	{
		NSWindow.class, 
		Integer.TYPE,
		Object.class
	};
	ExportWindowController exportController = ExportWindowController.getInstance();
	NSApplication application = NSApplication.sharedApplication();
	NSWindow exportWindow = exportController.window();
	exportController.setTitle("Export the data as:");
	// endSheet calls didEndExportOptions, and that replaces _exportOptions. So okToContinue below
	// reflects the button chosen in the export sheet.
	application.beginSheet(exportWindow, window(), this, new NSSelector("didEndExportOptions", didEndExportOptionsArgTypes), null);
	application.runModalForWindow(exportWindow);
	application.endSheet(exportWindow);
	exportWindow.close();
	if(_exportOptions.okToContinue == true) {
		_savePanel = NSSavePanel.savePanel();
		// The save panel is asynchronous. The export itself starts in savePanelDidEndReturnCode.
		// It suggests ~/Documents and the default name, export.txt or export.ser.
		_savePanel.beginSheetForDirectory(System.getProperty("user.home") + "/Documents", _exportOptions.fileName, window(), this, new NSSelector("savePanelDidEndReturnCode", savePanelDidEndReturnCodeArgTypes), null);
	} else {
		setMessageText("Export canceled.", false);
	}
}


/** Asks for export options and a file, then executes the query and exports the results to that file.
 * Cancels a running thread instead if there is one.
 */
void executeToFile(String queryStr, Statement statement, String finalFileName) {
	if(_thread != null) {
		_thread.cancel();
		return;
	}
	// These are kept in fields because the save panel returns later, in savePanelDidEndReturnCode.
	_exportType = SQL_EXPORT_THREAD;
	_exportQueryStr = queryStr;
	_exportStatement = statement;
	// Selector argument types for didEndExportOptions
	Class[] didEndExportOptionsArgTypes = 
	{
		AbstractWindowController.class 
	};
	// Method signature for savePanelDidEndReturnCode(NSWindow, int, Object)
	Class[] savePanelDidEndReturnCodeArgTypes = 
	{
		NSWindow.class, 
		Integer.TYPE,
		Object.class
	};
	ExportWindowController exportController = ExportWindowController.getInstance();
	NSApplication application = NSApplication.sharedApplication();
	NSWindow exportWindow = exportController.window(); 
	exportController.setTitle("Export the data as:");
	application.beginSheet(exportWindow, window(), this, new NSSelector("didEndExportOptions", didEndExportOptionsArgTypes), null);
	application.runModalForWindow(exportWindow);
	application.endSheet(exportWindow);
	exportWindow.close();

	// This must come after the sheet, because didEndExportOptions resets the file name to the
	// default. The extension follows the chosen type, e.g. "report" with TEXT gives "report.txt".
	_exportOptions.setFileName(finalFileName);

	if(_exportOptions.okToContinue == true) {
		_savePanel = NSSavePanel.savePanel();
		_savePanel.beginSheetForDirectory(System.getProperty("user.home") + "/Documents", _exportOptions.fileName, window(), this, new NSSelector("savePanelDidEndReturnCode", savePanelDidEndReturnCodeArgTypes), null);
	} else {
		setMessageText("Export canceled.", false);
		// On cancel, the progress indicator is stopped and a browser window's browser is
		// re-enabled.
		finishTask();
		if (this instanceof BrowserWindowController)
			((BrowserWindowController)this).setBrowserEnabled(true);
	}
}


public void savePanelDidEndReturnCode(NSWindow sheet, int returnCode, Object contextInfo) {
	if(returnCode == NSPanel.OKButton) {
		// The path chosen in the save panel replaces the name computed by setFileName.
		_exportOptions.directory = _savePanel.directory(); 
		_exportOptions.fileName = _savePanel.filename();
		setMessageText("Exporting...", false);
		if(_exportType == SQL_EXPORT_THREAD) {
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			int CLOBSize = defaults.integerForKey("SGCLOBSize");
			boolean displayNullForUnassigned = defaults.booleanForKey("SGNullDisplay");
			_thread = new SQLExportThread(_exportQueryStr, _exportStatement, CLOBSize, displayNullForUnassigned, getConnectionSettings().getSimpleJDBC(), _exportOptions.fileType, _exportOptions.fileName, _exportOptions.delimiter, _exportOptions.includeColumnHeaders, this);
			_thread.start();
		} else {
			// A table export starts only when no thread is running.
			if (_thread == null) {
				startTask();
				_thread = new ExportFileThread(_exportOptions.fileType, _exportOptions.fileName, _exportOptions.delimiter, getResultsTableStorage(), _exportOptions.includeColumnHeaders, this);
				changeThreadStartedImage(_thread.getID());
				_thread.start();
			}
		}
	} else {
		setMessageText("Export canceled.", false);
		finishTask();
		if (this instanceof BrowserWindowController)
			((BrowserWindowController)this).setBrowserEnabled(true);
	}
}


/** Allows scripts to trigger file exports.
 * A file type string of "TEXT" exports text, anything else exports serialized data.
 *@see ExportFileThread
 */
public void handleAppleScriptExport(String fileName, String delimiter, String fileTypeStr, int exportType, String queryStr) {
	int fileType;

	setMessageText("Exporting...", false);

	// The match is exact and case-sensitive. Any other string exports serialized data, and a null
	// fileTypeStr throws NullPointerException.
	if (fileTypeStr.equals("TEXT"))
		fileType = ExportWindowController.TEXT;
	else
		fileType = ExportWindowController.BINARY;

	// When a thread is already running, neither branch starts anything, although "Exporting..."
	// has already been shown.
	if(exportType == SQL_EXPORT_THREAD && _thread == null) {
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		Statement statement = null;
		try {
			// If setting the options fails, the statement is closed and no thread starts.
			statement = createStatement();
			setStatementOptions(statement);
		} catch (Exception ex) {
			logException(ex);
			setMessageText(ex.getMessage(), true);
			try {
				if(statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logException(e);
			}
			return;
		}
		int CLOBSize = defaults.integerForKey("SGCLOBSize"); 
		boolean displayNullForUnassigned = defaults.booleanForKey("SGNullDisplay");
		// Scripted exports always include column headers.
		_thread = new SQLExportThread(queryStr, statement, CLOBSize, displayNullForUnassigned, getConnectionSettings().getSimpleJDBC(), fileType, fileName, delimiter, true, this);
		_thread.start();
	} else {
		if (_thread == null) {
			startTask();
			_thread = new ExportFileThread(fileType, fileName, delimiter, getResultsTableStorage(), true, this);
			changeThreadStartedImage(_thread.getID());
			_thread.start();
		}
	}
}


// Reads the choices made in the export options sheet.
public void didEndExportOptions(Object sender) {
	ExportWindowController exportController = ExportWindowController.getInstance();
	// okToContinue comes from the sheet's OK state. The file name is reset to the default for the
	// chosen type.
	_exportOptions = new ExportOptions(exportController.getSaveFileType(), exportController.getDelimiter(), exportController.getIncludeColumnNames(), exportController.getOK());
	_exportOptions.setFileName(null);
}


void setStatementOptions(Statement statement) throws Exception {		 
	ConnectionSettings connectionSettings = getConnectionSettings();
	RegistrationWindowController registrationWindowController = RegistrationWindowController.getInstance();
	connectionSettings.setStatementOptions(statement, registrationWindowController.testSerialNumber(), registrationWindowController.longTimeHasElapsed(), registrationWindowController.expiredRowLimit());
}


void doSetResultSetSucceedsActions() {
	// Missing result data or a missing ELAPSED_SUMMARY entry leaves the message unchanged.
	String elapsedTimeMessage = _threadResultData == null ? null : (String)_threadResultData.objectForKey(ELAPSED_SUMMARY);
	if(elapsedTimeMessage != null) {
		setMessageText(elapsedTimeMessage, false);
	}
}


void doSetResultSetFailsActions() {
}


void doSetResultSetDefaultsActions() {
	// _thread must be non-null here. All thread result fields are reset afterwards, so the next
	// run starts clean.
	_errorLog.processNonFatalExceptions(_thread.getNonFatalExceptions());
	finishTask();
	changeThreadStoppedImage(_thread.getID());
	_thread = null;
	_threadColumnNames = null;
	_threadDataArrayList = null;
	_threadResultData = null;
	_threadException = null;
}

	
/** Returns true if the application is working online.
 */
public boolean workingOnline() {
	if(!AppDelegate.workingOnline()) {
		return false;
	} 
	return true;
}


/** Returns false unless overridden.
 * This is for scripting purposes.
 */
public boolean canExecuteSQL() {
	return false;
}


/** Returns false unless overridden.
 * This is for scripting purposes.
 */
public boolean canMakeNewConnection() {
	return false;
}


/** Returns true if there is an open connection to the database.
 */
public boolean connectedToDatabase() {
	boolean result = false;
	try {		
		if(_connection != null) { 
			result = !_connection.isClosed();
		} 
	} catch (Exception e) {
		logException(e);
		setMessageText(e.getMessage(), true);
	}
	return result;
}


/** Returns true if a transaction is open.
 */
public boolean transactionOpen() {
	return _transactionOpen;
}


/** Marks a transaction as open.
 *@see Connectable
 */
public void openTransaction() {
	_transactionOpen = true;
}


/** Marks the transaction as closed.
 *@see Connectable
 */
public void closeTransaction() {
	_transactionOpen = false;
}


/** Displays a schema browser using a copy of the current configuration
 * when there is one and the application is online, otherwise a new schema browser.
 */
public void newSchemaBrowserUsingCurrent(Object sender) {
	// A copy is passed so the new window does not share this window's configuration object.
	AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
	if(getConfiguration() != null && workingOnline()) {
		delegate.newSchemaBrowserUsingCurrentBrowser(getConfiguration().getCopy());
	} else {
		delegate.newSchemaBrowser(sender);
	}
}


/**
 * Opens the message log window.
 */
public void showMessageLog(Object sender) {
	((AppDelegate)NSApplication.sharedApplication().delegate()).showErrorLog(this);
}


/**
 * Opens the SQL library window.
 */
public void showQueryLibrary(Object sender) {
	((AppDelegate)NSApplication.sharedApplication().delegate()).showSQLLibrary(this);
}


/** Displays a SQL query editor using a copy of the current configuration
 * when there is one and the application is online, otherwise a new SQL editor.
 */
public void newSQLEditorUsingCurrent(Object sender) {
	AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
	if(getConfiguration() != null && workingOnline()) {
		delegate.openDocumentWithConfiguration(getConfiguration().getCopy());
	} else {
		delegate.newSQLEditor(sender);
	}
}


/** Adds a separator item, space item, and flexible space item to the controller's toolbar item dictionary. Then adds any other types of items supported.
 * 
 * Afterward, creates an NSToolbar object, sets it up in the controller, 
 * and sets it as the toolbar of the controller's window.
 */
void buildToolbar(String windowName) {
	// Create and cache the general toolbar items
	NSToolbarItem seperatorItem = new NSToolbarItem("NSToolbarSeparatorItem");
	// The standard AppKit identifiers are cached so they appear among the allowed identifiers and
	// template lookups find them.
	_toolbarItems.setObjectForKey(seperatorItem, "NSToolbarSeparatorItem");
	NSToolbarItem spaceItem = new NSToolbarItem("NSToolbarSpaceItem");
	_toolbarItems.setObjectForKey(spaceItem, "NSToolbarSpaceItem");
	NSToolbarItem flexibleSpaceItem = new NSToolbarItem("NSToolbarFlexibleSpaceItem");
	_toolbarItems.setObjectForKey(flexibleSpaceItem, "NSToolbarFlexibleSpaceItem");
	
	// Add the subclass's items.
	addSubclassToolbarItems();
	
	// The toolbar is created after all items are cached, because attaching it to the window makes
	// it ask this delegate for items.
	_toolbar = new NSToolbar(windowName);
	_toolbar.setDelegate(this);
	_toolbar.setAllowsUserCustomization(true);
	// The saved layout is keyed by windowName, so windows built with the same name share one
	// configuration.
	_toolbar.setAutosavesConfiguration(true);
	window().setToolbar(_toolbar);
}


/** Adds toolbar items customized for the controller
 * to the toolbar item dictionary.
 * Unless overridden, the dictionary only contains separator, 
 * space, and flexible space items.
 */
void addSubclassToolbarItems() {
}


/** Returns a toolbar item for the specified itemIdentifier.
 * It creates a new item copying the settings of the cached item
 * with the same identifier.
 */
public NSToolbarItem toolbarItemForItemIdentifier(NSToolbar toolbar, String itemIdentifier, boolean willBeInserted) {
	// The identifier must be a key in _toolbarItems, otherwise templateItem is null and this
	// throws. Keys offered by toolbarAllowedItemIdentifiers always satisfy this.
	NSToolbarItem templateItem = (NSToolbarItem)_toolbarItems.objectForKey(itemIdentifier);
	NSToolbarItem newItem = new NSToolbarItem(itemIdentifier);
	newItem.setPaletteLabel(templateItem.paletteLabel());
	newItem.setLabel(templateItem.label());
	newItem.setToolTip(templateItem.toolTip());
	newItem.setTarget(templateItem.target());
	newItem.setImage(templateItem.image());
	newItem.setAction(templateItem.action());
	return newItem;
}


/** Returns an empty array.
 * If your subclass needs to specify a default set of toolbar items for new instances of this window, 
 * override this method to return the item identifier strings.
 */
public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolbar) {
	Object[] objects = new Object[0];
	return new NSArray(objects);
}


/** Returns all the keys in _toolbarItems.
 */
public NSArray toolbarAllowedItemIdentifiers(NSToolbar toolbar) {
	return _toolbarItems.allKeys();
}


/** Returns the number of items in the toolbar item dictionary,
 * including separators, space items, and flexible space items.
 */
public int getToolbarItemCount() {
	return _toolbarItems.count();
}


/** Displays the Customize Toolbar sheet.
 * It does this on the toolbar associated with the controller's window.
 *@see #toggleToolbar(Object)
 */
public void customizeToolbar(Object sender) {
	_toolbar.runCustomizationPalette(sender);
}


/** Hides or shows the toolbar associated with the controller's window.
 *@see #customizeToolbar(Object)
 */
public void toggleToolbar(Object sender) {
	_toolbar.setVisible(!_toolbar.isVisible());
}


/** Creates a toolbar item targeting the controller, using the name
 * as identifier, labels, tool tip and icon name.
 */
NSToolbarItem buildToolbarItem(String name) {
	NSToolbarItem newItem = new NSToolbarItem(name);
	newItem.setPaletteLabel(name);
	newItem.setLabel(name);
	newItem.setToolTip(name);
	newItem.setTarget(this);
	newItem.setImage(_icons.getIcon(name));
	return newItem;
}


/** Creates a toolbar item targeting the controller, using the identifier
 * as icon name and the label as palette label, label and tool tip.
 */
NSToolbarItem buildToolbarItem(String toolbarItemIdentifier, String label) {
	NSToolbarItem newItem = new NSToolbarItem(toolbarItemIdentifier);
	newItem.setPaletteLabel(label);
	newItem.setLabel(label);
	newItem.setToolTip(label);
	newItem.setTarget(this);
	newItem.setImage(_icons.getIcon(toolbarItemIdentifier));
	return newItem;
}


/** Changes the image of the first visible toolbar item with the given
 * identifier to the named icon.
 */
void changeToolbarImage(NSToolbar toolbar, String toolbarItemIdentifier, String newImageName) {
	// Only visible items are searched, and only the first match is changed. Hidden items keep
	// their image.
	NSArray array = toolbar.visibleItems();
	if(array == null) {
		return;
	}
	Object item;
	int i = 0;
	while (i < array.count()) {
		item = array.objectAtIndex(i);
		if (item instanceof NSToolbarItem) {
			NSToolbarItem toolbarItem = (NSToolbarItem)item;
			if(toolbarItem.itemIdentifier().equals(toolbarItemIdentifier)) {
				toolbarItem.setImage(IconCache.getInstance().getIcon(newImageName));
				break;	
			}
		}
		i++;
	}
}


/** Disables menu items while a thread is running.
 */
public boolean validateMenuItem(NSMenuItem item) {
	// Every menu item is disabled while a thread runs.
	if(_thread != null) {
		return false;
	}
	return true;
}


/** Enables all toolbar items unless overridden.
 */
public boolean validateToolbarItem(NSToolbarItem item) {
	return true;
}


/** Displays an error through AppDelegate.displayStdError and in the message text.
 * If the message is null, <CODE>"An error occurred: "</CODE> is used.
 * If <CODE>e</CODE> is not null, its message is appended to the message.
 * Stops the progress indicator afterwards.
 */
public void displayException(String message, Exception e) {
	// With an exception, the dialog shows the prefix plus the exception's message, while the info
	// field shows only the exception's message.
	if(message == null) {
		message = "An error occurred: ";
	}
	if(e != null) {
		AppDelegate.displayStdError(message + e.getMessage());
		setMessageText(e.getMessage(), true);
	} else {
		AppDelegate.displayStdError(message);
		setMessageText(message, true);
	}
	stopProgressIndicator();
}


/** This should be called whenever one of the thread types is started.
 * Shows and starts the progress indicator, if the controller has one.
 */
public void startTask() {
	try {
		// The NullPointerException is swallowed so controllers without an indicator can still call
		// startTask and finishTask. The indicator is added to its box here and removed in
		// stopProgressIndicator.
		getProgressIndicator().setUsesThreadedAnimation(true);
		getProgressIndicator().setIndeterminate(true);
		getProgressIndicatorBox().addSubview(getProgressIndicator());
		getProgressIndicator().startAnimation(this);
	} catch (NullPointerException e) {
	}
}
	

/** This should be called whenever one of the thread types is finished.
 * Stops the progress indicator.
 */
public void finishTask() {
	stopProgressIndicator();
}


void stopProgressIndicator() {
	try {
		getProgressIndicator().stopAnimation(this);
		getProgressIndicator().removeFromSuperview();
	} catch (NullPointerException e) {}
}


/* Controllers that support the progress indicator return their indicator
 * instances so they can be managed in this class.
 */
NSProgressIndicator getProgressIndicator() {
	return null;
}


/* Controllers that support the progress indicator return their indicator
 * box instances so they can be managed in this class.
 */
NSBox getProgressIndicatorBox() {
	return null;
}


/** Sets the progress indicator to run from 0 to max when max >= 100,
 * otherwise makes it indeterminate.
 */
public void initializeProgressIndicatorForIncrements(double max) {
	// A maximum below 100 keeps the indicator indeterminate. For example, 50 leaves it spinning,
	// while 250 gives a bar from 0 to 250.
	if(max >= 100.0) {
		// Unlike startTask, these progress methods throw when the controller has no indicator.
		getProgressIndicator().setIndeterminate(false);
		getProgressIndicator().setMinValue(0);
		getProgressIndicator().setMaxValue(max);
		getProgressIndicator().setDoubleValue(0);
	} else {
		getProgressIndicator().setIndeterminate(true);
	}
}


/** Increments a determinate progress indicator by the given value.
 */
public void incrementProgressIndicator(double value) {
	// Increments are ignored while the indicator is indeterminate.
	if(getProgressIndicator().isIndeterminate() == false) {
		getProgressIndicator().incrementBy(value);
		// refresh the bar.
		getProgressIndicator().displayIfNeeded();
	}
}


/** Resets the progress indicator to an indeterminate state.
 */
public void resetProgressIndicatorAfterIncrements() {
	getProgressIndicator().setIndeterminate(true);
	// Threaded animation is switched off here. startTask switches it back on.
	getProgressIndicator().setUsesThreadedAnimation(false);
}


/* Controllers that support the info display box return their text field instances so they can be managed in this class. 
 */
NSTextField getInfoTextField() {
	return null;
}


/* Controllers that show results return their table view instances so they can be managed in this class. 
 */
NSTableView getResultsTableView() {
	return null;
}


/* Controllers that show results return their table storage instances so they can be managed in this class. 
 */
TableStorage getResultsTableStorage() {
	return null;
}


/* Controllers that support status indicators return their image view instances so they can be managed in this class. 
 */
NSImageView getStatusIndicatorImageView() {
	return null;
}


void updateStatusIndicators() {
	NSImage image = null;
	NSImageView imageField = getStatusIndicatorImageView();
	if(imageField != null) { 
		// When offline, only the unread-message state chooses the icon. Connection and transaction
		// state are ignored.
		if(!AppDelegate.workingOnline()) {
			if(_unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-XNR");
			} else {
				image = IconCache.getInstance().getIcon("Status-XNN");
			}
			imageField.setImage(image);
			return;
		} else {
			// These eight branches cover every combination of connection, transaction and unread
			// state, so image is always set when online.
			if(connectedToDatabase() && !_transactionOpen && !_unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-GNN");
			} else if(connectedToDatabase() && !_transactionOpen && _unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-GNR");
			} else if(connectedToDatabase() && _transactionOpen && !_unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-GBN");
			} else if(connectedToDatabase() && _transactionOpen && _unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-GBR");
			} else if(!connectedToDatabase() && _transactionOpen && !_unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-NBN");
			} else if(!connectedToDatabase() && _transactionOpen && _unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-NBR");
			} else if(!connectedToDatabase() && !_transactionOpen && _unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-NNR");
			} else if(!connectedToDatabase() && !_transactionOpen && !_unreadMessages) {
				image = IconCache.getInstance().getIcon("Status-NNN");
			} 
		}
		imageField.setImage(image);
	}
}
	

// Called by the MessageLogUpdated notification.
public void messageLogUpdated(Object notification) {
	// The unread state is read from the message log singleton, not from the notification.
	_unreadMessages = StackTraceWindowController.getInstance().unreadMessages();
	updateStatusIndicators();
}


/** Displays a message in the controller window's info text field.
 * The text is truncated to the first 255 characters.
 * @param text The message text to display.
 * @param isError Whether the text represents an error. Error messages are displayed in red.
 */
void setMessageText(String text, boolean isError) {
	if(text == null) {
		return;
	}
	// For example, a 300-character message keeps its first 255 characters, and the tool tip is
	// shortened too.
	if(text.length()>255) {
		text = text.substring(0,255);
	}
	// Callers must override getInfoTextField, because the default null makes this throw.
	getInfoTextField().setTitleWithMnemonic(text);
	if(isError) {
		getInfoTextField().setTextColor(NSColor.redColor());
	} else {
		getInfoTextField().setTextColor(NSColor.blackColor());
	}
	getInfoTextField().setToolTip(text);
}


void handleSetMessageTextEvent() {
	// The text is shown once and then cleared, so repeated events do not redisplay it.
	if(_messageTextEventText != null) {
		setMessageText(_messageTextEventText, false);
		_messageTextEventText = null;
	}
}


void setMessageTextEventText(String text) {
	_messageTextEventText = text;
}


void clearTableData(NSTableView resultsTableView, TableStorage resultsTableStorage) {
	// "Empty" means the storage holds the exact sentinel instances, compared by identity. The menu
	// is cleared even when the table is already empty.
	if((resultsTableStorage.getStorageData() == _cleanStorageData)&&
		(resultsTableStorage.getColumnIdentifiers() == _cleanColumns)) {
		// There's no reason to clear the table, since there's nothing in it.
		resultsTableView.setMenu(null);
		return;
	}
	// The storage keeps references to the shared sentinel lists, which is what the identity check
	// above relies on.
	resultsTableStorage.setStorageData(_cleanStorageData, _cleanColumns);
	TableViewUtils.setTableColumnIdentifiers(resultsTableView, _cleanColumns);
	resultsTableView.reloadData();
	resultsTableView.sizeLastColumnToFit(); 
	resultsTableView.setNeedsDisplay(true);
	resultsTableView.setMenu(null);
}


/** A variant of clearTableData that empties the table data without
 * resetting the table view's column identifiers or its menu.
 */
void clearTableDataLeaveColumnNames(NSTableView resultsTableView, TableStorage resultsTableStorage) {
	// Only the data is checked here. The view keeps its column identifiers and its menu.
	if(resultsTableStorage.getStorageData() == _cleanStorageData) {  
		// There's no reason to clear the table, since there's nothing in it.
		return;
	}
	resultsTableStorage.setStorageData(_cleanStorageData, _cleanColumns);
	resultsTableView.reloadData();
	resultsTableView.sizeLastColumnToFit(); 
	resultsTableView.setNeedsDisplay(true);
}


/** Cleans up after an export thread and, if the passed Exception
 * is not null, displays it through displayException.
 */
void threadFinished(Exception e) {
	_thread = null;
	setMessageText("", false);
	if(e != null) {
		displayException("An error occurred while exporting the data: ", e);
	}
}


/** Finishes actions that depend on an export thread finishing.
 */
void updateAfterExportThreadFinished() {
	String elapsedTimeMessage = _threadResultData == null ? null : (String)_threadResultData.objectForKey(ELAPSED_SUMMARY);
	if(elapsedTimeMessage != null) {
		setMessageText(elapsedTimeMessage, false);
	}
	finishTask();
	// This requires _thread to be set. _thread is cleared only at the end.
	changeThreadStoppedImage(_thread.getID());
	if(_exportThreadException != null) {
		displayException("An error occurred while exporting the data: ", _exportThreadException);
		setMessageText(_exportThreadException.getMessage(), true);
	}
	_exportThreadException = null;
	_threadResultData = null;
	_thread = null;
}
		

/** Stores the exception and result data of a finished export thread.
 */
void exportThreadFinished(NSMutableDictionary resultData, Exception ex) {
	_exportThreadException = ex;
	_threadResultData = resultData;
}


/** Creates a read-only statement to execute queries with.
 *@see #createStatement(boolean)
 */
Statement createStatement() throws SQLException {
	return createStatement(false, -999);
}


/** Creates a statement to execute queries with, updatable if requested.
 *@see #createStatement(boolean, int)
 */
Statement createStatement(boolean updatable) throws SQLException {
	return createStatement(updatable, -999);
}


/** Creates a statement to execute queries with, with the specified type. 
 * Pass <CODE>-999</CODE> in the <CODE>requestedType</CODE> parameter to let the driver name decide the type.
 * With simple JDBC settings a plain statement is created.
 */
Statement createStatement(boolean isUpdatable, int requestedType) throws SQLException {	
	// -999 means "no type requested". It cannot collide with the ResultSet type constants, which
	// are all positive.
	int statementType = -999;
	try {
		// The order of these checks matters. A SQL Server driver with no requested type gets
		// forward-only, even for updatable statements. A JSQLConnect driver with an updatable
		// request gets scroll-sensitive, which overrides requestedType. If getMetaData() returns
		// null because there is no usable connection, the NullPointerException lands in the catch
		// below, which falls back to the requested type or scroll-insensitive.
		if( (getMetaData().getDriverName().indexOf("SQLServer") != -1) && (requestedType == -999) ) {
			statementType = ResultSet.TYPE_FORWARD_ONLY;
		} else if (getMetaData().getDriverName().indexOf("JSQLConnect") != -1 && isUpdatable) {
			statementType = ResultSet.TYPE_SCROLL_SENSITIVE;
		} else if (requestedType != -999) {
			statementType = requestedType;
		} else { // default to scroll-insensitive
			statementType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
	} catch (Exception e) {
		logException(e);
		statementType = requestedType != -999 ? requestedType : ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	Statement statement = null;
	// With simple JDBC settings, both the statement type and isUpdatable are ignored.
	if(getConnectionSettings().getSimpleJDBC()) {
		statement = _connection.createStatement();
	} else {
		if(isUpdatable) {
			statement = _connection.createStatement(statementType, ResultSet.CONCUR_UPDATABLE);
		} else {
			statement = _connection.createStatement(statementType, ResultSet.CONCUR_READ_ONLY);
		}
	}
	return statement;
}


/** Changes image to a "stop" sign corresponding to the Thread that started.
 */
public void changeThreadStartedImage(int threadID) {
	// Any other ID leaves the toolbar unchanged.
	switch(threadID) {
	case SQL_QUERY_THREAD:
	case SQL_PROCEDURE_THREAD:
	case SQL_EXPORT_THREAD:
		changeToolbarImage(_toolbar, "Execute", "Stop");
		return;
	case EXPORT_THREAD:
		changeToolbarImage(_toolbar, "Export", "Stop");
		return;
	case BROWSER_THREAD:
		changeToolbarImage(_toolbar, "Export Schema", "Stop");
		return;
	}
}
	

/** Changes image back to the one corresponding to the Thread that stopped.
 */
public void changeThreadStoppedImage(int threadID) {
	switch(threadID) {
	case SQL_QUERY_THREAD:
	case SQL_PROCEDURE_THREAD:
	case SQL_EXPORT_THREAD:
		changeToolbarImage(_toolbar, "Execute", "Execute");
		return;
	case EXPORT_THREAD:
		changeToolbarImage(_toolbar, "Export", "Export");
		return;
	case BROWSER_THREAD:
		changeToolbarImage(_toolbar, "Export Schema", "Export Schema");
		return;
	}
}


/** Sets the menu item's title to onTitle if isTrue, otherwise to offTitle.
 */
protected void validateToggleItem(NSMenuItem item, boolean isTrue, String onTitle, String offTitle) {
	if(isTrue) {
		item.setTitle(onTitle);
	} else {
		item.setTitle(offTitle);
	}
}


/**
 * This is null when there is no open connection.
 */
DatabaseMetaData getMetaData() throws Exception {
	DatabaseMetaData metaData = null;
	Connection connection = getConnection();
	if(connection != null) {
		metaData = connection.getMetaData();
	}
	return metaData;
}


/** Returns true if there is currently a thread running for the controller.
 */
public boolean isThreadRunning() {
	if(_thread != null) {
		return true;
	}
	return false;
}


/** Handles error logging.
 */
void logException(Exception e) {
	// A null or empty message is recorded as "Exception" for getLastErrorMessage. The full
	// exception is still logged.
	if((e.getMessage()==null) || (e.getMessage().equals(""))) {
		_lastExceptionMessage = "Exception";
	} else {
		_lastExceptionMessage = e.getMessage();
	}
	_errorLog.logException(e);
}


/** Gets the error message from the most recent exception.
 */
public String getLastErrorMessage() {
	return _lastExceptionMessage;
}


/** Holds the options chosen for an export.
 */
class ExportOptions {
	/**
	 * The defaults are tab-delimited text with headers, and exporting does not continue until the
	 * sheet sets okToContinue.
	 */
	public int fileType = ExportWindowController.TEXT;
	public String delimiter = "\t"; 
	public String directory;
	public boolean includeColumnHeaders = true; 
	public boolean okToContinue = false; 
	public String fileName;
	
	public ExportOptions() {
	}

	public ExportOptions(int fileType, String delimiter, boolean includeColumnHeaders, boolean okToContinue) {
		this.fileType = fileType;
		this.delimiter = delimiter;
		this.includeColumnHeaders = includeColumnHeaders;
		this.okToContinue = okToContinue;
	}

	/**
	 * A null base name gives export.txt or export.ser. Otherwise the extension is appended to the
	 * base name.
	 */
	public void setFileName(String baseFileName) {
		if(fileType == ExportWindowController.TEXT) {
			if (baseFileName == null) {
				fileName = "export.txt";
			} else {
				fileName = baseFileName + ".txt";
			}
		} else { // Serialized
			if (baseFileName == null) {
				fileName = "export.ser";
			} else {
				fileName = baseFileName + ".ser";
			}
		}
	}
}
}
