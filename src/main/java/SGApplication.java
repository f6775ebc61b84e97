/*
 * Runs the Cocoa application and routes application-defined events to the window controller that
 * owns the target window; worker threads post these events with a window number and a code.
 * sendEvent finds the window through findWindowFromNumber, then switches on the event's first data
 * value, and for schema-browser work on the second as well. When no matching controller exists,
 * the only event it acts on is the version-check result, which goes to the delegate. All other
 * event types take the normal Cocoa dispatch.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;

public class SGApplication extends NSApplication {
        
    /**
     * Codes travel in the event's first data value. This one shares the controller switch below
     * with AbstractWindowController's codes, so its value must differ from all of them.
     */
    public static final int OUT_OF_MEMORY_ERROR =100;
    /**
     * Read only when the event's window has no AbstractWindowController; the event's second data
     * value is passed to the delegate as the check result.
     */
    public static final int NEW_VERSION_CHECK =101;

    /** The start: SQLGrinder becomes the shared application, with an AppDelegate as its delegate. */
    public static void main(String[] args) {
        SGApplication application = new SGApplication();
        application.setDelegate(new AppDelegate());
        // Enters the Cocoa event loop, through which sendEvent receives every event, including
        // those posted from worker threads.
        application.run();
    }
        
    public void sendEvent(NSEvent event) {
        if (event.type() == NSEvent.ApplicationDefined) {
            NSWindow targetWindow;
            // Worker threads put their owner's window number into the event; a number not in the
            // window list yields null and falls to the else branch.
            targetWindow = findWindowFromNumber(event.windowNumber());
            if (targetWindow != null && targetWindow.windowController() instanceof AbstractWindowController) {
                AbstractWindowController awc = (AbstractWindowController)targetWindow.windowController();
                switch (event.data1()) {
                    case OUT_OF_MEMORY_ERROR:
                        NSAlertPanel.runCriticalAlert(null,"The Java VM heap has run out of memory. Adjust the setting in preferences to add more memory to the heap",null,null,null);
                    break;
                    case AbstractWindowController.SQL_QUERY_THREAD:
                    case AbstractWindowController.SQL_EXPORT_THREAD:
                    case AbstractWindowController.SQL_INSERT_THREAD:
                        awc.updateAfterQueryThreadFinished();
                    break;  
                    case AbstractWindowController.EXPORT_THREAD:
                        awc.updateAfterExportThreadFinished();
                    break;                  
                    case AbstractWindowController.CONNECTION_THREAD:
                        awc.updateAfterSetConnection();
                    break; 
                    case AbstractWindowController.BROWSER_THREAD:
                        // Browser events carry a second code naming which schema operation ended,
                        // and an unlisted code does nothing. Both casts assume the controller is a
                        // BrowserWindowController.
                        switch (event.data2()){
                            case SchemaBrowserThread.LOAD_SCHEMA: ((BrowserWindowController) awc).updateAfterSetDatabaseSchema(); break;
                            case SchemaBrowserThread.LOAD_ENTIRE_SCHEMA: case SchemaBrowserThread.EXPORT_SCHEMA: case SchemaBrowserThread.IMPORT_SCHEMA: ((BrowserWindowController) awc).updateAfterSchemaLoadFinished(); break;
                        }        
                    break;
                    case AbstractWindowController.RESULT_SET_THREAD: ((BrowserWindowController)awc).updateAfterResultSetThreadFinished();
                    break;
                    case AbstractWindowController.SQL_PROCEDURE_THREAD: awc.updateAfterProcedureThreadFinished();
                    break;
                    case AbstractWindowController.SET_MESSAGE_TEXT: awc.handleSetMessageTextEvent();
                    break;
                    case AbstractWindowController.SQL_UPDATE_THREAD: awc.updateAfterUpdateThreadFinished();
                    break;
                    // Progress events carry their number in the event's timestamp field rather
                    // than in a data value.
                    case AbstractWindowController.INITIALIZE_PROGRESS_INDICATOR: awc.initializeProgressIndicatorForIncrements(event.timestamp());
                    break;
                    case AbstractWindowController.INCREMENT_PROGRESS_INDICATOR: awc.incrementProgressIndicator(event.timestamp());
                    break;
                    case AbstractWindowController.RESET_PROGRESS_INDICATOR: awc.resetProgressIndicatorAfterIncrements();
                    break;
                }
            }
            else {
                switch (event.data1()) {
                    case NEW_VERSION_CHECK: ((AppDelegate)delegate()).updateAfterVersionCheck(event.data2());
                    break;
                }
            }
        }       
        else { super.sendEvent(event); }
    }
    
    /**
     * Linear search over the application's windows; returns the first with the given number, or
     * null when none matches or there is no window list.
     */
    public NSWindow findWindowFromNumber(int windowNumber) {
        int count,index;
        NSArray windows;
        NSWindow windowObject=null;
        windows = this.windows();
        if (windows!=null) {
            count = windows.count();
            for (index=0;index<count;index++) { 
                windowObject = (NSWindow)windows.objectAtIndex(index);
                if (windowObject.windowNumber()==windowNumber) { return windowObject; }
            }
        }
        return null;
    }
    
    public NSArray browserWindowControllers() {
        return ((AppDelegate)delegate()).getBrowserWindowControllers();
    }
    
    /**
     * Registers the controller with the delegate first, then inserts it into the delegate's list
     * at index, so that list must be mutable and index must lie within 0..count.
     */
    public void insertInBrowserWindowControllersAtIndex(BrowserWindowController theObject,int index) {
        ((AppDelegate)delegate()).addSchemaBrowser(theObject,index);
        ((AppDelegate)delegate()).getBrowserWindowControllers().insertObjectAtIndex(theObject,index);        
    }
    
    
}
