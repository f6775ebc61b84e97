/*
 * Drives a SQL editor window. The text view is wired to an SQLEditorBuffer, which tracks the
 * caret's line and column and finds code blocks, and to an SQLStylizer, which colors the text; a
 * results table shows what statements return. Editor text goes through execute, which strips
 * leading comments and newlines and then sends it, by how it starts, to a stored-procedure thread,
 * to a table description built from connection metadata, or to a query or update thread held in
 * the inherited _thread field. While _thread is set, the menu and toolbar validators disable
 * everything except cancelling and the items tied to the running task. windowDidLoad sets _buffer
 * and _textStorage before the observers and status updates that read them, and windowShouldClose
 * asks about any open transaction before letting the window close.
 */
import Zql.ParseException;
import Zql.ZqlParser;

import com.ralvirio.sqlgrinder.editor.ProcedureReturnValues;
import com.ralvirio.sqlgrinder.editor.SQLEditorBuffer;
import com.ralvirio.sqlgrinder.editor.SQLEditorUtils;
import com.ralvirio.sqlgrinder.editor.SQLStylizer;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDocument;
import com.apple.cocoa.application.NSDocumentController;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextStorage;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class SQLEditorWindowController extends AbstractWindowController {

    /**
     * Outlets connected from the window's interface. tableOutlet and tableStorage together hold
     * the current result set, and textViewOutlet is the editor whose text or selection gets
     * executed.
     */
    NSTableView tableOutlet;
    NSTextView textViewOutlet;
    TableStorage tableStorage;
    NSTextField infoText;
    NSProgressIndicator progressBar;
    NSBox progressIndicatorBox;
    NSImageView statusIndicatorImageView;
    NSScrollView scrollView;
    NSTextField lineCounterTextField;
    /**
     * Created in windowDidLoad by setupEditorTextView. It tracks the caret's line and column for
     * the status field and supplies the code block around the caret to executeBlock.
     */
    SQLEditorBuffer _buffer;
    /**
     * Colors keywords, comments and literals; execute also uses it to strip leading comments
     * before dispatching.
     */
    SQLStylizer _sqlStylizer;
    /**
     * Read from the SGSyntaxColoringEnabled default in windowDidLoad; restyling after edits runs
     * only while it is true.
     */
    boolean _syntaxColoringEnabled;
    NSTextStorage _textStorage;
    /**
     * Separators used when indenting, splitting and joining editor text.
     */
    private static final String SPACE = " ";
    private static final String RETURN = "\n";
    private static final String TAB = "\t";
    /**
     * Statement kinds that execute assigns from a statement's leading keyword; every kind other
     * than QUERY is handed to SQLUpdateThread along with the kind.
     */
    public static final int UNDEFINED = -1;
    public static final int QUERY = 0;
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int CREATE = 4;
    public static final int DROP = 5;
    public static final int ALTER = 6;
    public static final int TRUNCATE = 7;
    /**
     * True while the last inserted character was not a space, tab or newline.
     * handleTextStorageDidProcessEditing flips it at word boundaries so the change count advances
     * per word rather than per keystroke.
     */
    private boolean typingWord = false;
    /**
     * The edited mark this controller last set on the window.
     */
    protected boolean isDocumentEdited;
    /**
     * Text of the last statement started from this window; createTearOff requires it to be
     * non-empty and passes it to the new tear-off window.
     */
    String query;
    private boolean _newWindow = true;
    /**
     * Column titles for the describe-table result, in the order they appear in the results grid.
     */
    private NSMutableArray _descColumns = null;
    /**
     * Reused by updateStatusTextField to build the status text; it is created in windowDidLoad
     * before the first status update there.
     */
    StringBuffer _lineNumBuffer;

    /**
     * Sets the default display name and builds the describe-table column titles; all view setup
     * waits for windowDidLoad, when the outlets are connected.
     */
    public SQLEditorWindowController () {

        super("SQLEditor");
        _displayName = "SQLGrinder Editor";

        _descColumns = new NSMutableArray();
        _descColumns.addObject("Name");
        _descColumns.addObject("Nullable");
        _descColumns.addObject("Type");
        _descColumns.addObject("Size");
        _descColumns.addObject("Precision");
    }

    /**
     * Runs once the window's views exist. It builds the toolbar, may position and show the window
     * and open the login prompt, then wires up the editor text view, status displays and
     * notification observers. The login branch runs only when SGPromptForLogin is on,
     * _bypassPrompt is false and the application is online.
     */
    public void windowDidLoad () {

        buildToolbar("SQLEditorToolbar");
        // The progress bar is taken out of the view hierarchy at load; the field keeps the
        // reference, and getProgressIndicator still returns it.
        progressBar.removeFromSuperview();
        _lineNumBuffer = new StringBuffer();
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();

        if (defaults.booleanForKey("SGPromptForLogin") && !_bypassPrompt &&
            AppDelegate.workingOnline()) {
            // When the prompt will appear, automatic cascading is turned off and the window is
            // placed by hand from the last top-left point stored on the application delegate,
            // which is updated for the next window. The window is shown before login(null) so that
            // the sheet has an on-screen window to attach to.
            setShouldCascadeWindows(false);
            AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
            delegate.setTopLeftOfLastWindow(window().cascadeTopLeftFromPoint(delegate.
                                                                             getTopLeftOfLastWindow()));
            showWindow(this);
            login(null);
        } else {
            // Without the prompt, the window controller cascades the window itself.
            setShouldCascadeWindows(true);
        }

        _syntaxColoringEnabled = defaults.booleanForKey("SGSyntaxColoringEnabled");

        // The returned Vector holds the buffer at index 0 and the stylizer at index 1, and the two
        // casts below depend on that order.
        Vector vec =
            setupEditorTextView((SQLEditorDocument)document(), window(), textViewOutlet,
                                _syntaxColoringEnabled, this);
        _buffer = (SQLEditorBuffer)vec.elementAt(0);
        _sqlStylizer = (SQLStylizer)vec.elementAt(1);
        // Copies the message log's unread count into the inherited field before the status
        // indicators are refreshed.
        _unreadMessages = StackTraceWindowController.getInstance().unreadMessages();

        updateStatusIndicators();
        updateStatusTextField();
        // Must be set before specifyDefaultObservations, which uses it as the sender filter; a
        // null object there would make Cocoa deliver editing notifications from every text
        // storage.
        _textStorage = textViewOutlet.textStorage();

        specifyDefaultObservations();
    }

    /**
     * Configures a text view as a SQL editor and returns its helpers. It makes delegate the text
     * storage's delegate, builds a buffer and a stylizer whose four colors come from the defaults,
     * and loads the document's text when doc is not null. It then puts the caret at the start and
     * turns off line wrapping so that long lines scroll horizontally.
     */
    public static Vector setupEditorTextView (SQLEditorDocument doc, NSWindow window,
                                              NSTextView textViewOutlet,
                                              boolean syntaxColoringEnabled, Object delegate) {
        NSTextStorage textStorage = textViewOutlet.textStorage();
        textStorage.setDelegate(delegate);
        SQLEditorBuffer buffer = new SQLEditorBuffer(textViewOutlet);
        SQLStylizer sqlStylizer =
            new SQLStylizer(textStorage,
                            PreferencesWindowController.getColorFromDefaults("SGKeywordsColor"),
                            PreferencesWindowController.getColorFromDefaults("SGCommentsColor"),
                            PreferencesWindowController.getColorFromDefaults("SGStringLiteralsColor"),
                            PreferencesWindowController.getColorFromDefaults("SGStringsColor"));

        textViewOutlet.setAllowsUndo(true);
        textViewOutlet.setFont(PreferencesWindowController.getInstance().getFont());
        // With a null doc the existing text is left as it is, and neither stylizing nor buffer
        // processing happens here.
        if (doc != null) {
            textViewOutlet.setString(doc.getDocumentContentsAsString());
            if (syntaxColoringEnabled) {
                sqlStylizer.stylizeText();
            }
            // The buffer scans the freshly loaded text with the caret at 0, which matches the
            // selection set just below.
            buffer.processTextModification(0);
        }
        // Caret at the start with nothing selected, and the editor takes keyboard focus.
        textViewOutlet.setSelectedRange(new NSRange(0, 0));
        window.makeFirstResponder(textViewOutlet);

        // The text view sits in a clip view inside the scroll view
        NSScrollView scrollView = (NSScrollView)textViewOutlet.superview().superview();
        // Both scrollers are turned on because wrapping is disabled below, so wide lines need
        // horizontal scrolling.
        scrollView.setHasVerticalScroller(true);
        scrollView.setHasHorizontalScroller(true);
        scrollView.setAutoresizingMask(NSView.ViewWidthSizable |
                                               NSView.ViewHeightSizable);

        // A very large maximum size, resizing in both directions and a text container that tracks
        // neither the view's width nor its height is the usual Cocoa setup for unwrapped text.
        // Lines grow as long as they are typed, and the view expands to fit them.
        textViewOutlet.setMaxSize(new NSSize(1e7f, 1e7f));
        textViewOutlet.setVerticallyResizable(true);
        textViewOutlet.setHorizontallyResizable(true);
        textViewOutlet.setAutoresizingMask(NSView.ViewWidthSizable |
                                                   NSView.ViewHeightSizable);
        textViewOutlet.textContainer().setWidthTracksTextView(false);
        textViewOutlet.textContainer().setHeightTracksTextView(false);
        textViewOutlet.textContainer().setContainerSize(new NSSize(1e7f, 1e7f));
        Vector returnVector = new Vector();
        returnVector.add(buffer);
        returnVector.add(sqlStylizer);
        return returnVector;
    }

    /**
     * Adds two observers on top of the base class's: text storage edits go to
     * handleTextStorageDidProcessEditing, and caret moves go to textViewDidChangeSelection. Each
     * is limited to this window's own text storage or text view, and windowWillClose removes
     * exactly these two registrations.
     */
    void specifyDefaultObservations () {
        super.specifyDefaultObservations();
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.addObserver(this,
                       new NSSelector("handleTextStorageDidProcessEditing",
                                      new Class[] {getClass()}),
                       NSTextStorage.TextStorageDidProcessEditingNotification, _textStorage);
        nc.addObserver(this,
                       new NSSelector("textViewDidChangeSelection", new Class[] {getClass()}),
                       "NSTextViewDidChangeSelectionNotification", textViewOutlet);
    }

    /**
    * NSWindow notification when window is closing.
    */
    public void windowWillClose (NSNotification notification) {
        super.windowWillClose(notification);
        // Undo actions registered by the shift commands target this controller, so they are
        // dropped before the controller goes away; otherwise undo could call into a closed window.
        if (document().undoManager() != null) {
            document().undoManager().removeAllActionsWithTarget(this);
        }
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // Removes the same name and object pairs that specifyDefaultObservations added.
        nc.removeObserver(this, NSTextStorage.TextStorageDidProcessEditingNotification,
                          _textStorage);
        nc.removeObserver(this, "NSTextViewDidChangeSelectionNotification",
                          textViewOutlet);
        NSDocumentController.sharedDocumentController().removeDocument(document());
    }

    /**
    * Lets the window close only after any open transaction
    * has been handled.
    */
    public boolean windowShouldClose (Object sender) {
        // The base class may veto the close first. The transaction prompt appears only when the
        // base class agrees, so a vetoed close never commits or rolls back.
        boolean val = super.windowShouldClose(sender);
        if (val) {
            val = checkForOpenTransactions();
        }
        return val;
    }

    /**
    * Returns the editors NSTextStorage object
    *
    * @return The editors NSTextStorage object
    */
    public NSTextStorage textStorage () {
        return _textStorage;
    }

    /**
    * Callback for toolbar delegate method.<br/>
    * Adds this editor's items to the toolbar</br>
    */
    void addSubclassToolbarItems () {

        // Every toolbar action is looked up with a one-argument signature that takes the sender.
        // The keys in _toolbarItems must match the identifiers returned by the two identifier
        // methods below.
        Class[] signature = {SQLEditorWindowController.class};

        // The Connect item keeps this identifier even when connected; doConnectionActions and
        // doConnectionFailedActions pass it to changeToolbarImage to switch its image.
        NSToolbarItem item = buildToolbarItem("Connect - Not Connected", "Connect");
        item.setAction(new NSSelector("login", signature));
        _toolbarItems.setObjectForKey(item, "Connect - Not Connected");

        item = buildToolbarItem("Execute");
        item.setAction(new NSSelector("executeQuery", signature));
        _toolbarItems.setObjectForKey(item, "Execute");

        item = buildToolbarItem("Snapshot");
        item.setAction(new NSSelector("tearOffResults", signature));
        _toolbarItems.setObjectForKey(item, "Snapshot");

        item = buildToolbarItem("Export");
        item.setAction(new NSSelector("exportTableData", signature));
        _toolbarItems.setObjectForKey(item, "Export");

        item = buildToolbarItem("Commit");
        item.setAction(new NSSelector("commit", signature));
        _toolbarItems.setObjectForKey(item, "Commit");

        item = buildToolbarItem("Rollback");
        item.setAction(new NSSelector("rollback", signature));
        _toolbarItems.setObjectForKey(item, "Rollback");

        item = buildToolbarItem("Info");
        item.setAction(new NSSelector("connectionInfo", signature));
        _toolbarItems.setObjectForKey(item, "Info");

        item = buildToolbarItem("Schema Browser");
        item.setAction(new NSSelector("newSchemaBrowserUsingCurrent", signature));
        _toolbarItems.setObjectForKey(item, "Schema Browser");

        item = buildToolbarItem("SQL Editor");
        item.setAction(new NSSelector("newSQLEditorUsingCurrent", signature));
        _toolbarItems.setObjectForKey(item, "SQL Editor");

        item = buildToolbarItem("Message Log");
        item.setAction(new NSSelector("showMessageLog", signature));
        _toolbarItems.setObjectForKey(item, "Message Log");

        item = buildToolbarItem("SQL Query Library");
        item.setAction(new NSSelector("showQueryLibrary", signature));
        _toolbarItems.setObjectForKey(item, "SQL Query Library");
    }

    public NSArray toolbarDefaultItemIdentifiers (NSToolbar toolbar) {

        // Default toolbar: connect, execute and info on the left, then a separator and a flexible
        // space that push Snapshot to the right edge.
        return new NSArray(new Object[] {
                           "Connect - Not Connected", "Execute",
                           "Info", NSToolbarItem.SeparatorItemIdentifier,
                           NSToolbarItem.FlexibleSpaceItemIdentifier,
                           "Snapshot"});
    }

    public NSArray toolbarAllowedItemIdentifiers (NSToolbar toolbar) {
        // Every identifier built in addSubclassToolbarItems appears here, along with the standard
        // separator and space items, so the user can add any of them when customizing.
        return new NSArray(new Object[] {"Commit",
                                         "Connect - Not Connected", "Info", "Snapshot",
                                         "Execute", "Export", "Message Log", "SQL Query Library",
                                         "Rollback",
                                         "Schema Browser", "SQL Editor",
                                         NSToolbarItem.SeparatorItemIdentifier,
                                         NSToolbarItem.SpaceItemIdentifier,
                                         NSToolbarItem.FlexibleSpaceItemIdentifier});

    }

    /**
    * When a connection is established, we need to see if the server
    * supports transactions, and set the autocommit option accordingly.
    * The autocommit value is determined by a user preference.<br/>
    *
    * @exception SQLException - Exception thrown if the connection cannot be configured
    */
    public void doConnectionActions (Connection conn) throws SQLException {
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        // The base class sets up the connection first; getConnection is read afterwards so that
        // the transaction check sees that connection.
        super.doConnectionActions(conn);
        Connection c = getConnection();
        if (c != null) {
            _supportsTransactions = c.getMetaData().supportsTransactions();
            // Autocommit is set from the SGAutocommit default only when the server reports
            // transaction support; otherwise the connection's setting is left alone.
            if (_supportsTransactions) {
                c.setAutoCommit(defaults.booleanForKey("SGAutocommit"));
            }
            window().setTitle(windowTitleForDocumentDisplayName(_displayName));
        }
        // The toolbar image switch and the status update run even when getConnection returned
        // null.
        changeToolbarImage(_toolbar, "Connect - Not Connected", "Connect - Connected");
        updateStatusTextField();
    }

    public void doConnectionFailedActions () {
        // After a failed attempt, restores the title and keeps the Connect item on its
        // not-connected image.
        super.doConnectionFailedActions();
        window().setTitle(windowTitleForDocumentDisplayName(_displayName));
        changeToolbarImage(_toolbar, "Connect - Not Connected", "Connect - Not Connected");
        updateStatusTextField();
    }

    void doConnectionClose () throws SQLException {
        // Clears the results grid when the connection closes, so that no rows from the closed
        // connection stay on screen, then refreshes the title and status.
        clearTableData(tableOutlet, tableStorage);
        window().setTitle(windowTitleForDocumentDisplayName(_displayName));
        updateStatusTextField();
    }

    public String windowTitleForDocumentDisplayName (String displayName) {
        // Remembers the name and returns it unchanged. The connection handlers pass _displayName
        // back in to re-apply the title.
        _displayName = displayName;
        return displayName;
    }


    /**
    * Validate the menu items.
    * While a thread is running, only the cancel item is enabled.
    *
    * @return the state of the items (enabled/disabled)
    */
    public boolean validateMenuItem (NSMenuItem item) {
        // Items are matched by the end of their action name. While _thread is non-null, every item
        // except cancelProcess: is disabled.
        String selector = item.action().name();
        if (_thread != null) {
            if (selector.endsWith("cancelProcess:")) {
                return true;
            } else {
                return false;
            }
        } else {
            // Case changes and indentation need a non-empty selection, and they return at once
            // without the common checks.
            if (selector.endsWith("shiftRight:") ||
                selector.endsWith("shiftLeft:") ||
                selector.endsWith("uppercase:") ||
                selector.endsWith("lowercase:")) {
                // Text editing commands need a selection
                return textViewOutlet.selectedRange().length() > 0;
            } else if (selector.endsWith("toggleToolbar:")) {
                // The toggle items only have their titles set here. They then fall through to
                // validateCommonItemAction, which returns true for them because it matches none of
                // their selectors.
                validateToggleItem(item, _toolbar.isVisible(), "Hide Toolbar",
                                   "Show Toolbar");
            } else if (selector.endsWith("workOffline:")) {
                validateToggleItem(item, AppDelegate.workingOnline(),
                                   "Work Offline", "Work Online");
            }
            return validateCommonItemAction(selector);
        }
    }

    /**
    * Validate the toolbar items.
    * While a thread is running, only the item that started it
    * (and can cancel it) is enabled.
    *
    * @return the state of the items (enabled/disabled)
    */
    public boolean validateToolbarItem (NSToolbarItem item) {
        // While a task runs, only the items tied to it stay enabled. Query and export-to-file
        // threads keep both execute items live, and a second click on either cancels through
        // executeQueryHandler. An export thread keeps the export item, and any other thread id
        // disables everything.
        String selector = item.action().name();

        if (_thread != null) {
            boolean enable = false;
            switch (_thread.getID()) {
            case SQL_QUERY_THREAD:
            case SQL_EXPORT_THREAD:
                if (selector.endsWith("executeQuery:")) {
                    enable = true;
                } else if (selector.endsWith("executeQueryToFile:")) {
                    enable = true;
                }
                break;
            case EXPORT_THREAD:
                if (selector.endsWith("exportTableData:")) {
                    enable = true;
                }
                break;
            default:
                enable = false;
                break;
            }
            return enable;
        } else {
            return validateCommonItemAction(selector);
        }
    }


    /**
     * Shared checks used when no task is running. Snapshot and export need at least one result
     * row. Commit and rollback need the connection online, transaction support and the
     * SGAutocommit default off, so with autocommit on both stay disabled. Connect and execute
     * actions follow the online state, cancelProcess: is always off here, and any selector not
     * listed returns true.
     */
    public boolean validateCommonItemAction (String selector) {
        if (selector.endsWith("tearOffResults:")) {
            return tableStorage.numberOfRowsInTableView(tableOutlet) > 0;
        } else if (selector.endsWith("exportTableData:")) {
            return tableStorage.numberOfRowsInTableView(tableOutlet) > 0;
        } else if (selector.endsWith("commit:") || selector.endsWith("rollback:")) {
            if (!workingOnline()) {
                return false;
            } else {
                NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
                if (_supportsTransactions) {
                    return !defaults.booleanForKey("SGAutocommit");
                } else {
                    return false;
                }
            }
        } else if (selector.endsWith("login:") ||
                   selector.endsWith("connectionInfo:") ||
                   selector.endsWith("executeQuery:") ||
                   selector.endsWith("executeBlock:") ||
                   selector.endsWith("executeQueryToFile:")) {
            return AppDelegate.workingOnline();
        } else if (selector.endsWith("cancelProcess:")) {
            // Only used during process
            return false;
        }
        return true;
    }

    /**
    * When closing a window with open transactions, a user is
    * prompted as to if they want to commit, rollback or cancel.<br/>
    *
    * @return      Whether or not the window may close
    */
    boolean checkForOpenTransactions () {
        // The close is allowed unless the user cancels or a commit or rollback throws.
        boolean val = true;
        try {
            NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
            boolean promptForCommit = defaults.booleanForKey("SGPromptForCommit");
            Connection c = getConnection();
            if (transactionOpen() && promptForCommit) {
                // Commit is the default button, Cancel the alternate and Rollback the other. The
                // alternate return, or any other value, vetoes the close.
                int returnVal = NSAlertPanel.runCriticalAlert(null,
                                                              "You have an open transaction. What would you like to do?",
                                "Commit", "Cancel",
                                "Rollback");
                if (returnVal == NSAlertPanel.DefaultReturn) {
                    c.commit();
                } else if (returnVal == NSAlertPanel.OtherReturn) {
                    c.rollback();
                } else {
                    val = false;
                }
            } else if (transactionOpen() && !promptForCommit) {
                c.commit();
            }
        } catch (SQLException ex) {
            // A failed commit or rollback keeps the window open, and closeTransaction is skipped,
            // so the transaction stays marked open.
            val = false;
            logException(ex);
        }
        if (val) {
            closeTransaction();
        }
        // The indicators are refreshed whether or not the close is allowed.
        updateStatusIndicators();

        return val;
    }

    /**
    * Gets the current SQL Editor's contents
    *
    * @return The contents
    */
    public String getSQLEditorContents () {
        return textViewOutlet.string();
    }

    /**
    * Sets the SQL Editor's contents
    *
    * @param contents The contents
    */
    public void setSQLEditorContents (String contents) {
        textViewOutlet.setString(contents);
    }

    /**
    * Executes a query.<br/>
    * If a thread is already running, it is cancelled.<br/>
    * Calls {@link #execute} for the hard stuff.<br/>
    * Whenever a thread is running, the infotext and progress bar are animated.<br/>
    */
    public void executeQuery (Object sender) {
        executeQueryHandler(false);
    }

    /**
    * Executes a query.<br/>
    * If a thread is already running, it is cancelled.<br/>
    * Calls {@link #execute} for the hard stuff.<br/>
    * Whenever a thread is running, the infotext and progress bar are animated.<br/>
    */
    public void executeQueryToFile (Object sender) {
        // Same path as executeQuery, except that the statement is passed to executeToFile instead
        // of a results thread.
        executeQueryHandler(true);
    }

    /**
    * Executes a query.<br/>
    * If a thread is already running, it is cancelled.<br/>
    * Calls {@link #execute} for the hard stuff.<br/>
    * Whenever a thread is running, the infotext and progress bar are animated.<br/>
    */
    void executeQueryHandler (boolean executeToFile) {
        // Stays empty when a task is already running, because that branch only cancels it.
        String execSQL = "";
        if (_thread != null) {
            _thread.cancel();
        } else {
            execSQL = textViewOutlet.string();
            // check for selection
            NSRange range = textViewOutlet.selectedRange();
            // Example: with the text "select 1;\nselect 2" and a selection at location 10 of
            // length 8, only "select 2" is executed.
            if (range.length() > 0) {
                int location = range.location();
                execSQL = execSQL.substring(location, location + range.length());
            }
            execute(execSQL, executeToFile);
        }
    }

    /**
    * Executes a code block.<br/>
    * If a thread is already running, it is cancelled.<br/>
    * Calls {@link #execute} for the hard stuff.<br/>
    * Whenever a thread is running, the infotext and progress bar are animated.<br/>
    */
    public void executeBlock (Object sender) {
        // Same cancel-or-run toggle as executeQueryHandler, but the SQL is the code block the
        // buffer finds around the caret location, and any selection length is ignored.
        String execSQL = "";
        if (_thread != null) {
            _thread.cancel();
        } else {
            int pos = textViewOutlet.selectedRange().location();
            execSQL = _buffer.getCodeBlock(pos);
            execute(execSQL, false);
        }
    }

    /**
    * Executes a query or update against the database.<br/>
    * Creates a {@link SQLQueryThread} for queries or
    * {@link SQLUpdateThread} thread for updates.<br>
    * The query is stripped of leading comments.</br>
    * The Statement is configured before being passed in
    * to the thread. See {@link #setStatementOptions}.<br/>
    *
    * @param sql  The SQL statement(s) to be executed
    */
    void execute (String sql, boolean executeToFile) {
        // Declared outside the try so that the catch can close a statement that was created before
        // the failure.
        Statement statement = null;
        // Nothing runs without text and a connection; the user only hears a beep.
        if (sql == null || sql.equals("") || getConnection() == null) {
            NSApplication.beep();
        } else {
            // Strip new lines
            String sqlStatement = stripNewLinesFromString(_sqlStylizer.stripLeadingComments(sql));
            // Check  and see if it is a stored procedure
            if (sqlStatement.toLowerCase().startsWith("call")) {
                executeStoredProcedure(sqlStatement);
            } else if (sqlStatement.toLowerCase().startsWith("desc")) {
                // check for a describe table
                try {
                    describeTable(sqlStatement);
                } catch (SQLException e) {
                    logException(e);
                }
            } else {
                // It is indeed a query or an update
                try {
                    statement = createStatement();
                    setStatementOptions(statement);

                    // Check to see if there is a currently running thread
                    if (_thread == null) {
                        setMessageText("Executing...", false);
                        startTask();

                        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
                        // QUERY is the default, so any statement that starts with none of the
                        // listed keywords, such as a select, runs as a query. No two of these
                        // prefixes can both match, so the order of the checks does not matter; for
                        // example, "Update t set x = 1" becomes UPDATE and goes to
                        // SQLUpdateThread.
                        int type = SQLEditorWindowController.QUERY;
                        if (sqlStatement.toLowerCase().startsWith("insert")) {
                            type = SQLEditorWindowController.INSERT;
                        }
                        if (sqlStatement.toLowerCase().startsWith("update")) {
                            type = SQLEditorWindowController.UPDATE;
                        }
                        if (sqlStatement.toLowerCase().startsWith("delete")) {
                            type = SQLEditorWindowController.DELETE;
                        }
                        if (sqlStatement.toLowerCase().startsWith("create")) {
                            type = SQLEditorWindowController.CREATE;
                        }
                        if (sqlStatement.toLowerCase().startsWith("drop")) {
                            type = SQLEditorWindowController.DROP;
                        }
                        if (sqlStatement.toLowerCase().startsWith("alter")) {
                            type = SQLEditorWindowController.ALTER;
                        }
                        if (sqlStatement.toLowerCase().startsWith("truncate")) {
                            type = SQLEditorWindowController.TRUNCATE;
                        }

                        // When writing to a file, executeToFile takes the statement, and the block
                        // below does not start a thread.
                        if (executeToFile) {
                            executeToFile(sqlStatement, statement, null);
                        } else if (type == SQLEditorWindowController.QUERY) {
                            // Queries get the LOB size limit and the null display setting from the
                            // defaults, plus the simple JDBC value from the connection settings.
                            int maxLobSize = defaults.integerForKey("SGCLOBSize");
                            boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
                            _thread = new SQLQueryThread(sqlStatement, statement, maxLobSize,
                                                         nullDisplay,
                                                         getConnectionSettings().getSimpleJDBC(),
                                                         this);
                        } else {
                            _thread = new SQLUpdateThread(sqlStatement, statement, type, this);
                        }

                        if (_thread != null && !executeToFile) {
                            changeThreadStartedImage(_thread.getID());
                            _thread.start();
                        }
                        // Every statement that gets this far is added to the current query library
                        // list under the configuration's tag and remembered in query for
                        // tear-offs, whether it went to a thread or to a file.
                        SQLQueryLibWindowController.getInstance().
                            addQueryToCurrentList(sqlStatement,
                                                  getConfiguration().getQueryLibraryTag());
                        query = sqlStatement;

                    }
                } catch (Exception e) {
                    // Failures are reported through the same finishing path a thread uses, with
                    // null results and the exception, and then the statement is closed.
                    queryThreadFinished(null, null, null, e);
                    try {
                        if (statement != null) {
                            statement.close();
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            }
        }
    }

    /**
     * Runs a CALL statement through a callable statement that SQLEditorUtils builds from the
     * connection metadata. It does nothing while another task runs, and when no callable statement
     * can be built it only shows a message.
     */
    void executeStoredProcedure (String sqlStatement) {
        CallableStatement callStatement = null;
        try {
            // Check to see if there is a currently running thread
            if (_thread != null) {
                // Already running; nothing to do
            } else {
                Connection c = getConnection();
                ProcedureReturnValues val =
                    SQLEditorUtils.getStoredProcedureStatement(sqlStatement, c.getMetaData(), c);

                // A null result and a result without a callable statement are treated the same
                // way.
                callStatement = val == null ? null : val.callableStatement;
                if (callStatement != null) {
                    setStatementOptions(callStatement);

                    setMessageText("Executing...", false);
                    startTask();
                    NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();

                    int maxLobSize = defaults.integerForKey("SGCLOBSize");
                    boolean nullDisplay = defaults.booleanForKey("SGNullDisplay");
                    // Stored procedure with or without out parameters
                    _thread = new SQLProcedureThread(callStatement, val.statementType,
                                                     val.dataType, maxLobSize, nullDisplay, this);

                    changeThreadStartedImage(_thread.getID());
                    _thread.start();
                    // This adds to the global query library
                    SQLQueryLibWindowController.getInstance().addQueryToLibrary(sqlStatement);
                    query = sqlStatement;
                } else {
                    setMessageText("Procedures are not supported or requested procedure is not found",
                                   true);
                }
            }
        } catch (Exception ex) {
            // Errors are reported through queryThreadFinished, and the callable statement is
            // closed if it was built.
            queryThreadFinished(null, null, null, ex);
            try {
                if (callStatement != null) {

                    callStatement.close();
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }


    /**
     * Turns multi-line SQL into one line without changing its length. Each newline becomes a space
     * unless it lies inside a single-quoted string or ends a line that holds "--"; keeping those
     * newlines stops a line comment from swallowing the SQL after it. Each replacement is one
     * character for one, so indices into sql and buffer stay aligned.
     */
    String stripNewLinesFromString (String sql) {
        StringBuffer buffer = new StringBuffer(sql);

        // Replace each newline with a space, but for one in a string or ending a line comment
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            // Each single quote flips the state, so a doubled quote inside a literal flips it
            // twice and leaves it unchanged.
            if (sql.charAt(i) == '\'')
                quoted = !quoted;
            // The newline is kept when the last "--" at or before it comes after the previous
            // newline. In "select a -- note\nfrom t" the newline is at 16, "--" is at 9 and there
            // is no earlier newline (-1), so 9 > -1 keeps it. In "select a\nfrom t" both lookups
            // give -1, and the newline becomes a space.
            if (sql.charAt(i) == '\n' && !quoted && sql.lastIndexOf("--", i) <= sql.lastIndexOf('\n', i - 1)) {
                buffer.replace(i, i + 1, SPACE);
            }
        }
        return buffer.toString();
    }

    /**
    * Shows the columns of the table named in a "desc" statement.
    */
    void describeTable (String sqlStatement) throws SQLException {
        // Answers a desc statement from connection metadata instead of running SQL.
        DatabaseMetaData dmd = getConnection().getMetaData();
        ArrayList rows = new ArrayList();

        String tableName = null;

        // The loop ends holding the last whitespace-separated token: "desc emp" gives "emp", "desc
        // hr.emp" gives "hr.emp", and a trailing extra word would replace it.
        StringTokenizer st = new StringTokenizer(sqlStatement);
        while (st.hasMoreTokens()) {
            tableName = st.nextToken();

            if (tableName.toLowerCase().equals("desc") && st.hasMoreTokens()) {
                tableName = st.nextToken();
            }
        }
        // SQLEditorUtils gets the full statement, the metadata and the extracted name. An empty
        // list as the first element of its result means the table was not found.
        rows = SQLEditorUtils.describeTable(sqlStatement, dmd, tableName);

        NSTableView tableOutlet = getResultsTableView();
        TableStorage tableStorage = getResultsTableStorage();
        // When the table is found, the grid gets the five fixed column titles and the rows.
        // Otherwise the grid is cleared and the name is shown in an error message.
        if (((ArrayList)rows.get(0)).size() > 0) {
            TableViewUtils.setTableValues(tableOutlet, tableStorage, _descColumns, rows);
            setMessageText("", false);
        } else {
            clearTableData(tableOutlet, tableStorage);
            setMessageText("Table '" + tableName + "' not found", true);
        }
    }


    /**
    * Parses the selected SQL (or the whole editor contents)
    * and reports whether it is valid.<br/>
    */
    public void parseSQL (Object sender) {
        String sql = textViewOutlet.string();
        NSRange range = textViewOutlet.selectedRange();
        if (range.length() > 0) {
            int location = range.location();
            sql = sql.substring(location, location + range.length());
        }

        if (sql == null || sql.equals("")) {
            NSApplication.beep();
        } else {
            // A semicolon is appended when it is missing, so that "select a from t" is parsed as
            // "select a from t;".
            if (!sql.endsWith(";")) {
                sql += ";";
            }
            // The bytes use the platform default encoding. readStatement reads one statement, so
            // only the first statement of the text is checked.
            ByteArrayInputStream sis = new ByteArrayInputStream(sql.getBytes());

            ZqlParser zp = new ZqlParser(sis);
            try {
                zp.readStatement();
                setMessageText("SQL successfully parsed", false);
            } catch (ParseException pe) {
                // A parse error is logged and its message shown; the editor text is not changed
                // either way.
                logException(pe);
                setMessageText("SQL Parse failed: " + pe.getMessage(), true);
            }
        }
    }


    /**
     * Indents each line of the selection by one tab and registers shiftSelectionLeft over the new
     * range as its undo. For example, selecting "a\nb" (length 3) produces "\ta\n\tb" (length 5),
     * so both the undo range and the new selection are (location, 5).
     */
    public void shiftRight (NSButton sender) {
        NSRange range = textViewOutlet.selectedRange();
        if (range.length() > 0) {
            String selection = shiftSelectionRight(textViewOutlet, range);
            if (document().undoManager() != null) {
                Class[] signature = {NSTextView.class, NSRange.class};

                Object[] arguments = {textViewOutlet, new NSRange(range.location(), selection.length())};

                document().undoManager().
                    registerUndoWithTargetAndArguments(this,
                                                       new NSSelector("shiftSelectionLeft", signature), arguments);
                document().undoManager().setActionName("Shift Right");
            }

            textViewOutlet.setSelectedRange(new NSRange(range.location(),
                                                        selection.length()));
        }
    }


    /**
     * Works on textViewOutlet whatever sender is passed, and returns the replacement text so that
     * callers can size the new selection; an empty range returns "" and changes nothing.
     */
    public String shiftSelectionRight (NSTextView sender, NSRange range) {
        String sql = textViewOutlet.string();
        if (range.length() > 0) {
            String retStr = "";
            StringBuffer buf = new StringBuffer(retStr);
            int pos = range.location();
            int length = range.length();
            // Clamps the end to the text's length so that substring does not fail on a range
            // running past the text.
            if ((pos + length) > sql.length()) {
                length = sql.length() - pos;
            }
            String selected = sql.substring(pos, pos + length);
            // Splitting on newlines while returning them as tokens keeps every newline. Each
            // non-newline token gets a tab, so an empty line between two newlines stays
            // unindented.
            StringTokenizer st = new StringTokenizer(selected, RETURN, true);
            while (st.hasMoreTokens()) {
                retStr = st.nextToken();
                if (!retStr.equals(RETURN)) {
                    buf.append(TAB);
                }
                buf.append(retStr);
            }
            retStr = buf.toString();
            // When the range runs past the end of the text, a space is appended before the
            // replacement.
            if ((range.location() + range.length()) > textViewOutlet.string().length())
                textViewOutlet.setString(textViewOutlet.string() + SPACE);
            textViewOutlet.replaceCharactersInRange(range, retStr);
            return retStr;
        }
        return "";
    }


    /**
     * Mirror of shiftRight: it removes tabs and registers shiftSelectionRight over the shortened
     * range as the undo.
     */
    public void shiftLeft (NSButton sender) {
        NSRange range = textViewOutlet.selectedRange();
        if (range.length() > 0) {
            String selection = shiftSelectionLeft(textViewOutlet, range);
            if (document().undoManager() != null) {
                Class[] signature = {NSTextView.class, NSRange.class};

                Object[] arguments = {textViewOutlet, new NSRange(range.location(), selection.length())};

                document().undoManager().
                    registerUndoWithTargetAndArguments(this,
                                                       new NSSelector("shiftSelectionRight", signature), arguments);
                document().undoManager().setActionName("Shift Left");
            }

            textViewOutlet.setSelectedRange(new NSRange(range.location(),
                                                        selection.length()));
        }
    }

    /**
     * Removes at most one leading tab from each line of the range, so "\ta\nb" becomes "a\nb";
     * lines that start with spaces or other text are copied unchanged.
     */
    public String shiftSelectionLeft (NSTextView sender, NSRange range) {
        String sql = textViewOutlet.string();
        if (range.length() > 0) {
            String detokenized = "";
            String temp = "";
            StringBuffer buf = new StringBuffer(detokenized);
            int pos = range.location();
            String selected = sql.substring(pos, pos + range.length());
            StringTokenizer st = new StringTokenizer(selected, RETURN, true);
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (!temp.equals(RETURN)) {
                    if (temp.startsWith(TAB))
                        temp = temp.substring(1, temp.length());
                }
                buf.append(temp);
            }
            detokenized = buf.toString();
            textViewOutlet.replaceCharactersInRange(range, detokenized);
            return detokenized;
        }
        return "";
    }

    /**
     * The undo is registered on the text view itself: replaceCharactersInRange with a copy of the
     * range and the original substring. Undo therefore restores the exact original letters instead
     * of lowercasing them.
     */
    public void uppercase (Object sender) {
        String sql = textViewOutlet.string();
        NSRange range = textViewOutlet.selectedRange();
        if (range.length() > 0) {
            if (document().undoManager() != null) {
                Class[] signature = {NSRange.class, String.class};

                Object[] arguments = {new NSRange(range), sql.substring(range.location(), range.location() + range.length())};

                document().undoManager().
                    registerUndoWithTargetAndArguments(textViewOutlet,
                                                       new NSSelector("replaceCharactersInRange", signature), arguments);
                document().undoManager().setActionName("Uppercase");
            }
            makeTextUppercase(textViewOutlet, range);
        }
    }


    /**
     * Replaces the range with its upper-case form in textViewOutlet; sender is not used.
     */
    public void makeTextUppercase (NSTextView sender, NSRange range) {
        String sql = textViewOutlet.string();
        if (range.length() > 0) {
            int pos = range.location();
            String selected = sql.substring(pos, pos + range.length());
            textViewOutlet.replaceCharactersInRange(range, selected.toUpperCase());
        }
    }

    /**
     * Same as uppercase in the other direction; undo puts back the original substring.
     */
    public void lowercase (Object sender) {
        String sql = textViewOutlet.string();
        NSRange range = textViewOutlet.selectedRange();

        if (range.length() > 0) {
            if (document().undoManager() != null) {
                Class[] signature = {NSRange.class, String.class};

                Object[] arguments = {new NSRange(range), sql.substring(range.location(), range.location() + range.length())};

                document().undoManager().
                    registerUndoWithTargetAndArguments(textViewOutlet,
                                                       new NSSelector("replaceCharactersInRange", signature), arguments);
                document().undoManager().setActionName("Lowercase");
            }
            makeTextLowercase(textViewOutlet, range);
        }
    }


    /**
     * Replaces the range with its lower-case form in textViewOutlet; sender is not used.
     */
    public void makeTextLowercase (NSTextView sender, NSRange range) {
        String sql = textViewOutlet.string();
        if (range.length() > 0) {
            int pos = range.location();
            String selected = sql.substring(pos, pos + range.length());
            textViewOutlet.replaceCharactersInRange(range, selected.toLowerCase());
        }
    }


    /**
    * Commits the connection and closes the transaction.
    * Message sent from Commit toolbar button or Database menu.<br/>
    *
    * @param sender  Sent from a menu item or toolbar
    */
    public void commit (NSButton sender) {
        try {
            Connection connection = getConnection();
            if (connection != null) {
                connection.commit();
                // The transaction is marked closed only after the commit succeeds. On failure it
                // stays open, and the error is both logged and shown.
                closeTransaction();
                updateStatusIndicators();
                setMessageText("Transaction committed", false);
            }
        } catch (SQLException exception) {
            logException(exception);
            displayException("The transaction could not be committed: ", exception);
        }
    }

    /**
    * Rolls back the connection and closes the transaction.
    * Message sent from Rollback toolbar button or Database menu.<br/>
    *
    * @param sender  Sent from a menu item or toolbar
    */
    public void rollback (NSButton sender) {
        try {
            Connection connection = getConnection();
            if (connection != null) {
                connection.rollback();
                // Same order as commit: the transaction is marked closed only after the rollback
                // succeeds.
                closeTransaction();
                updateStatusIndicators();
                setMessageText("Transaction rolled back", false);
            }
        } catch (SQLException exception) {
            logException(exception);
            displayException("The transaction could not be rolled back: ", exception);
        }
    }

    public void login (Object sender) {
        // With a live connection and rows in the grid, a confirmation sheet appears first, because
        // reconnecting clears the results; otherwise the login sheet opens directly.
        if (getConnection() != null && tableStorage.numberOfRowsInTableView(tableOutlet) > 0) {
            NSAlertPanel.beginAlertSheet(null, null, null, "Cancel", window(),
                                         this, null,
                                         new NSSelector("loginSheetDidEnd",
                                                        new Class[] {getClass(),
                                                                     Integer.TYPE}),
                                         null,
                                         "The current result set will be cleared. Close the current connection and create a new one?");
        } else {
            displayLoginSheet();
        }
    }

    public void loginSheetDidEnd (Object sheet, int returnCode) {
        // Proceeds only on the default button, and the checks short-circuit. If the user cancels
        // the open-transaction prompt or the connection does not close, no login sheet is shown
        // and the current connection stays.
        if (returnCode == NSAlertPanel.DefaultReturn && checkForOpenTransactions() && closeConnection()) {
            displayLoginSheet();
        }
    }

    public void promptForConnection () {
        // Takes the same path as the Connect toolbar item, including the confirmation when results
        // are showing.
        login(null);
    }

    public boolean canExecuteSQL () {
        // This editor always allows executing SQL and opening new connections.
        return true;
    }

    public boolean canMakeNewConnection () {
        return true;
    }

    public void tearOffResults (Object sender) {
        createTearOff(sender);
    }

    /**
    * Creates a tear-off of the current data in the Editor.<br/>
    * The new window is set up using a copy of the current controller's document.<br/>
    * The data in the current data source is copied into the new data source
    * and the connection is shared.<br/>
    */
    public void createTearOff (Object sender) {

        // There is nothing to copy without a remembered statement and at least one row.
        if (query == null || query.equals("") || tableStorage.numberOfRowsInTableView(tableOutlet) <= 0) {
            return;
        }
        try {
            AppDelegate app = (AppDelegate)NSApplication.sharedApplication().delegate();
            // The configuration, the remembered statement, and the grid's storage and column
            // identifiers from getStorageCopy and getColumnIdentifiersCopy go to the application
            // delegate, which opens the window.
            app.newTearOffWindow(this, getConfiguration(), query,
                                 tableStorage.getStorageCopy(),
                                 tableStorage.getColumnIdentifiersCopy());
        } catch (Exception ex) {
            logException(ex);
            displayException("An error occurred while copying the data: ", ex);
        }
    }

    /**
     * Accessors through which other code reaches this window's outlets; describeTable uses the
     * results table pair.
     */
    NSProgressIndicator getProgressIndicator () {
        return progressBar;
    }

    NSBox getProgressIndicatorBox () {
        return progressIndicatorBox;
    }

    NSTextField getInfoTextField () {
        return infoText;
    }

    NSTableView getResultsTableView () {
        return tableOutlet;
    }

    TableStorage getResultsTableStorage () {
        return tableStorage;
    }

    NSImageView getStatusIndicatorImageView () {
        return statusIndicatorImageView;
    }

    protected void textViewDidChangeSelection (NSNotification notification) {
        // Each caret move gives the buffer the new location, and the status field then shows the
        // line and column the buffer computed.
        _buffer.handleSelectionChange(textViewOutlet.selectedRange().location());
        updateStatusTextField();
    }

    void updateStatusTextField () {
        // Rebuilds the status text in the reused buffer: the configuration's window name when
        // connected, else "Not Connected", followed by the 1-based line and column. For example,
        // with the caret at line index 2, column index 4 while disconnected, it shows "Not
        // Connected : 3-5".
        _lineNumBuffer.delete(0, _lineNumBuffer.length());
        if (_configuration != null && getConnectionRef() != null) {
            _lineNumBuffer.append(_configuration.getWindowDisplayName());
        } else {
            _lineNumBuffer.append("Not Connected");
        }
        _lineNumBuffer.append(" : ");
        _lineNumBuffer.append(_buffer.getCurrentLine() + 1);
        _lineNumBuffer.append("-");
        _lineNumBuffer.append(_buffer.getCurrentColumn() + 1);

        lineCounterTextField.setTitleWithMnemonic(_lineNumBuffer.toString());
    }

    /**
     * Runs after each edit to the text storage. It picks the range to restyle, lets the buffer
     * catch up with the new text and caret, groups typing into word-sized changes and marks the
     * window edited.
     */
    protected void handleTextStorageDidProcessEditing (NSNotification notification) {
        NSRange editRange = _textStorage.editedRange();
        NSRange restyleRange = null;
        // Typing or deleting a single character restyles from the start of that line, which the
        // buffer finds, so that tokens spanning the line are recolored; larger edits such as a
        // paste restyle just the edited range.
        if (editRange.length() == 1) {
            restyleRange = _buffer.beginningLineCharforChar(editRange.location());
        } else if (editRange.length() == 0) {
            restyleRange = _buffer.beginningLineCharforChar(editRange.location());
        } else {
            restyleRange = editRange;
        }
        _buffer.processTextModification(textViewOutlet.selectedRange().location());
        if (_syntaxColoringEnabled) {
            _sqlStylizer.restylizeText(restyleRange.location(), restyleRange.length());
        }

        // Only insertions and same-length replacements are examined; deletions shrink the text and
        // skip the word grouping.
        if (_textStorage.changeInLength() >= 0) {
            // The character at the start of the edit decides the boundary. Typing "ab c" counts a
            // change at "a", another at the space and another at "c", while "b" counts nothing
            // because a word is already in progress.
            char c = _textStorage.stringReference().characterAtIndex(editRange.location());
            if ((c == '\n' || c == ' ' || c == '\t') && typingWord) {
                // space come after a word so add an undo action
                document().undoManager().setActionName("TextChanged");
                document().updateChangeCount(NSDocument.ChangeDone);
                typingWord = false;
            } else if ((c != '\n' && c != ' ' && c != '\t') && !typingWord) {
                // first key of the word
                document().undoManager().setActionName("TextChanged");
                document().updateChangeCount(NSDocument.ChangeDone);
                typingWord = true;
            }
        }

        // Every edit marks the window edited, and setDocumentEdited ignores repeats.
        setDocumentEdited(true);
    }


    public void setDocumentEdited (boolean edited) {
        // The window is called only when the flag actually changes.
        if (edited != this.isDocumentEdited) {
            this.isDocumentEdited = edited;
            window().setDocumentEdited(this.isDocumentEdited);
        }
    }

    /**
    * Returns the isDocumentEdited.
    * @return boolean
    */
    public boolean isDocumentEdited () {
        return isDocumentEdited;
    }
}
