/*
 * Singleton controller for a floating palette of buttons that open the application's main windows.
 * Each action fetches the AppDelegate from the shared application and forwards the sender to the
 * matching method. Tooltips are set in windowDidLoad, once the button outlets have been connected.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSWindowController;

public class FloatingToolbarWindowController extends NSWindowController 
{
    public static final String NAME = "FloatingToolbar";
    
    NSButton messageLogButton;
    NSButton sqlEditorButton;
    NSButton sqlQueryLibraryButton;
    NSButton databaseInfoButton;
    NSButton schemaBrowserButton;
    
    static FloatingToolbarWindowController _controller;
    
    protected FloatingToolbarWindowController() 
    {
        super(NAME);
        setWindowFrameAutosaveName(NAME);
    }
    
    public static FloatingToolbarWindowController getInstance() 
    {
        // Creates the palette on the first call; later calls return the same instance.
        if (_controller == null) _controller = new FloatingToolbarWindowController();

        return _controller;
    }

    public void windowDidLoad()
    {
        messageLogButton.setToolTip("Message Log");
        schemaBrowserButton.setToolTip("Schema Browser");
        sqlEditorButton.setToolTip("SQL Editor");
        sqlQueryLibraryButton.setToolTip("Query Library");
        databaseInfoButton.setToolTip("Connection Info");
    }
    
    public void newSchemaBrowser(Object sender) 
    {
        // The cast requires the application's delegate to be an AppDelegate; any other delegate
        // throws ClassCastException.
        AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
        delegate.newSchemaBrowser(sender);
    }
    public void newSQLEditor(Object sender)
    {
        AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
        delegate.newSQLEditor(sender);
    }
    public void openConnectionInfo(Object sender)
    {
        // Connection info needs a live connection, so while offline the action only beeps and
        // opens nothing.
        if (AppDelegate.workingOnline() == false) 
        {
            NSApplication.beep();
            return;
        }
        AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
        delegate.showDatabaseMetaDataBrowser(sender);
    }
    public void openMessageLog(Object sender)
    {
        AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
        delegate.showErrorLog(sender);
    }
    public void openQueryLibrary(Object sender)
    {
        AppDelegate delegate = (AppDelegate)NSApplication.sharedApplication().delegate();
        delegate.showSQLLibrary(sender);
    }
}
