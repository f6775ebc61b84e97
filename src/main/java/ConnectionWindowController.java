/*
 * Drives the modal login sheet, where the user picks a saved connection configuration or types
 * connection settings and chooses a JDBC driver. windowDidLoad builds the password field, fills
 * both popups from the installed drivers and the stored configurations, and subscribes to
 * notifications that keep the main-window reference and the lists up to date. Choosing an entry
 * copies its values into the text fields and stores its title in user defaults. connect packs the
 * current field values into a Configuration, marks it modified if anything was edited, and hands
 * it to the main window controller when that controller is Connectable.
 */
import com.ralvirio.sqlgrinder.Configuration;
import com.ralvirio.sqlgrinder.JDBCDriverManager;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.Iterator;
import java.util.TreeMap;

/*
 * Represents the modal window displayed to establish a connection to a database.
 */
public class ConnectionWindowController extends NSWindowController {

    // Ties to the iface builder
    NSPopUpButton connectionPopup;
    NSTextField user;
    NSSecureTextField password;
    NSTextField host;
    NSTextField port;
    NSTextField protocol;
    NSPopUpButton driverPopup;
    NSButton connect;
    NSButton cancel;
    NSButton deleteButton;
    NSBox passwordBox;
    
    /**
     * _newConfiguration holds a just-added configuration until the next updateConfigPopup selects
     * it by name and clears it.
     */
    int _selectedPopupItem = 0;
    Configuration _newConfiguration = null;

    TreeMap drivers;
    TreeMap configurations;
    static ConnectionWindowController _controller = null;
    NSWindowController _mainWindowController;
    /**
     * Set by any text edit or by opening the driver popup, and cleared when a stored configuration
     * is displayed or added, so connect can tell a typed setup from an unchanged saved one.
     */
    private boolean _textFieldsEdited = false;

    protected ConnectionWindowController() {
        super("ModalLogin");
        this.setWindowFrameAutosaveName("ModalLogin");
    }

    protected void finalize() throws Throwable
    {
       super.finalize();
       
       NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
    /**
     * Lazily creates one shared controller, so every caller gets the same window and the same
     * state.
     */
    public static ConnectionWindowController getInstance() {
        if (_controller == null) 
            _controller = new ConnectionWindowController();
        
        return _controller;
    }
    
    public void setMainWindow(NSWindow mainWindow) {
        _mainWindowController = ((mainWindow != null) ? (NSWindowController)mainWindow.windowController() : null); 
    }

    public void windowDidLoad() {
        super.windowDidLoad();

        this.setMainWindow(NSApplication.sharedApplication().mainWindow());
                
        // The secure field is made in code at the box's bounds, and its delegate is set so that
        // typing a password also sets the edited flag through controlTextDidBeginEditing.
        password = new NSSecureTextField(passwordBox.bounds());
        password.setDelegate(this);
        passwordBox.addSubview(password);
        
        this.loadPreferencesData();
        
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mainWindowChanged", new Class[] {NSNotification.class }),
                "NSWindowDidBecomeMainNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mainWindowResigned", new Class[] {NSNotification.class }),
                "NSWindowDidResignMainNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("preferencesDidChange", new Class[] {NSNotification.class }),
                "PreferencesDidChange", null);
        // This notification fires for every popup when it is about to open, which is why
        // popupDidChange checks that the sender is the driver popup.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("popupDidChange", new Class[] {NSNotification.class }),
                "NSPopUpButtonWillPopUpNotification", null);
        
    }

    public void controlTextDidBeginEditing(NSNotification n) {
        _textFieldsEdited = true;
        
    }
    
    public void popupDidChange(NSNotification n) {
        if (n.object() == driverPopup)
            _textFieldsEdited = true;
    }
    
    /**
     * Order matters here, because updateConfigPopup filters configurations against the drivers map
     * and so needs it loaded first.
     */
    public void loadPreferencesData() {
        this.drivers = JDBCDriverManager.getInstance().getJDBCDrivers();
        driverPopup.removeAllItems();
        
        // The drivers map is a TreeMap, so the driver names appear in sorted key order.
        for (Iterator i = drivers.keySet().iterator(); i.hasNext();)
            driverPopup.addItem((String)i.next());
        
        this.configurations = PreferencesWindowController.getInstance().getConfigurations();

        if (configurations != null)
             this.updateConfigPopup();

        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        
        // A saved selection that no longer appears in the popup, because it was deleted or its
        // driver is missing, falls back to the first item.
        if (defaults.objectForKey("SGSelectedConfiguration") != null) {
            String s = defaults.stringForKey("SGSelectedConfiguration");
            
            if (connectionPopup.indexOfItemWithTitle(s) != -1)
                connectionPopup.selectItemWithTitle(s);
            else
                connectionPopup.selectItemAtIndex(0);
        }
        
        this.displayConfiguration(connectionPopup);
    }
    
    public void mainWindowChanged(NSNotification n) {
        this.setMainWindow((NSWindow)n.object());
    }
    
    public void mainWindowResigned(NSNotification n) {
        this.setMainWindow(null);
    }

    public void preferencesDidChange(NSNotification n) {
        this.loadPreferencesData();
    }
    
    public void connect(NSButton sender) {
        // With no driver there is nothing to build a Configuration from, so the user gets a beep
        // and the sheet stays open.
        if (driverPopup.selectedItem() == null) {
            NSApplication.beep();
            return;
        }

        // The Configuration is built with a null name, and its values come from the fields as they
        // now stand, not from the stored entry.
        Configuration c = buildConfiguration();
        
        if (_textFieldsEdited)
            c.setModified(true);
        
        // When no main window is Connectable, the configuration is discarded, but the sheet still
        // closes.
        if (_mainWindowController instanceof Connectable)
            ((Connectable)_mainWindowController).setConfiguration(c);
                        
        // Both stopModal and endSheet are called, so the window closes whether it was run as an
        // application-modal window or as a sheet.
        NSApplication.sharedApplication().stopModal();
        NSApplication.sharedApplication().endSheet(this.window());
        this.window().close();
    }

    public void cancel(NSButton sender) {
        NSApplication.sharedApplication().stopModal();
        NSApplication.sharedApplication().endSheet(this.window());
        this.window().close();
    }

    public void displayConfiguration(NSPopUpButton sender) {
        if (sender.selectedItem() == null) {
            return;
        }
        
        String name = sender.selectedItem().title(); 

        // If the title has no entry in the map, the method returns and the fields keep whatever
        // they showed before.
        Configuration c = (Configuration) configurations.get(name);

        if (c != null) {
            _textFieldsEdited = false;
            String str = c.getUser();

            // Stored configurations may hold this literal placeholder for a missing value, and it
            // is shown as an empty field. The same check runs for each field below.
            if (str.equals("[NULL String]")) {
                str = "";
            }

            user.setTitleWithMnemonic(str);

            str = c.getPassword();

            if (str.equals("[NULL String]")) {
                str = "";
            }
                
            password.setTitleWithMnemonic(str);

            str = c.getHost();

            if (str.equals("[NULL String]")) {
                str = "";
            }
                
            host.setTitleWithMnemonic(str);
            
            str = c.getProtocol();

            if (str.equals("[NULL String]")) {
                str = "";
            }
                
            protocol.setTitleWithMnemonic(str);

            str = c.getPort();

            if (str.equals("[NULL String]")) {
                str = "";
            }
                
            port.setTitleWithMnemonic(str);

            driverPopup.selectItemWithTitle(c.getDriver());
            // The key written here is the one loadPreferencesData reads to restore the selection
            // the next time the sheet loads.
            NSUserDefaults.standardUserDefaults().setObjectForKey(connectionPopup.titleOfSelectedItem(), "SGSelectedConfiguration");
        }
    }

    private void updateConfigPopup()
    {
         Configuration c;
         String name;

        // Returns early while the nib outlets are not yet connected, for example when
        // addConfiguration is called before the window has loaded.
        if (connectionPopup == null)
            return;

         connectionPopup.removeAllItems();

         for (Iterator i = configurations.keySet().iterator();i.hasNext();) {
            name = (String)i.next();
            c = (Configuration)configurations.get(name);
            // Configurations whose driver is not installed are left out of the popup but stay in
            // the map.
            if (drivers.containsKey(c.getDriver())) {
                connectionPopup.addItem(name);
            }
        }

         if (_newConfiguration != null)
         {
             this.connectionPopup.selectItemWithTitle(_newConfiguration.getName());
             NSUserDefaults.standardUserDefaults().setObjectForKey(connectionPopup.titleOfSelectedItem(), "SGSelectedConfiguration");
             _newConfiguration = null;
         }
    }

    private Configuration buildConfiguration()
    {
        return new Configuration(null, host.stringValue(), password.stringValue(), port.stringValue(), protocol.stringValue(),
                                 user.stringValue(), driverPopup.selectedItem().title());
    }

    public void addConfiguration(Configuration c) {
        int previousCount = 0;
        
        if (this.configurations != null)
            previousCount = this.configurations.size();

        // The popup is rebuilt only when the map returned by the preferences controller changes in
        // size, for example from 3 entries to 4. If the size stays the same, _newConfiguration
        // waits until the next rebuild to be selected.
        this.configurations = PreferencesWindowController.getInstance().addConfiguration(c);
        _newConfiguration = c;
        _textFieldsEdited = false;
        
        if (previousCount != this.configurations.size())
            updateConfigPopup();
    }
    
    
}
