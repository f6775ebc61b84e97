package com.ralvirio.sqlgrinder;

import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.foundation.NSDictionary;

import java.util.ArrayList;

/**
 * A preferences object for preserving data between sessions
 */
public class Preferences {
    // The class instance used to access the object
    static Preferences _instance;
    /**
     * The defaults key that holds the list of driver names. Each driver's row is stored under its
     * own name, not under this key.
     */
    static final String JDBC_DRIVER_ARRAY = "JDBCDrivers";
	static final String STATEMENT_SETTINGS = "SGStatementSettings";

    // Preference key values
    public static final String EDITOR_FONT_NAME      = "SGEditor.Font.Name";
    public static final String EDITOR_FONT_SIZE      = "SGEditor.Font.Size";
    public static final String AUTO_COMMIT           = "SGAutocommit";
    public static final String PROMPT_FOR_LOGIN      = "SGPromptForLogin";
    public static final String PROMPT_FOR_COMMIT     = "SGPromptForCommit";
    public static final String SAVE_PASSWORDS        = "SGSavePasswords";
    public static final String OPEN_NEW_EDITOR       = "SGOpenNewEditor";
    public static final String MAX_ROWS              = "SGMaxRows";
    public static final String FETCH_SIZE            = "SGFetchSize";
    public static final String TIMEOUT               = "SGTimeout";
    public static final String MAX_ROWS_ENABLED      = "SGMaxRowsEnabled";
    public static final String FETCH_SIZE_ENABLED    = "SGFetchSizeEnabled";
    public static final String TIMEOUT_ENABLED       = "SGTimeoutEnabled";
    public static final String SCHEMA_FILTER_ENABLED = "SGSchemaFilterEnabled";
    public static final String SCHEMA_TABLE_EDITABLE = "SGSchemaTableEditable";
    public static final String SIMPLE_STATEMENTS     = "SGSimpleStatements";
    public static final String OPEN_BROWSER          = "SGOpenNewBrowser";
    public static final String OPEN_LIBRARY          = "SGOpenLibrary";
    public static final String OPEN_LOG              = "SGOpenLog";
    public static final String OPEN_INFO             = "SGOpenInfo";
	public static final String OPEN_TOOLBAR          = "SGOpenToolbar";
    public static final String EVOLVED               = "SGEvolved";
    public static final String CLOB_SIZE             = "SGCLOBSize";
    public static final String NULL_DISPLAY          = "SGNullDisplay";
    public static final String WORKING_ONLINE        = "SGWorkingOnline";
    public static final String CHECK_FOR_UPDATE      = "SGCheckForUpdate";
    public static final String APP_VERSION           = "SGServerAppVersion";
    public static final String SELECTED_CONFIG       = "SGSelectedConfiguration";
    public static final String SYNTAX_COLORING_ENABLED   = "SGSyntaxColoringEnabled";
    public static final String KEYWORDS_COLOR            = "SGKeywordsColor";
    public static final String COMMENTS_COLOR            = "SGCommentsColor";
    public static final String STRINGS_COLOR             = "SGStringsColor";
    public static final String STRING_LITERALS_COLOR     = "SGStringLiteralsColor";
	public static final String JAVA_HEAP_SIZE			 = "SGJavaHeapSize";
	public static final String ONLY_LOAD_APP_SUPPORT	 = "SGOnlyLoadFromAppSupport";
	public static final String USE_BATCH_IMPORT		     = "SGUseBatchImport";
	public static final String BATCH_IMPORT_SIZE		 = "SGBatchImportSize";

    // Added to allow the user to enable or disable a driver.  The enabled flag for a driver will be
    // represented by the following value names.
    public static final String NAME_TAG          = "<Name>";
    public static final String BASE_CLASS_TAG    = "<Base Class>";
    public static final String URL_TAG           = "<URL>";
    /**
     * Holds 0, while JDBCDriverManager treats a driver as enabled only when its flag equals 1.
     */
    public static final Integer ENABLED_VALUE = new Integer(0);

    // Notification name for changed preferences
    public static final String PreferencesDidChangeNotification =
        "PreferencesDidChange";

    // The column name to use in the treemap for storing login information
    private static final String LOGIN_COLUMN_HEADER = "Login";

    // The key value used in the configurations Hashmap for retrieving the ArrayList
    // that represents the possible configurations for logging into a database.
    private static final String CONFIGS_KEY = "LoginArray";

    // Keep track of whether a deletion has been made in the PreferenceController logins tableview
    private boolean _loginDeleted = false;
    // keep track whether the font was changed
    private boolean _fontChanged = false;
    // keep track whether a textfield action occurred
    private boolean _textFieldsEdited = false;
    // keep track whether a preference commit is in progress
    private boolean _commitInProgress = false;
    // keep track whether the JDBC drivers were changed in the preferences
    private boolean _jdbcDriversChanged = false;
    // the editor font name
    private String _editorFontName;
    // the editor font size
    private float _editorFontSize;
	// an ArrayList for holding the logins
	private ArrayList _loginArray;

    // Get the class instance
    protected Preferences() { /* Singleton */ }

    /**
     * Created on the first call and reused afterwards.
     */
    static public Preferences getInstance() {
        // make sure we only attempt to create the object when we retrieve
        // the instance and that we don't do it more than once.
        if (_instance == null)
            _instance = new Preferences();

        return _instance;
    }

    // method used to return the default preference values
    public static NSDictionary standardUserDefaults() {

        // get the blue, red, magenta and purple RGB values that are included as the default
        // colors for our various keywords.
        NSDictionary blueColors = getColorValues(NSColor.blueColor());
        // Colors are read at call time and stored as component strings, not as color objects.
        NSDictionary redColors = getColorValues(NSColor.redColor());
        NSDictionary magentaColors = getColorValues(NSColor.magentaColor());
        NSDictionary purpleColors = getColorValues(NSColor.purpleColor());

        // Keys and values are parallel arrays: entry i of keys gets entry i of values. Add or
        // remove both at the same position. For example, MAX_ROWS pairs with "1000", TIMEOUT with
        // "30", and CLOB_SIZE with "1024".
        Object[] keys = {
            Preferences.EDITOR_FONT_NAME,      Preferences.EDITOR_FONT_SIZE,
			Preferences.AUTO_COMMIT,		   Preferences.PROMPT_FOR_LOGIN,
			Preferences.PROMPT_FOR_COMMIT,	   Preferences.SAVE_PASSWORDS,
			Preferences.OPEN_NEW_EDITOR,	   Preferences.MAX_ROWS,
			Preferences.FETCH_SIZE, 		   Preferences.TIMEOUT,
			Preferences.MAX_ROWS_ENABLED, 	   Preferences.FETCH_SIZE_ENABLED,
			Preferences.TIMEOUT_ENABLED,	   Preferences.SCHEMA_FILTER_ENABLED,
			Preferences.SCHEMA_TABLE_EDITABLE, Preferences.SIMPLE_STATEMENTS,
			Preferences.OPEN_BROWSER,          Preferences.OPEN_LIBRARY,
			Preferences.OPEN_LOG,              Preferences.OPEN_INFO,
			Preferences.OPEN_TOOLBAR,          Preferences.CLOB_SIZE,
            Preferences.NULL_DISPLAY,
            Preferences.WORKING_ONLINE,        Preferences.CHECK_FOR_UPDATE,
            Preferences.SYNTAX_COLORING_ENABLED,
            Preferences.KEYWORDS_COLOR,        Preferences.COMMENTS_COLOR,
            Preferences.STRINGS_COLOR,         Preferences.STRING_LITERALS_COLOR,
			Preferences.JAVA_HEAP_SIZE,        Preferences.ONLY_LOAD_APP_SUPPORT,
			Preferences.USE_BATCH_IMPORT,      Preferences.BATCH_IMPORT_SIZE};

        // Every value is a string or dictionary, numbers included, e.g. font size "12.0" and batch
        // size "50". Readers must parse them.
        Object[] values = {
            "Courier",                                  "12.0",
            "YES", 										"YES",
            "YES",										"YES",
            "YES",										"1000",
            "500",										"30",
            "YES",										"YES",
            "YES",										"YES",
            "NO",                   					"NO",
            "NO",										"NO",
            "NO",										"NO",
            "NO",										"1024",
            "NO",
            "YES",                                      "NO",
            "YES",
            blueColors,                                 redColors,
            magentaColors,                              purpleColors,
            "32",                                       "YES",
            "NO",                                       "50"};

        // This constructor takes values first, then keys.
        return new NSDictionary(values, keys);
    }

    // return a dictionary of red, green, blue, alpha values using a color object
    public static NSDictionary getColorValues (NSColor color) {
        // The key order is red, blue, green, alpha, and values follow the same order. Each
        // component is stored as the string form of a Float, e.g. 0.5 becomes "0.5".
        Object[] keys =
            {"red", "blue", "green", "alpha"};
        Object[] values =
            {(new Float(color.redComponent())).toString(),
             (new Float(color.blueComponent())).toString(),
             (new Float(color.greenComponent())).toString(),
             (new Float(color.alphaComponent())).toString()};
        return new NSDictionary(values, keys);
    }

}
