import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.JDBCDriverManager;
import com.ralvirio.sqlgrinder.Preferences;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSColorWell;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSFontManager;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSNumberFormatter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Controller class to display and edit user preferences.
 */
public class PreferencesWindowController extends NSWindowController
{
	/** Unique name for this window.*/
    public static final String NAME = "Preferences";
    /**
     * KEY only names the entry in the in-memory _configs table. The stored name list lives in the
     * user defaults under CONFIGS_KEY.
     */
    private static final String KEY = "Login";
    static final String LOGIN_ARRAY = "LoginArray";
    public static final String NAME_TAG = "<Name>";
    public static final String BASE_CLASS_TAG = "<Base Class>";
    public static final String URL_TAG = "<URL>";
    public static final Integer ENABLED_VALUE = new Integer(0);
    
    /** Notification that we post when values are changed from within the preferences.*/
    public static final String PreferencesDidChangeNotification = "PreferencesDidChange";
    private static final String LOGIN_COLUMN_HEADER = "Login";
    /**
     * This is the same string as LOGIN_ARRAY.
     */
    private static final String CONFIGS_KEY = "LoginArray";
    
    
    // outlets
    NSButton saveButton;
    NSButton cancelButton;
    NSButton promptForLoginCheckBox;
    NSButton newWindowCheckBox;
    NSTextField maxRowsTextField;
    NSTextField fetchSizeTextField;
    NSTextField timeoutTextField;
    NSTableView configurationTableView;
    TableStorage tableStorage;
    NSButton deleteButton;
    NSButton savePasswordsCheckBox;
    NSTableView jdbcTableView;
    EditableTableStorage jdbcTableStorage;
    NSButton removeJDBCDriverButton;
    NSButton addJDBCDriverButton;
    NSTextField fontTextField;
    NSButton setFontButton;
    NSButton commitCheckBox;
    NSButton promptForCommitCheckBox;
    NSButton maxRowsEnabledCheckBox;
    NSButton fetchSizeEnabledCheckBox;
    NSButton timeoutEnabledCheckBox;
    NSButton schemaDataTableEditableCheckBox;
    NSButton schemaFilterEnabledCheckBox;
    NSButton simpleStatementsCheckBox;
    NSButton openToolbarCheckBox;
    NSButton openNewBrowserCheckBox;
    NSButton openSQLLibraryCheckBox;
    NSButton openMessageLogCheckBox;
    NSButton openConnectionInfoCheckBox;
    NSTextField heapSizeTextField;
    NSButton checkForUpdateCheckBox;
    NSButton enableSyntaxColoringCheckBox;
    NSColorWell keywordsColorWell;
    NSColorWell commentsColorWell;
    NSColorWell stringsColorWell;
    NSColorWell stringLiteralsColorWell;
    NSTextField clobSizeTextField;
    NSButton displayNullCheckBox;
    NSButton loadFromAppSupportCheckBox;
    NSButton useBatchCheckBox;
    NSTextField batchSizeTextField;
   
    // the shared instance	
    static PreferencesWindowController _controller;
	
	// flags to keep the status of the UI
	private boolean _loginDeleted = false;
	private boolean _fontChanged = false;
	private boolean _textFieldsEdited = false;
	private boolean _commitInProgress = false;
	private boolean _jdbcDriversChanged = false;
	
	// instance variables to track changes to values
	private String _editorFontName;
	private float _editorFontSize;
	private ArrayList _loginArray;
	StackTraceWindowController _errorLog = StackTraceWindowController.getInstance();
		    
	/* _configs is a hashtable whose entry under KEY is an ArrayList of the saved login names */
	private Hashtable _configs;
    
    private TreeMap configurations;
    NSButtonCell theTableViewCell;

	/**
	 * Create a new PreferencesWindowController.
	 */
	protected PreferencesWindowController()
	{
        super(NAME);
        setWindowFrameAutosaveName(NAME);
		
        loadConfigsFromUserDefaults();
        JDBCDriverManager.getInstance().getTableVersionOfJDBCDriverList();
        // This runs after the configurations are loaded. The migration copies only the unprefixed
        // settings and the driver list, not the login keys.
        evolvePreviousDefaults();
	}
	
	
	/** Make sure we remove ourselves from the default notification center before going away.
	  * @exception Throwable raised by super
	  */
	protected void finalize() throws java.lang.Throwable
	{
		super.finalize();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	
	/**
	 * Get the shared instance.
	 * @return the single instance of this class
	 */
	public static PreferencesWindowController getInstance()
	{
		// The instance is created on the first call, so user defaults are read then and not when
		// the class loads.
		if (_controller == null) _controller = new PreferencesWindowController();
		return _controller;
	}

	
	/**
	 * Load the user preferences into the table view from the user defaults.
	 */
	public void windowDidLoad()
	{
		loadPreferencesData();
		
		// register for EditableTableWasModified
        Class parameterTypes[] = new Class[1];
        parameterTypes[0] = NSNotification.class;
        NSNotificationCenter.defaultCenter().addObserver(
        	this, new NSSelector("jdbcDriversDidChange", parameterTypes), "EditableTableWasModified", null);

        // One button cell draws every row of the Enabled column. tableViewWillDisplayCell
        // therefore resets its title, type and state before each row is drawn.
        theTableViewCell = new NSButtonCell();
        jdbcTableView.tableColumnWithIdentifier("Enabled").setDataCell(theTableViewCell);
        jdbcTableView.deselectAll(this);
        
        // formatter for integer fields
        NSNumberFormatter formatter = new NSNumberFormatter();
        formatter.setAllowsFloats(false);
        formatter.setFormat("0");
        fetchSizeTextField.setFormatter(formatter);
        maxRowsTextField.setFormatter(formatter);
        timeoutTextField.setFormatter(formatter);
        heapSizeTextField.setFormatter(formatter);
        clobSizeTextField.setFormatter(formatter);
        batchSizeTextField.setFormatter(formatter);
	}


	/**
	 * Load the data.
	 */
	public void loadPreferencesData()
	{
		// load the login list
		_loginArray = getTableVersionOfLogins();
           tableStorage.setStorageData(_loginArray,new NSMutableArray(LOGIN_COLUMN_HEADER));  
		TableViewUtils.reloadTable(configurationTableView);
		
		// load the jdbc driver list
		JDBCDriverManager instance = JDBCDriverManager.getInstance();
		jdbcTableStorage.setStorageData(instance.getTableVersionOfJDBCDriverList(),	
			instance.getColumnsForJDBCDriverTable());
		TableViewUtils.reloadTable(jdbcTableView);
		
		// do some basic ui setup
		updateUserInterface();
		
		// set some initial button states
		deleteButton.setEnabled(false);
	}
	
	
	/**
	 * Update the user interface to reflect the current settings.
	 */
	public void updateUserInterface()
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
				
		// initialize the user interface
		showFontInField(getFont(), fontTextField);
		fontTextField.setFont(getFont());
		updateCheckBoxState(commitCheckBox, defaults.stringForKey("SGAutocommit"));
		updateCheckBoxState(promptForLoginCheckBox, defaults.stringForKey("SGPromptForLogin"));
		updateCheckBoxState(promptForCommitCheckBox, defaults.stringForKey("SGPromptForCommit"));
		updateCheckBoxState(savePasswordsCheckBox, defaults.stringForKey("SGSavePasswords"));
		updateCheckBoxState(newWindowCheckBox, defaults.stringForKey("SGOpenNewEditor"));
		// When this test fails, the row limit and fetch size show fixed values 100 and 10 and
		// their controls are disabled. Because commitChanges saves checkbox states on close,
		// SGMaxRowsEnabled and SGFetchSizeEnabled are then stored as "YES".
		if (RegistrationWindowController.getInstance().testSerialNumber() || !RegistrationWindowController.getInstance().longTimeHasElapsed())
		{
			updateCheckBoxState(maxRowsEnabledCheckBox, defaults.stringForKey("SGMaxRowsEnabled"));
			updateCheckBoxState(fetchSizeEnabledCheckBox, defaults.stringForKey("SGFetchSizeEnabled"));
			maxRowsTextField.setStringValue(defaults.stringForKey("SGMaxRows"));
			maxRowsTextField.setEnabled(defaults.booleanForKey("SGMaxRowsEnabled"));
			fetchSizeTextField.setStringValue(defaults.stringForKey("SGFetchSize"));
			fetchSizeTextField.setEnabled(defaults.booleanForKey("SGFetchSizeEnabled"));
		}
		else
		{
			updateCheckBoxState(maxRowsEnabledCheckBox, "YES");
			maxRowsEnabledCheckBox.setEnabled(false);
			updateCheckBoxState(fetchSizeEnabledCheckBox, "YES");
			fetchSizeEnabledCheckBox.setEnabled(false);
			maxRowsTextField.setStringValue("100");
			maxRowsTextField.setEnabled(false);
			fetchSizeTextField.setStringValue("10");
			fetchSizeTextField.setEnabled(false);
		}
		updateCheckBoxState(timeoutEnabledCheckBox, defaults.stringForKey("SGTimeoutEnabled"));
		updateCheckBoxState(openToolbarCheckBox, defaults.stringForKey("SGOpenToolbar"));
		updateCheckBoxState(openNewBrowserCheckBox, defaults.stringForKey("SGOpenNewBrowser"));	
        updateCheckBoxState(openSQLLibraryCheckBox, defaults.stringForKey("SGOpenLibrary"));
        updateCheckBoxState(openMessageLogCheckBox, defaults.stringForKey("SGOpenLog"));
        updateCheckBoxState(openConnectionInfoCheckBox, defaults.stringForKey("SGOpenInfo"));
		updateCheckBoxState(schemaFilterEnabledCheckBox, defaults.stringForKey("SGSchemaFilterEnabled"));
        updateCheckBoxState(schemaDataTableEditableCheckBox, defaults.stringForKey("SGSchemaTableEditable"));
        updateCheckBoxState(displayNullCheckBox, defaults.stringForKey("SGNullDisplay"));
		updateCheckBoxState(simpleStatementsCheckBox, defaults.stringForKey("SGSimpleStatements"));		
        updateCheckBoxState(checkForUpdateCheckBox, defaults.stringForKey("SGCheckForUpdate"));
        updateCheckBoxState(enableSyntaxColoringCheckBox, defaults.stringForKey("SGSyntaxColoringEnabled"));
         updateCheckBoxState(loadFromAppSupportCheckBox, defaults.stringForKey("SGOnlyLoadFromAppSupport"));
        updateCheckBoxState(useBatchCheckBox, defaults.stringForKey("SGUseBatchImport"));
        heapSizeTextField.setStringValue(defaults.stringForKey("SGJavaHeapSize"));
        batchSizeTextField.setStringValue(defaults.stringForKey("SGBatchImportSize"));
		timeoutTextField.setStringValue(defaults.stringForKey("SGTimeout"));
		timeoutTextField.setEnabled(defaults.booleanForKey("SGTimeoutEnabled"));
        clobSizeTextField.setStringValue(defaults.stringForKey("SGCLOBSize"));
        setColorFromDefaults("SGKeywordsColor", keywordsColorWell);
        setColorFromDefaults("SGCommentsColor", commentsColorWell);
        setColorFromDefaults("SGStringsColor", stringsColorWell);
        setColorFromDefaults("SGStringLiteralsColor", stringLiteralsColorWell);
        
		// set some initial button states
		boolean optionsEnabled = !getStateFromCheckBox(simpleStatementsCheckBox);
		if (!optionsEnabled) { // simple statements disable all of them; else each keeps the state set above
		maxRowsTextField.setEnabled(optionsEnabled);
		maxRowsEnabledCheckBox.setEnabled(optionsEnabled);
		fetchSizeTextField.setEnabled(optionsEnabled);
		fetchSizeEnabledCheckBox.setEnabled(optionsEnabled);
		timeoutTextField.setEnabled(optionsEnabled);
		timeoutEnabledCheckBox.setEnabled(optionsEnabled);
		}
	}
	

	/**
	 * Save the changes to the user defaults. Called when the preferences window closes.
	 */
	private void commitChanges()
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		
		// make sure that all the values are properly set
		jdbcTableView.selectRow(0, false);
		_commitInProgress = true;

		// update the login array
		if (_loginDeleted) { 
			Hashtable myTable = new Hashtable();
			myTable.put(KEY, _configs.get(KEY)); // the table's logins less the deleted ones, plus those saved since it was loaded
			setTableVersionOfLogins(myTable);
		}
		
		// handle the font
		if (_fontChanged)
		{
			defaults.setObjectForKey(_editorFontName,"SGEditor.Font.Name");
			// The size is stored as the text of a float, so 12 points is saved as "12.0" and read
			// back with floatForKey.
			defaults.setObjectForKey(""+_editorFontSize,"SGEditor.Font.Size");
		}
		
		// handle jdbc drivers
		if (_jdbcDriversChanged) {
			Object[] driverColumns = jdbcTableStorage.getStorageData().toArray();
			JDBCDriverManager.getInstance().savePreferencesAndReloadDrivers(driverColumns);
		}
		
		// This must run after setTableVersionOfLogins above. Otherwise deleted logins, still
		// present in the configurations map, would be written back together with the name list.
		saveConfigurationsToUserDefaults();
		
		// check integer preferences here
		if (_textFieldsEdited)
		{
			try
			{
				// Negative input is stored as 0, so "-5" is saved as "0". Text that is not an int,
				// such as "" or "12a", or a value beyond the int range, keeps the stored default
				// and puts it back in the field.
				int i = Integer.parseInt(maxRowsTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i,"SGMaxRows");
			}
			catch (NumberFormatException e)
			{
				maxRowsTextField.setStringValue(defaults.stringForKey("SGMaxRows"));
			}
 			
			try
			{
				int i = Integer.parseInt(fetchSizeTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i,"SGFetchSize");
			}
			catch (NumberFormatException e)
			{
				fetchSizeTextField.setStringValue(defaults.stringForKey("SGFetchSize"));
			}
		
			try
			{
				int i = Integer.parseInt(timeoutTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i,"SGTimeout");
			}
			catch (NumberFormatException e)
			{
				timeoutTextField.setStringValue(defaults.stringForKey("SGTimeout"));
			}
            
            try
			{
				int i = Integer.parseInt(clobSizeTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i,"SGCLOBSize");
			}
			catch (NumberFormatException e)
			{
				clobSizeTextField.setStringValue(defaults.stringForKey("SGCLOBSize"));
			}
            
            try
			{
				int i = Integer.parseInt(heapSizeTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i, "SGJavaHeapSize");
			}
			catch (NumberFormatException e)
			{
				heapSizeTextField.setStringValue(defaults.stringForKey("SGJavaHeapSize"));
                        }
               
            try
			{
				int i = Integer.parseInt(batchSizeTextField.stringValue());
				if (i < 0) i = 0;
				defaults.setObjectForKey(""+i, "SGBatchImportSize");
			}				
			catch (NumberFormatException e)
			{
				batchSizeTextField.setStringValue(defaults.stringForKey("SGBatchImportSize"));
                        }                               
		}
                
        saveColorToDefaults("SGKeywordsColor", keywordsColorWell);
        saveColorToDefaults("SGCommentsColor", commentsColorWell);
        saveColorToDefaults("SGStringsColor", stringsColorWell);
        saveColorToDefaults("SGStringLiteralsColor", stringLiteralsColorWell);
		
		// save the checkbox states
		defaults.setObjectForKey(getStringStateFromCheckBox(commitCheckBox),"SGAutocommit");
		defaults.setObjectForKey(getStringStateFromCheckBox(promptForCommitCheckBox),"SGPromptForCommit");
		defaults.setObjectForKey(getStringStateFromCheckBox(promptForLoginCheckBox),"SGPromptForLogin");
		defaults.setObjectForKey(getStringStateFromCheckBox(newWindowCheckBox),"SGOpenNewEditor");
		defaults.setObjectForKey(getStringStateFromCheckBox(savePasswordsCheckBox),"SGSavePasswords");
		defaults.setObjectForKey(getStringStateFromCheckBox(maxRowsEnabledCheckBox),"SGMaxRowsEnabled");
		defaults.setObjectForKey(getStringStateFromCheckBox(fetchSizeEnabledCheckBox),"SGFetchSizeEnabled");
		defaults.setObjectForKey(getStringStateFromCheckBox(timeoutEnabledCheckBox),"SGTimeoutEnabled");
		defaults.setObjectForKey(getStringStateFromCheckBox(schemaDataTableEditableCheckBox),"SGSchemaTableEditable");
		defaults.setObjectForKey(getStringStateFromCheckBox(schemaFilterEnabledCheckBox),"SGSchemaFilterEnabled");
		defaults.setObjectForKey(getStringStateFromCheckBox(simpleStatementsCheckBox),"SGSimpleStatements");
		defaults.setObjectForKey(getStringStateFromCheckBox(checkForUpdateCheckBox),"SGCheckForUpdate");
		defaults.setObjectForKey(getStringStateFromCheckBox(openToolbarCheckBox),"SGOpenToolbar");
		defaults.setObjectForKey(getStringStateFromCheckBox(openNewBrowserCheckBox),"SGOpenNewBrowser");
		defaults.setObjectForKey(getStringStateFromCheckBox(openMessageLogCheckBox),"SGOpenLog");
        defaults.setObjectForKey(getStringStateFromCheckBox(openSQLLibraryCheckBox),"SGOpenLibrary");
		defaults.setObjectForKey(getStringStateFromCheckBox(openConnectionInfoCheckBox),"SGOpenInfo");
        defaults.setObjectForKey(getStringStateFromCheckBox(displayNullCheckBox),"SGNullDisplay");
		defaults.setObjectForKey(getStringStateFromCheckBox(enableSyntaxColoringCheckBox),"SGSyntaxColoringEnabled");
        defaults.setObjectForKey(getStringStateFromCheckBox(loadFromAppSupportCheckBox),"SGOnlyLoadFromAppSupport");
        defaults.setObjectForKey(getStringStateFromCheckBox(useBatchCheckBox),"SGUseBatchImport");
        
		// write the user defaults to disk
		defaults.synchronize();

        // notify listeners that the preferences changed
        NSNotificationCenter.defaultCenter().postNotification(PreferencesDidChangeNotification, this);
        
		// reset the flag
		_commitInProgress = false;
	}

	
	/**
	 * This notification is posted when the jdbc drivers are modified in the 
	 * preference table view
	 */
	public void jdbcDriversDidChange(NSNotification aNotification)
	{ 
		// The observer is registered for any sender, so notifications from other editable tables
		// are ignored here.
		if (aNotification.object() == jdbcTableStorage) {
			_jdbcDriversChanged = true;
		}
	}
	
	
	/**
	 * Get the name of the current preferences editor font.
	 * @return the font name
	 */
	public String getEditorFontName()
	{
		return NSUserDefaults.standardUserDefaults().stringForKey("SGEditor.Font.Name");
	}
	
	
	/**
	 * Get the size of the current preferences editor font.
	 * @return the font size
	 */
	public float getEditorFontSize()
	{
		return NSUserDefaults.standardUserDefaults().floatForKey("SGEditor.Font.Size");
	}
	
	
	/**
	 * Get the current preferences editor font.
	 * @return the font
	 */
	public NSFont getFont()
	{
		// This reads the saved defaults rather than the pending _editorFontName and
		// _editorFontSize. Until the window closes, the font panel therefore opens on the last
		// saved font.
		return NSFont.fontWithNameAndSize(getEditorFontName(),getEditorFontSize());
	}
    
    public TreeMap getConfigurations()
    {
        // The live map is returned, not a copy.
        return configurations;
    }
	
	
	/**
	 * Display a font in a textfield.
	 * @param font the font to display
	 * @param textField the textfield to display it in
	 */
	private static void showFontInField(NSFont font, NSTextField textField)
	{
		textField.setFont(font);
		// A 12-point font shows as its name followed by "12.0 pt."; a null font clears the field.
		textField.setStringValue(font != null ? font.fontName() + " " + font.pointSize() + " pt." : "");
	}
	
	
	/**
	 * Set a checkbox state based on a yes/no string value.
	 * @param checkBox the checkbox to set
	 * @param flag the string value
	 */
	private void updateCheckBoxState(NSButton checkBox, String flag)
	{
		// Only the exact string "YES" turns the box on; "NO", "yes" or any other value turns it
		// off. A key with no stored value gives null here and throws a NullPointerException.
		updateCheckBoxState(checkBox,flag.equals("YES"));
	}
	
	
	/**
	 * Set a checkbox state based on a boolean value.
	 * @param checkBox the checkbox to set
	 * @param flag the boolean value
	 */
	private void updateCheckBoxState(NSButton checkBox, boolean flag)
	{
		checkBox.setState(flag ? NSCell.OnState : NSCell.OffState);
	}
	
	
	/**
	 * Return the boolean state of a checkbox.
	 * @param checkBox the checkbox
	 * @return the boolean value
	 */
	private boolean getStateFromCheckBox(NSButton checkBox)
	{
		return checkBox.state() == NSCell.OnState; 
	}
	

	/**
	 * Return the string state of a checkbox.
	 * @param checkBox the checkbox
	 * @return the string value
	 */
	private String getStringStateFromCheckBox(NSButton checkBox)
	{
		return checkBox.state() == NSCell.OnState ? "YES" : "NO"; 
	}
	
	
	/**
	 * Action to delete a login.
	 */
	public void deleteLogin(NSButton button)
	{
		String msg = "Are you sure you want to delete the selected database login?";
		if (configurationTableView.numberOfSelectedRows() > 1)
			msg = "Are you sure you want to delete the selected database logins?";
		
	    int result = NSAlertPanel.runCriticalAlert(null,
	        msg,
			null,
			"Cancel", null);

   	    // Only the default button deletes; Cancel is the alternate button and leaves everything
   	    // unchanged.
   	    if (result == NSAlertPanel.DefaultReturn)	{
			NSEnumerator rows = configurationTableView.selectedRowEnumerator();
			Vector selectedRows = new Vector();
	    	while (rows.hasMoreElements()) {
	    		selectedRows.add(rows.nextElement());
	    	}
			
			// delete in reverse order so as not to confuse the indexes
			for (int i=selectedRows.size()-1; i >= 0; i--) {
				// Table rows and login names are removed by the same row numbers, so the table
				// order must match the order of the login name list.
				int row = ((Integer) selectedRows.get(i)).intValue();
				tableStorage.remove(row);
			}
			// The table is reloaded and the delete state recorded only when at least one login
			// name was removed.
			if (removeLogins(selectedRows)) {
				TableViewUtils.reloadTable(configurationTableView);

				// The button stays disabled until tableClicked sees a selected row again.
				if (deleteButton.isEnabled()) deleteButton.setEnabled(false);
				_loginDeleted = true;
				configurationTableView.deselectAll(this);
			} 
   	}}

	
	/**
	 * Action to remove a JDBC driver.
	 */
	public void removeJDBCDriver(NSButton button)
	{
		boolean isChanged = false;
		String msg = "Are you sure you want to delete the selected JDBC configuration?";
		if (jdbcTableView.numberOfSelectedRows() > 1)
			msg = "Are you sure you want to delete the selected JDBC configurations?";
		
	    int result = NSAlertPanel.runCriticalAlert(null,
	        msg,
			null,
			"Cancel", null);

   	    if (result == NSAlertPanel.DefaultReturn)
		{
			NSEnumerator rows = jdbcTableView.selectedRowEnumerator();	    		
			Vector selectedRows = new Vector();
			while (rows.hasMoreElements()) {
				selectedRows.add(rows.nextElement());
			}
			
			// delete in reverse order so as not to confuse the indexes
			for (int i=selectedRows.size()-1; i >= 0; i--) {
				int row = ((Integer) selectedRows.get(i)).intValue();
				// isChanged keeps only the result of the last removal in the loop, which is the
				// lowest selected row.
				isChanged = jdbcTableStorage.remove(row);
			}
			if (isChanged) {
				TableViewUtils.reloadTable(jdbcTableView);

				if (removeJDBCDriverButton.isEnabled()) removeJDBCDriverButton.setEnabled(false);
				_jdbcDriversChanged = true;
				jdbcTableView.deselectAll(this);
			}
		}
	}
	
	
	/**
	 * Action to add a JDBC driver.
	 */
	public void addJDBCDriver(NSButton button)
	{
		// First, add a new row to the list
		ArrayList row = new ArrayList();
		
		row.add(NAME_TAG);
		row.add(BASE_CLASS_TAG);
		row.add(URL_TAG);
		// 0 is the off state, so a new driver row starts unchecked.
		row.add(ENABLED_VALUE);
		
		jdbcTableStorage.add(row);
		TableViewUtils.reloadTable(jdbcTableView);

	}
	
	
	/**
	 * Delegate method called before each cell is displayed.
	 */
	public void tableViewWillDisplayCell(NSTableView tableview, Object cell, NSTableColumn column, int row)
	{ 
		if (column.identifier().equals("Enabled") && tableview == jdbcTableView) {
     			NSButtonCell buttonCell = (NSButtonCell) cell;
			buttonCell.setTitle("");
			buttonCell.setButtonType(NSButton.SwitchButton);
			buttonCell.setEnabled(true);
			buttonCell.setTransparent(false);
			
			EditableTableStorage storage = (EditableTableStorage) tableview.dataSource();
			Object value = storage.tableViewObjectValueForLocation(tableview, column, row);
			// A value that is neither Integer nor Long, including null, leaves the state at -1. A
			// Long is narrowed with intValue.
			int state = -1;
			if (value instanceof java.lang.Integer) {
				state = ((Integer) value).intValue();
			} else if (value instanceof java.lang.Long) {
				state = ((Long) value).intValue();
			}
			buttonCell.setState(state);  //minus 1 is mixed
			buttonCell.setTarget(this);
	}}

	
	/**
	 * Delegate method called when a table is clicked.
	 * @param tableview the table clicked
	 */
	public void tableClicked(NSTableView tableview)
	{
		if (tableview == configurationTableView) {
			// The delete buttons are only ever enabled here; disabling happens after a deletion.
			if (!deleteButton.isEnabled() && tableview.selectedRow() >= 0) {
				deleteButton.setEnabled(true); 
			}		
		}
		else if (tableview == jdbcTableView) {
			if (!removeJDBCDriverButton.isEnabled() && tableview.selectedRow() >= 0) {
				removeJDBCDriverButton.setEnabled(true);
			}		
		}
	}
	
	
	/**
	 * Action to change the editor font.
	 */
	public void changeEditorFont(Object sender)
	{
		// Ending editing by making the window first responder keeps a field editor from taking the
		// font panel's changeFont message. The message then continues along the responder chain
		// toward this controller.
		fontTextField.window().makeFirstResponder(fontTextField.window());
		
		NSFontManager.sharedFontManager().setSelectedFont(getFont(),false);
		NSFontManager.sharedFontManager().orderFrontFontPanel(this);
	}

	
	/**
	 * An action from all the checkboxes with a disabling textfield.
	 * Currently maxrows, fetchsize and timeout checkboxes can disable the corresponding textfields.
	 */
	public void enablingCheckBoxClicked(Object sender)
	{
		if (sender == maxRowsEnabledCheckBox)
			maxRowsTextField.setEnabled(getStateFromCheckBox(maxRowsEnabledCheckBox));
		else if (sender == fetchSizeEnabledCheckBox)
			fetchSizeTextField.setEnabled(getStateFromCheckBox(fetchSizeEnabledCheckBox));
		else if (sender == timeoutEnabledCheckBox)
			timeoutTextField.setEnabled(getStateFromCheckBox(timeoutEnabledCheckBox));
		else if (sender == simpleStatementsCheckBox)
		{
			boolean optionsEnabled = !getStateFromCheckBox(simpleStatementsCheckBox);
			maxRowsTextField.setEnabled(optionsEnabled);
			maxRowsEnabledCheckBox.setEnabled(optionsEnabled);
			fetchSizeTextField.setEnabled(optionsEnabled);
			fetchSizeEnabledCheckBox.setEnabled(optionsEnabled);
			timeoutTextField.setEnabled(optionsEnabled);
			timeoutEnabledCheckBox.setEnabled(optionsEnabled);
		}
	}
	

	
	/**
	 * Flag that the textfields will be edited, so their integer values are checked on commit.
	 */
	public void controlTextDidBeginEditing(NSNotification aNotification)
	{
		_textFieldsEdited = true;
	}
	

	/**
	 * Action when the font panel changes selected font.
	 */
	public void changeFont(Object sender)
	{
		NSFontManager mgr = NSFontManager.sharedFontManager();
		// convertFont applies the change chosen in the font panel to the currently selected font.
		// A null result leaves the pending font and _fontChanged untouched.
		NSFont font = mgr.convertFont(mgr.selectedFont());
		
		if (font != null)
		{
			_editorFontName = font.fontName();
			_editorFontSize = font.pointSize();			
			showFontInField(NSFont.fontWithNameAndSize(_editorFontName,_editorFontSize), fontTextField);
			_fontChanged = true;
		}
	}
	

	/**
	 * Window will close.
	 * Commit changes made.
	 */
	public void windowWillClose(NSNotification notification)
	{
		// All preferences are written when the window closes; no other action in this class saves
		// them.
		commitChanges();
	}
	

// retrieve, set routines
	/**
	 * The getter for _configs dictionary
	 */
	public ArrayList getTableVersionOfLogins() {
		// Each list is cloned, so edits made through the login table do not change _configs until
		// setTableVersionOfLogins copies them back.
		ArrayList al = new ArrayList();
		Object key = null;
		Object descriptionArray = null;
		for (Enumeration keys= _configs.keys(); keys.hasMoreElements(); ) {
			key = keys.nextElement();
			descriptionArray = _configs.get(key);
			if (descriptionArray instanceof ArrayList) {
				al.add(((ArrayList) descriptionArray).clone());
			} 
		}
		return al;
	}
	
	/**
	 * The setter for _configs dictionary
	 */
	public void setTableVersionOfLogins(Hashtable ht) {
		// The ArrayLists in the table passed in are cloned, so _configs never shares them with the
		// caller.
		_configs = new Hashtable();
		Object key = null;
		Object al = null;
		for (Enumeration keys= ht.keys(); keys.hasMoreElements(); ) {
			key = keys.nextElement();
			al = ht.get(key);
			if (al instanceof ArrayList) {
				_configs.put(key, ((ArrayList) al).clone());
			} 
		}
		
		// remove the corresponding configurations from map
		Object field = null;
		// The names are copied out first because removing from the TreeMap while iterating its own
		// key set would throw a ConcurrentModificationException.
		Vector keysToRemove = new Vector();
		for (Iterator i = configurations.keySet().iterator(); i.hasNext(); ) {
			keysToRemove.add((String) i.next());
		}
		
		
		// The table passed in must hold an ArrayList under KEY. Without one, theseLogins is null
		// and the loop fails on the first stored configuration.
		ArrayList theseLogins = (ArrayList) _configs.get(KEY);
		// find the items not in the main list and remove them
		for (Enumeration e = keysToRemove.elements(); e.hasMoreElements();) {
			field = e.nextElement();
			if (! theseLogins.contains(field)) {
				configurations.remove(field);
			}
		}
	}

	
	
	/**
	 * Load user configurations from user defaults.
	 */
	private void loadConfigsFromUserDefaults()
	{
		// After loading, _configs always holds a list under KEY, even when no logins are saved.
		configurations = new TreeMap();
		_configs = new Hashtable();
		_configs.put(KEY, new ArrayList());
		
		Configuration configuration;
		String loginName;
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		NSArray configurationSettings = null;
		int i, n;
		NSArray configArray = defaults.arrayForKey(CONFIGS_KEY);
		
		if (configArray != null)
		{
			for (i = 0, n = configArray.count(); i < n; i++)
			{
				loginName = (String) configArray.objectAtIndex(i);
				configurationSettings = defaults.arrayForKey(loginName);
				configuration = new Configuration(configurationSettings);
				
				// add to configs hashtable
				(((ArrayList) _configs.get(KEY))).add(loginName);
				
				// add to our local hash
				configurations.put(loginName,configuration);
			}
		}
	}
	
	
	/**
	 * Save the configurations to user defaults.
	 */
	private void saveConfigurationsToUserDefaults()
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		Configuration configuration;
		
		// Every configuration is written on each call, whether changed or not. The name list comes
		// from the TreeMap keys, so it is saved sorted: "beta" and "alpha" are stored as "alpha",
		// "beta".
		for (Iterator i = configurations.keySet().iterator(); i.hasNext(); )
		{
			String configName = (String) i.next();
			configuration = (Configuration) configurations.get(configName);
			defaults.setObjectForKey(configuration.getConfigurationSettings(),configName);
		}
		
		Object[] keys = configurations.keySet().toArray();
		defaults.setObjectForKey(new NSArray(keys), CONFIGS_KEY);
	}
		

	/**
	 * Add a configuration and save the configurations to user defaults.
	 */
	public TreeMap addConfiguration(Configuration configuration)
	{
		// don't set previously set connections unless the user has made modifications to the configuration.
		if (!configurations.containsValue(configuration) || configuration.hasBeenModified()) {
			configurations.remove(configuration.getName());
			configuration.setModified(false);

			ArrayList al = (ArrayList) _configs.get(KEY);
			if (al==null) {
				al = new ArrayList();
				_configs.put(KEY,al);
			}
			
			// A name is added to the login list only once, so re-saving an existing login keeps
			// its position.
			if (!al.contains(configuration.getName()))
				al.add(configuration.getName());
			configurations.put(configuration.getName(),configuration);
			
			saveConfigurationsToUserDefaults();
		}
		
		// The returned map is the live one, not a copy.
		return configurations;
	}
	

	public boolean removeLogins(Vector logins)
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		int i;
		boolean flag = false;
		
		try {
			ArrayList al = (ArrayList) _configs.get(KEY);
			int selected = -1;

			// Logins are removed from the highest position down so that each removal leaves the
			// lower, still pending positions in place. This only holds if the vector lists row
			// indexes in ascending order and row N of the login table is entry N of the login name
			// list. Any exception is logged and the method returns whether at least one login was
			// removed before it; earlier removals are not undone.
			for (i = logins.size() - 1; i>=0; i--) {
				selected = ((Integer) logins.elementAt(i)).intValue(); 
				// The settings of each login live in the user defaults under the login name
				// itself, so dropping the key here removes them at once. The entry in the
				// configurations map stays until setTableVersionOfLogins runs at commit.
				defaults.removeObjectForKey((String) al.get(selected));
				al.remove(selected);
				flag = true;
			}
		} catch (Exception e) {
			_errorLog.logException(e);
		}

		return flag;
	}
		
	
    /**
     * Set the color of a well from the user defaults using a key string.
     * @param key the key
     * @param well the color well
     */
    void setColorFromDefaults(String key, NSColorWell well)
    {
        NSColor color = getColorFromDefaults(key);
        well.setColor(color);
    }
    
    
    /**
     * Save the color from a well to the defaults using a key string.
     * @param key the key
     * @param well the color well
     */
    void saveColorToDefaults(String key, NSColorWell well)
    {
        NSUserDefaults.standardUserDefaults().setObjectForKey(Preferences.getColorValues(well.color()),key);
    }
    
    
    /**
     * Get the NSColor for a given defaults key.
     */
    public static NSColor getColorFromDefaults(String key)
    {
        // The stored dictionary must exist and hold red, green, blue and alpha as strings. A
        // missing dictionary or key throws rather than falling back to a color.
        NSDictionary dictionary = NSUserDefaults.standardUserDefaults().dictionaryForKey(key);
        return NSColor.colorWithCalibratedRGB(
            Float.parseFloat((String) dictionary.objectForKey("red")),
            Float.parseFloat((String) dictionary.objectForKey("green")),
            Float.parseFloat((String) dictionary.objectForKey("blue")),
            Float.parseFloat((String) dictionary.objectForKey("alpha")));
    }

	/** Convert values in the user defaults from previous versions of the program.
	  */
	private void evolvePreviousDefaults()
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		
		// previous program version defaults?
		if (defaults.objectForKey("Autocommit") != null && defaults.objectForKey("SGEvolved") == null)
		{
			defaults.setObjectForKey(defaults.objectForKey("Editor.Font.Name"), "SGEditor.Font.Name");
			defaults.setObjectForKey(defaults.objectForKey("Editor.Font.Size"), "SGEditor.Font.Size");
			defaults.setObjectForKey(defaults.objectForKey("Autocommit"), "SGAutocommit");
			defaults.setObjectForKey(defaults.objectForKey("PromptForLogin"), "SGPromptForLogin");
			defaults.setObjectForKey(defaults.objectForKey("PromptForCommit"), "SGPromptForCommit");
			defaults.setObjectForKey(defaults.objectForKey("SavePasswords"), "SGSavePasswords");
			defaults.setObjectForKey(defaults.objectForKey("NewWindow"), "SGOpenNewEditor");
			defaults.setObjectForKey(defaults.objectForKey("MaxRows"), "SGMaxRows");
			defaults.setObjectForKey(defaults.objectForKey("FetchSize"), "SGFetchSize");
			defaults.setObjectForKey(defaults.objectForKey("Timeout"), "SGTimeout");
			defaults.setObjectForKey(defaults.objectForKey("SchemaFilterEnabled"), "SGSchemaFilterEnabled");
			defaults.setObjectForKey(defaults.objectForKey("SchemaTableEditable"), "SGSchemaTableEditable");
			defaults.setObjectForKey(defaults.objectForKey("SimpleStatements"), "SGSimpleStatements");
			JDBCDriverManager.getInstance().evolveJDBCDrivers();
			
			defaults.setObjectForKey("YES", "SGEvolved");
		}
	}

}
