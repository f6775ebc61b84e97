/*
 * Acts as the Cocoa application delegate: at launch it loads user defaults, JDBC drivers, the
 * stack trace panel and the registration state, then opens whichever windows the defaults ask for.
 * It keeps two lists of window controllers, one with every tracked controller and one with only
 * the browser controllers, plus the controller of the current main window; notifications from the
 * default notification center keep all three up to date. The online/offline flag is static and
 * mirrored in the SGWorkingOnline default, so other classes can read it without an instance. Menu
 * actions create editors, schema browsers and tear-off windows or show singleton panels, and both
 * quitting and going offline check for open transactions before closing connections. For
 * unregistered copies, timers and close notifications add and remove text through
 * RegistrationUtilities as the app becomes inactive or active.
 */
import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.JDBCDriverManager;
import com.ralvirio.sqlgrinder.Preferences;
import com.ralvirio.utils.RegistrationUtilities;
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSDocument;
import com.apple.cocoa.application.NSDocumentController;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/** The heart of the program.  AppDelegate is responsible for keeping lists of open windows and
maintains information shared by the windows. Operations that affect more than one window generally
start here.  Contains the main menu actions.
*/

public class AppDelegate {

	/**
	 * Integer version of this build; updateAfterVersionCheck compares it, and the server's answer,
	 * with the SGServerAppVersion default.
	 */
	private static final int _appVersion = 125;

	public static final String APP_SUPPORT_DIRECTORY = "/Library/Application Support";
	/**
	 * Relative to the user's home; applicationDidFinishLaunching prefixes the user.home property
	 * before creating the folder.
	 */
	public static final String SUPPORT_DIRECTORY = APP_SUPPORT_DIRECTORY+"/SQLGrinder";

	/**
	 * _windowControllers holds every controller passed to addWindowControllerToList,
	 * _browserWindowControllers only the BrowserWindowController ones; both are created in
	 * initDelegate and pruned in childWindowWillClose.
	 */
	private NSMutableArray _windowControllers, _browserWindowControllers;
	/**
	 * Starting point for placing the next window: (80, 80) after initDelegate, afterwards whatever
	 * setTopLeftOfLastWindow last stored.
	 */
	private NSPoint _topLeftOfLastWindow;
	/**
	 * Controller of the current main window, or null when no window is main or the main window has
	 * no controller.
	 */
	NSWindowController _mainWindowController;
	/**
	 * Becomes true once applicationDidFinishLaunching has run the registration dialog or opened
	 * the preferred windows; applicationShouldOpenUntitledFile checks it for unregistered copies.
	 */
	private boolean regHasBeenPosted = false;
			
	/**
	 * Static so workingOnline() needs no delegate instance; initDelegate loads it from
	 * SGWorkingOnline and setWorkingOnline writes both the field and the default.
	 */
	private static boolean _workingOnline = true;

	/**
	 * Refers to the most recently started version-check thread; each check replaces it.
	 */
	VersionCheckThread _versionThread;

	/**
	 * The pending one-shot timer that restores the unregistered text, or null when none is
	 * scheduled.
	 */
	NSTimer _currentTimer;
	static int UNREG_TIMER_VALUE = 300; //300 seconds == 5 minutes
	
	/**
	 * Created in initDelegate, so the activation, timer and close handlers all depend on
	 * initDelegate having run first.
	 */
	RegistrationUtilities _regUtils;

	/**
	 * Runs from applicationWillFinishLaunching, before any window exists, so the lists and the
	 * placement point are ready before any controller is added.
	 */
	public void initDelegate () 
	{
		// With a null argument expireBetaVersion returns at once, so no expiry check happens.
		expireBetaVersion (null);
		// Called for its side effect of creating the shared icon cache early.
		IconCache.getInstance ();
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();
		// On first run the key is absent, so the static initial value true is stored; on later
		// runs the stored value replaces it.
		if (userDefaults.objectForKey ("SGWorkingOnline") == null)
			userDefaults.setBooleanForKey (_workingOnline, "SGWorkingOnline");
		else
			_workingOnline = userDefaults.booleanForKey ("SGWorkingOnline");
		_windowControllers = new NSMutableArray ();
		_browserWindowControllers = new NSMutableArray ();
		//this determines where to place the next window
		_topLeftOfLastWindow = new NSPoint (80, 80);
		//load stack trace panel. It doesn't display, but instantiation
		//means it can take errors.
		StackTraceWindowController.getInstance ().window ();
		// registerDefaults supplies only fallback values for keys the user has never set, so
		// stored preferences are not overwritten.
		userDefaults.registerDefaults (Preferences.standardUserDefaults ());
		// Exceptions that are not fatal while loading drivers are kept by the driver manager and
		// logged later in applicationDidFinishLaunching.
		JDBCDriverManager.getInstance().loadDriversFromDatabase();
		_regUtils = new RegistrationUtilities ();
		
		// Register with the default notification center for close notifications,
		// so the unregistered-text field of a closing window can be removed.
		Class[] parameterTypes = { NSNotification.class };
		// The null object argument asks for the close notification of every window, not one in
		// particular.
		NSNotificationCenter.defaultCenter ().addObserver (this, new NSSelector ("windowWillClose", parameterTypes), "NSWindowWillCloseNotification", null);
	}

	public void applicationWillFinishLaunching(NSNotification aNotification) {
		initDelegate ();
	}

	/**
	 * Both branches end up calling openPreferredWindows; on the unregistered branch
	 * displayRegistrationDialog calls it after the modal dialog ends.
	 */
	public void applicationDidFinishLaunching (NSNotification aNotification) {
		createApplicationSupportDirectory (System.getProperty ("user.home") + SUPPORT_DIRECTORY);
		RegistrationWindowController regController = RegistrationWindowController.getInstance ();
		// window() loads the registration window before its serial number is tested.
		regController.window ();
		if (! regController.testSerialNumber ())
		{
			//this shows the registration panel and opens the preferred windows afterwards
			regController.initializeForUnregisteredVersion ();
			displayRegistrationDialog (regController, "Welcome to Ralvirio SQLGrinder");
		}
		else
		{
			//registered copy
			regController.initializeForRegisteredVersion ();
			openPreferredWindows ();
		}
		// Set only after the dialog returns, because runModalForWindow blocks until the modal
		// session ends.
		regHasBeenPosted = true;
		SQLQueryLibWindowController libController = SQLQueryLibWindowController.getInstance ();
		libController.window (); //load it
		// Register with the default notification center for close and main window change notifications
		Class[] parameterTypes = { NSNotification.class };
		// A second observer on the same close notification; this one keeps the controller lists in
		// step with closing windows.
		NSNotificationCenter.defaultCenter ().addObserver (this, new NSSelector ("childWindowWillClose", parameterTypes), "NSWindowWillCloseNotification", null);
		// Becoming main and resigning main both lead to setMainWindow, so _mainWindowController
		// follows the application's main window.
		NSNotificationCenter.defaultCenter ().addObserver (this, new NSSelector ("mainWindowChanged", parameterTypes), "NSWindowDidBecomeMainNotification", null);
		NSNotificationCenter.defaultCenter ().addObserver (this, new NSSelector ("mainWindowResigned", parameterTypes), "NSWindowDidResignMainNotification", null);
		// Starts a background check only when the SGCheckForUpdate preference is on.
		checkForNewApplicationVersion(this);
		StackTraceWindowController stCont = StackTraceWindowController.getInstance();
		// The exceptions are logged to the stack trace panel and the list is then cleared, so a
		// later pass over it does not log them again.
		ArrayList stList = JDBCDriverManager.getInstance().getNonFatalExceptions();
		// A null list means nothing was recorded and nothing is logged.
		if(stList != null)
		{
			for(int i = 0; i < stList.size(); i++)
				stCont.logException((Exception)stList.get(i));
			stList.clear();
		}
		
	}

	/**
	 * Removes this object from every notification it observes in the default center.
	 */
	protected void finalize( ) throws Throwable {
		super.finalize( );
		NSNotificationCenter.defaultCenter( ).removeObserver( this );
	}

	/**
	 * In an unregistered copy, coming to the front cancels any pending restore timer and removes
	 * the text; a registered copy does nothing here.
	 */
	public void applicationDidBecomeActive (NSNotification aNotification) {
		if (! RegistrationWindowController.getInstance().getCachedIsRegistered ())
		{
			if (_currentTimer != null) {
				_currentTimer.invalidate();
				_currentTimer = null;
			}
			_regUtils.removeUnregisteredTextFromViews ();
		}
	}

	/**
	 * Schedules a one-shot timer so the text returns only after UNREG_TIMER_VALUE seconds of
	 * inactivity; reactivating before then cancels it.
	 */
	public void applicationWillResignActive (NSNotification aNotification) {
		if (! RegistrationWindowController.getInstance().getCachedIsRegistered ())
		{
			//ensure at least this much time passes before adding the text back in
			Class[] parameterTypes = { appDelegateClass == null ? (appDelegateClass = classForName ("AppDelegate")) : appDelegateClass };
			NSSelector sel = new NSSelector ("addUnregisteredTextToViews", parameterTypes);
			// The false argument makes the timer fire once; no user info is passed.
			_currentTimer = new NSTimer (UNREG_TIMER_VALUE, this, sel, null, false);
			// Only the default run loop mode is used, so the timer does not fire while a modal
			// panel runs its own mode.
			NSRunLoop.currentRunLoop ().addTimerForMode (_currentTimer, "NSDefaultRunLoopMode");
		}
	}

	/**
	 * Fired by the timer from applicationWillResignActive; the reference is cleared so
	 * applicationDidBecomeActive finds no pending timer.
	 */
	public void addUnregisteredTextToViews (NSTimer aTimer) {
		// Get rid of the timer as it has done its job
		_currentTimer.invalidate();
		_currentTimer = null;
		_regUtils.addUnregisteredTextToViews();
	}

	public void windowWillClose (NSNotification aNotification) {
		if (! RegistrationWindowController.getInstance().getCachedIsRegistered ())
		{
			NSWindow closingWindow = (NSWindow)aNotification.object ();
			// The window number, turned into a string, is the key for the text field that belongs
			// to that window.
			_regUtils.removeTextFieldForClosedWindow (closingWindow.windowNumber ()+"");
		}
	}

	/**
	 * mkdir creates only the last path component, so the parent Application Support folder must
	 * already exist.
	 */
	void createApplicationSupportDirectory (String directoryPath) {
		File f = new File (directoryPath);
		if (! f.exists ())
			f.mkdir();
	}

	/**
	 * Runs the registration panel modally, opens the preferred windows afterwards and, if
	 * SGOpenNewEditor is set, a new editor.
	 */
	private void displayRegistrationDialog (RegistrationWindowController regController, String title) {
		NSWindow win = regController.window ();
		regController.setTitleText (title);
		win.center ();
		if (RegistrationWindowController.getInstance ().shortTimeHasElapsed ())
		{
			// The parameter type is looked up once and cached in
			// registrationWindowControllerClass.
			Class[] parameterTypes = { registrationWindowControllerClass == null ? (registrationWindowControllerClass = classForName ("RegistrationWindowController")) : registrationWindowControllerClass };
			NSSelector sel = new NSSelector ("enableCancelButton", parameterTypes);
			// Fires once after 5 seconds and calls enableCancelButton on the registration
			// controller, so Cancel stays disabled until then.
			NSTimer tinyTimer = new NSTimer (5, regController, sel, null, false);
			// Added in the modal panel mode because runModalForWindow below runs the loop in that
			// mode; in the default mode the timer would not fire until the dialog closed.
			NSRunLoop.currentRunLoop ().addTimerForMode (tinyTimer, "NSModalPanelRunLoopMode");
		}
		else
		{
			// Otherwise Cancel is enabled at once.
			regController.enableCancelButton (null);
		}
		// Blocks until the registration controller ends the modal session.
		NSApplication.sharedApplication ().runModalForWindow (win);
		openPreferredWindows ();
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();

		// The editor is opened here because applicationShouldOpenUntitledFile refuses for
		// unregistered copies while regHasBeenPosted is still false, as it is at this point.
		if (userDefaults.booleanForKey("SGOpenNewEditor"))
		((AppDelegate)NSApplication.sharedApplication().delegate()).newSQLEditor(this);
	}

	/**
	 * Each of the five SGOpen defaults opens its own window independently, in this order, so any
	 * number of them may open.
	 */
	void openPreferredWindows () {
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();
		if (userDefaults.booleanForKey("SGOpenToolbar"))
			showFloatingToolbar(this);
		if (userDefaults.booleanForKey("SGOpenNewBrowser"))
			newSchemaBrowser (this);
		if (userDefaults.booleanForKey("SGOpenLibrary"))
			showSQLLibrary(this);
		if (userDefaults.booleanForKey("SGOpenLog"))
			showErrorLog(this);
		if (userDefaults.booleanForKey("SGOpenInfo"))
			showDatabaseMetaDataBrowser(this);
	}

	/**
	 * Called for every closing window; NSMutableArray's removeObject removes every matching entry
	 * and ignores a controller not in the list.
	 */
	public void childWindowWillClose (NSNotification aNotification) {
		Object closingController = ((NSWindow)aNotification.object ()).windowController ();
		_windowControllers.removeObject (closingController);
		if (closingController instanceof BrowserWindowController)
		{
			_browserWindowControllers.removeObject (closingController);
		}
	}

	public NSWindowController getMainWindowController () {
		return _mainWindowController;
	}

	public void setMainWindow (NSWindow theWindow) {
		// A window without a controller also yields null.
		_mainWindowController = (theWindow != null) ? (NSWindowController)theWindow.windowController () : null;
	}
	
	public void mainWindowChanged (NSNotification notification) {
		NSWindow newMainWindow = (NSWindow)notification.object ();
		setMainWindow (newMainWindow);
	}

	public void mainWindowResigned (NSNotification notification) {
		setMainWindow (null);
	}

	/**
	 * Browser controllers go into both lists, which is why childWindowWillClose removes them from
	 * both.
	 */
	public void addWindowControllerToList(NSWindowController cont) {
		_windowControllers.addObject(cont);
		if (cont instanceof BrowserWindowController)
			addBrowserWindowControllerToList((BrowserWindowController)cont);
	}

	public void addBrowserWindowControllerToList(BrowserWindowController cont) {
			_browserWindowControllers.addObject(cont);
	}

	/**
	 * Returns the field itself, so callers see later additions and removals.
	 */
	public NSMutableArray getBrowserWindowControllers() {
		return _browserWindowControllers;
	}

	public void checkForNewApplicationVersion (Object sender) {
		URL url = null;
		try {
			url = new URL ("http://www.vendor.example/app/release_version.html");
		} catch (MalformedURLException e) {
		}
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();
		// The check runs only when SGCheckForUpdate exists and is true; an absent key counts as
		// off.
		if (userDefaults.objectForKey("SGCheckForUpdate") != null && userDefaults.booleanForKey("SGCheckForUpdate"))
		{
			_versionThread = new VersionCheckThread (url);
			_versionThread.start ();
		}
	}

	/**
	 * SGServerAppVersion records the version the user was last told about or is running, and the
	 * alert appears only when latestVersion is above it. Example: with no stored value, 125 is
	 * written; a server answer of 125 then shows nothing, while 130 shows the alert.
	 */
	public void updateAfterVersionCheck (int latestVersion) 
	{
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();
		int lastServerCheckedVersion;
		if (userDefaults.objectForKey("SGServerAppVersion") == null)
		{
			userDefaults.setIntegerForKey (_appVersion, "SGServerAppVersion");
			lastServerCheckedVersion = _appVersion;
		}
		else
		{
			lastServerCheckedVersion = userDefaults.integerForKey("SGServerAppVersion");
			if (lastServerCheckedVersion < _appVersion)
				userDefaults.setIntegerForKey (_appVersion, "SGServerAppVersion");
		}
		if (latestVersion > lastServerCheckedVersion) 
		{
			// The default button is Don't remind me again, the alternate is Get New Version and
			// the other is Remind Me Later.
			int newVersionDialogResponse = NSAlertPanel.runAlert ("New Version Available", "A new version of SQLGrinder is now available.", "Don't remind me again", "Get New Version", "Remind Me Later");
			// Get New Version opens the download page through NSWorkspace and records
			// latestVersion.
			if (newVersionDialogResponse == NSAlertPanel.AlternateReturn)
			{
				try {
					NSWorkspace.sharedWorkspace ().openURL (new URL ("http://www.vendor.example/app/download.html"));
					userDefaults.setIntegerForKey (latestVersion, "SGServerAppVersion");
				} catch (MalformedURLException e) {
				}
			}
			// Only Remind Me Later leaves the stored version as it was, so the alert appears again
			// on the next check.
			if (newVersionDialogResponse != NSAlertPanel.OtherReturn)
				//upgrade this preference either because the user says don't remind me again, or else has been reminded
				userDefaults.setIntegerForKey (latestVersion, "SGServerAppVersion");
		}
	}

	//Application termination routines

	public boolean applicationShouldTerminate (NSApplication sender) {
		// Returning false cancels the quit, which happens when the user cancels the
		// open-transactions prompt or a reviewed window refuses to close; otherwise each connected
		// AbstractWindowController closes its connection first.
		NSArray windows = sender.windows ();
		int windowCount = windows.count ();
		if (determineOpenTransactions (windows))
		{
			if (!handleOpenTransactions (windows))
				return false;
		}
		// The post-decrement walks the indexes from count-1 down to 0 and stops after 0; with no
		// windows the loop body never runs.
		while (0 != windowCount--) {
			int best = windowCount;
			NSWindowController cont = (NSWindowController)((NSWindow)windows.objectAtIndex (best)).windowController ();
			if (cont != null)
				if (cont instanceof AbstractWindowController && ((AbstractWindowController)cont).connectedToDatabase ())
					((AbstractWindowController)cont).closeConnection ();
		}
		return true;
	}

	/**
	 * Stops at the first controller that reports an open transaction; windows without a controller
	 * or with another controller type are skipped.
	 */
	boolean determineOpenTransactions (NSArray windows) {
		// Returns true if any of the given windows has a controller with an open transaction.
		int windowCount = windows.count ();
		boolean haveTransactions = false;
		while ((!haveTransactions) && (0 != windowCount-- )) {
			int best = windowCount;
			NSWindowController cont = (NSWindowController)((NSWindow)windows.objectAtIndex (best)).windowController ();
			if (cont != null)
				if (cont instanceof AbstractWindowController && ((AbstractWindowController)cont).transactionOpen ())
					haveTransactions = true;
		}
		return haveTransactions;
	}

	/**
	 * Returns false to abort on Cancel, or when a reviewed window's windowShouldClose says no; Do
	 * Not Review returns true without touching any window.
	 */
	boolean handleOpenTransactions (NSArray windows) {
		int result = NSAlertPanel.runAlert ("Quit", "You have open transactions.", "Review Open Transactions", "Do Not Review", "Cancel");
		if (result == NSAlertPanel.OtherReturn)
			//user cancelled
			return false;
		if (result != NSAlertPanel.AlternateReturn)
		{
			//Review each window
			int windowCount = windows.count ();
			while (0 != windowCount--)
			{
				NSWindow win = (NSWindow)windows.objectAtIndex (windowCount);
				NSWindowController cont = (NSWindowController)win.windowController ();
				if (cont != null)
				{
					if (cont instanceof AbstractWindowController) {
						// Each window is brought to the front before its controller is asked
						// whether it may close.
						win.makeKeyAndOrderFront (null);
						if (! ((AbstractWindowController)cont).windowShouldClose (this))
							return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The same three-button flow as handleOpenTransactions, except each window's SQLEditorDocument
	 * is asked canCloseDocument and windows without one are skipped.
	 */
	boolean handleDocumentsThatNeedSaving (NSArray windows) {
		int result = NSAlertPanel.runAlert ("Quit", "You have unsaved documents.", "Review Unsaved", "Do Not Review", "Cancel");
		if (result == NSAlertPanel.OtherReturn)
			//user cancelled
			return false;
		if (result != NSAlertPanel.AlternateReturn)
		{
			//Review each window
			int windowCount = windows.count ();
			while (0 != windowCount--)
			{
				NSWindow win = (NSWindow)windows.objectAtIndex (windowCount);
				SQLEditorDocument doc = SQLEditorDocument.documentForWindow (win);
				if (null != doc)
				{
					win.makeKeyAndOrderFront (null);
					if (! doc.canCloseDocument ())
						return false;
				}
			}
		}
		return true;
	}

	//Methods for handling windows
	public void newSchemaBrowser(Object sender) {
		// The window is shown before the controller is tracked, and the status indicators are
		// updated last.
		BrowserWindowController cont = new BrowserWindowController();
		cont.window().makeKeyAndOrderFront(null);
		addWindowControllerToList(cont);
		cont.updateStatusIndicators();
	}
	
	/**
	 * An altListIndex of 0 brings the new window to the front; any other value counts browser
	 * windows from 0 in the order windows() returns them and places the new window above that one.
	 * Example: windows [editor, browser, browser] with altListIndex 1 give browserIndex -1, 0, 1,
	 * so the third window's number is used.
	 */
	public void addSchemaBrowser(BrowserWindowController cont, int altListIndex) {
		if(altListIndex != 0)
		{
			int frontIndex, browserIndex, browserWindowNumber;
			// browserIndex starts at -1 so the first browser window found brings it to 0.
			browserIndex = browserWindowNumber = -1;
			NSArray windows = NSApplication.sharedApplication().windows();
			for(frontIndex = 0; frontIndex < windows.count(); frontIndex++)
			{
				if(((NSWindow)windows.objectAtIndex(frontIndex)).windowController() instanceof BrowserWindowController)
				browserIndex++;
				if(browserIndex == altListIndex)
				{
					browserWindowNumber = ((NSWindow)windows.objectAtIndex(frontIndex)).windowNumber();
					break;
				}
			}
			cont.window().orderWindow(1/*NSWindow.Above*/, browserWindowNumber);
		}
		else
			cont.window().makeKeyAndOrderFront(null);
		cont.updateStatusIndicators();
	}

	//provide configuration for copying browser settings
	public void newSchemaBrowserUsingCurrentBrowser(Configuration newConfiguration) {
		// Login prompting is bypassed only while the window is shown and the configuration is
		// applied, then switched back off.
		BrowserWindowController cont = new BrowserWindowController();
		cont.bypassPromptForLogin(true);
		cont.window().makeKeyAndOrderFront(null);
		cont.setConfiguration(newConfiguration);
		addWindowControllerToList(cont);
		cont.bypassPromptForLogin(false);
		cont.updateStatusIndicators();
	}

	/**
	 * The untitled document is opened without being shown and added to the shared document
	 * controller; the cast requires its first window controller to be an AbstractWindowController.
	 */
	public void newSQLEditor(Object sender) {
		NSDocumentController docController = NSDocumentController.sharedDocumentController ();
		NSDocument document = docController.openUntitledDocumentOfType ("SQLGrinder Document Format", false);
		docController.addDocument (document);
		AbstractWindowController editController = (AbstractWindowController)document.windowControllers ().objectAtIndex (0);
		editController.showWindow (this);
		editController.updateStatusIndicators ();
	}
	
	public void openDocumentWithConfiguration (Configuration newConfiguration) {
		NSDocumentController docController = NSDocumentController.sharedDocumentController ();
		NSDocument document = docController.openUntitledDocumentOfType ("SQLGrinder Document Format", false);
		docController.addDocument (document);
		AbstractWindowController editController = (AbstractWindowController)document.windowControllers ().objectAtIndex (0);
		// As in newSchemaBrowserUsingCurrentBrowser, the bypass covers only showing the window and
		// setting the configuration.
		editController.bypassPromptForLogin (true);
		editController.showWindow (this);
		editController.setConfiguration (newConfiguration.getCopy());
		editController.bypassPromptForLogin (false);
		editController.updateStatusIndicators ();
	}

	public void showSQLLibrary (Object sender) {
		SQLQueryLibWindowController cont = SQLQueryLibWindowController.getInstance ();
		cont.window().makeKeyAndOrderFront(this);
		// setFrameUsingName restores the frame saved under that name, after the panel has been
		// ordered front.
		cont.window().setFrameUsingName ("SQLQueryLib");
	}

	/**
	 * Unlike the launch path, Cancel is enabled at once and no windows are opened after the modal
	 * session.
	 */
	public void showRegistrationDialog (Object sender) {
		//show the dialog, but allow the user to cancel and change their mind
		RegistrationWindowController cont = RegistrationWindowController.getInstance ();
		cont.window (); //load it, but not initialize it
		cont.setTitleText ("Register Ralvirio SQLGrinder");
		cont.setFieldValues ();
		cont.enableCancelButton (null);
		NSWindow regWindow = cont.window ();
		regWindow.center ();
		NSApplication.sharedApplication ().runModalForWindow (regWindow);
	}

	public void showErrorLog (Object sender) {
		StackTraceWindowController cont = StackTraceWindowController.getInstance ();
		cont.window().makeKeyAndOrderFront(this);
		cont.window().setFrameUsingName("StackTracePanel");
	}
	
	/**
	 * Hands the query, its storage data and its column identifiers to a new controller, which is
	 * then tracked like any other window.
	 */
	public void newTearOffWindow(Object sender, Configuration currentConfiguration, String query, ArrayList storageData, NSMutableArray columnIdentifiers)
	{
		TearOffWindowController cont = new TearOffWindowController(currentConfiguration, query, storageData, columnIdentifiers);
		cont.window().makeKeyAndOrderFront(this);
		addWindowControllerToList(cont);
		cont.updateStatusIndicators();
	}

	/* Floating Window methods */

	public void showFloatingToolbar(Object sender) {
		FloatingToolbarWindowController cont = FloatingToolbarWindowController.getInstance();
		// orderFront, not makeKeyAndOrderFront, so the toolbar appears without becoming the key
		// window.
		cont.window().orderFront(this);
		cont.window().setFrameUsingName("FloatingToolbar");
	}

	public void showLicenseAgreement (Object sender) {
		NSWindow aWindow = LicenseWindowController.getInstance().window();
		aWindow.center ();
		aWindow.makeKeyAndOrderFront(this);
	}

	public void showDatabaseMetaDataBrowser(Object sender) {
		DBMetaWindowController cont = DBMetaWindowController.getInstance();
		cont.window(); //ensure loading
		// When no main window is recorded yet, the application's current main window is recorded
		// first; both branches give the panel that same current main window.
		if (_mainWindowController == null)
		{
			setMainWindow (NSApplication.sharedApplication ().mainWindow ());
			cont.setMainWindow (NSApplication.sharedApplication ().mainWindow ());
		}
		else
		{
			cont.setMainWindow (NSApplication.sharedApplication ().mainWindow ());
		}
		// Storage data is taken only from a Connectable main controller; otherwise the panel is
		// shown without it.
		if (_mainWindowController instanceof Connectable)
			cont.getStorageDataFromConnectable ((Connectable)_mainWindowController);
		cont.window().makeKeyAndOrderFront(null);
		cont.window().setFrameUsingName("DatabaseMetaDataBrowser");
	}

	public void showConnectionSettings (Object sender) {
		StatementSettingsWindowController cont = StatementSettingsWindowController.getInstance ();
		cont.window();
		if (_mainWindowController == null)
		{
			setMainWindow (NSApplication.sharedApplication ().mainWindow ());
			cont.setMainWindow (NSApplication.sharedApplication ().mainWindow ());
		}
		else
		{
			cont.setMainWindow (NSApplication.sharedApplication ().mainWindow ());
		}
		// Settings are loaded and shown only when the main controller is an
		// AbstractWindowController.
		if (_mainWindowController instanceof AbstractWindowController) {
			cont.loadSettings ((AbstractWindowController)_mainWindowController);
			cont.updateUserInterface ();
		}
		cont.window().orderFront(null);
		cont.window().setFrameUsingName("StatementSettings");
	}

	public void showPreferences (Object sender) {
		PreferencesWindowController cont = PreferencesWindowController.getInstance ();
		cont.window().makeKeyAndOrderFront(this);
		cont.window().setFrameUsingName("Preferences");
	}

	public void clearUnreadMessageLogMessages (Object sender) {
		StackTraceWindowController.getInstance ().clearUnreadMessages ();
	}

	/**
	 * Only going offline can be blocked by open transactions; going online never prompts. After
	 * the switch, each AbstractWindowController either drops its connection while keeping its
	 * configuration or reconnects with it, and browser controllers are disabled or enabled to
	 * match.
	 */
	public void toggleWorkOffline () {
		NSApplication app = NSApplication.sharedApplication();
		NSArray windows = app.windows();
		Enumeration winEnum = windows.objectEnumerator();
		NSWindowController cont;
		boolean going_offline = true;  //false when the user cancels while reviewing open transactions
		
		if (workingOnline() == true)
		{
			//determine if we can go offline
			if (determineOpenTransactions (windows))
				going_offline = handleOpenTransactions (windows);
		}

		if (going_offline)
		{
			//do the business
			setWorkingOnline(! workingOnline()); //toggle
			// The flag was flipped before this loop, so workingOnline() inside it reports the new
			// state.
			while (winEnum.hasMoreElements()) {
				 NSWindow win = (NSWindow)winEnum.nextElement();
				 cont = (NSWindowController)win.windowController();
				 if (cont != null)
				 {
					if (cont instanceof AbstractWindowController)
					{
						//only disconnect but don't forget the config!
						if (! workingOnline())
						{
							((AbstractWindowController)cont).closeConnectionKeepConfig ();
							if(cont instanceof BrowserWindowController)
							((BrowserWindowController)cont).setBrowserEnabled(false);
						}
						else
						{
							// Reconnects with the configuration the controller kept when
							// closeConnectionKeepConfig dropped its connection.
							Configuration tempConfig = ((AbstractWindowController)cont)._configuration;
							((AbstractWindowController)cont).connect(tempConfig);
							if(cont instanceof BrowserWindowController)
							((BrowserWindowController)cont).setBrowserEnabled(true);
						}
					}
				 }
			}
		}
	}

	public static boolean workingOnline() {
		return _workingOnline;
	}

	/**
	 * Writing the default lets initDelegate restore the same state at the next launch.
	 */
	public static void setWorkingOnline(boolean val) {
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();
		userDefaults.setBooleanForKey(val, "SGWorkingOnline");
		_workingOnline = val;
	}

	public int displayExceptionAlert(String details)
	{
		// Returns the critical alert's button result; displayStdError shows the same alert from a
		// static context and ignores the result.
		return NSAlertPanel.runCriticalAlert(null, details, null, null, null);
	}

	public static void displayStdError(String details)
	{
		NSAlertPanel.runCriticalAlert(null, details, null, null, null);
	}

	public NSPoint getTopLeftOfLastWindow() {
		return _topLeftOfLastWindow;
	}

	public void setTopLeftOfLastWindow(NSPoint topLeftPoint) {
		_topLeftOfLastWindow = topLeftPoint;
	}

	/**
	 * Cocoa asks this at launch; returning true makes it open an untitled editor document.
	 */
	public boolean applicationShouldOpenUntitledFile (NSApplication sender) {
		boolean shouldOpenUntitledFile = false;
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults ();

		if (RegistrationWindowController.getInstance ().testSerialNumber ())
			//if registered, then open the editor. If unregistered, only do this when told to.
			shouldOpenUntitledFile = userDefaults.booleanForKey("SGOpenNewEditor");
		else
			//if unregistered, only open once the registration dialog has been posted in applicationDidFinishLaunching
			shouldOpenUntitledFile = userDefaults.booleanForKey("SGOpenNewEditor") && regHasBeenPosted;
		return shouldOpenUntitledFile;
	}

	protected void validateToggleItem (NSMenuItem theItem, boolean flag, String trueTitle, String falseTitle)
	{
		// Sets trueTitle when flag is true, otherwise falseTitle.
		if(flag)
			theItem.setTitle(trueTitle);
		else
			theItem.setTitle(falseTitle);
	}

	private void expireBetaVersion (String expirationDate) {
		if (expirationDate == null)
			return;
		Date expDate = null;
		Date curDate = new Date();
		// The pattern reads month, day, four-digit year and an hour from 0 to 23; once the current
		// time reaches that moment, an alert is shown and the application terminates.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("MM.dd.yyyy H");
		try{
			expDate = dateFormat.parse (expirationDate);
		} catch (Exception e) {
		}
		if (curDate.compareTo (expDate) >= 0) {
			displayStdError ("This beta release has expired.\n\nPlease visit http://www.product.example for a newer version.");
			NSApplication.sharedApplication ().terminate(this);
		}
	}

	public static boolean classSupportsMethod (Object obj, String methName) {
		// getMethods lists public methods, inherited ones included, and only names are compared,
		// so any overload counts; the loop stops at the first match.
		Method[] methods = obj.getClass().getMethods();
		boolean topLevelReflectionisBroken = true;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methName)) {
				topLevelReflectionisBroken = false;
				break;
			}
		}
		return !topLevelReflectionisBroken;
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying it
	 * as cause, so it can be called inside an expression without a try block.
	 */
	static Class classForName (String className) {
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException exception) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause (exception);
		}
	}

	//cached class objects used as selector parameter types
	static Class appDelegateClass;
	static Class registrationWindowControllerClass;

}// AppDelegate
