/*
 * Keeps a single log window of errors and exceptions. Each entry adds a time and message row to
 * the table storage and a matching detail text to _stackTraces at the same index; selecting one
 * row shows that text. The two lists must stay index-aligned, so deletion removes the selected
 * rows from both, walking from the highest index down. When an entry arrives while the window is
 * not key, it marks unread messages and posts MessageLogUpdated; becoming key or
 * clearUnreadMessages resets the flag and posts the notification again.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StackTraceWindowController extends UtilityWindowController
{
	public static final String NAME = "StackTracePanel";
	public static final String MessageLogUpdatedNotification = "MessageLogUpdated";
	
	NSTextView textView;
    NSTableView tableView;
    TableStorage tableStorage;
    StringBuffer _errorBuffer;
    ArrayList _stackTraces;	//	An arraylist of exception stacktrace strings;
    /**
     * Scratch list reused by each delete to hold the selected row indexes.
     */
    ArrayList _removalIndexes = null;
    /**
     * Two per-column lists, time then message, shared with tableStorage; clear empties them
     * directly.
     */
    ArrayList _storageArray;
    /**
     * Created lazily by getInstance; every caller gets this one window.
     */
    static StackTraceWindowController _controller = null;
    NSWindowController _mainWindowController;
    private boolean _unreadMessages = false;

    
    protected StackTraceWindowController()
    {
        super(NAME);
        setWindowFrameAutosaveName(NAME);
		_errorBuffer = new StringBuffer();
		_stackTraces = new ArrayList();
        _removalIndexes = new ArrayList();
    }
    
    protected void finalize() throws Throwable
    {
		super.finalize();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}   
	
	public static StackTraceWindowController getInstance()
	{
		if (_controller == null)
		{
			_controller = new StackTraceWindowController();
		}
		return _controller;
	}
	
	public boolean unreadMessages()
	{
		return _unreadMessages;
	}
	
	public void clearUnreadMessages()
	{
		_unreadMessages = false;
		NSNotificationCenter.defaultCenter().postNotification(MessageLogUpdatedNotification, this);
	}
    
    public void windowDidLoad() {
        buildToolbar("StackTraceWindowController");
        _storageArray = new ArrayList();
        ArrayList tempArrayList;
        // One list per table column: index 0 holds times, index 1 holds messages.
        for(int c = 0; c < 2; ++ c) {
            tempArrayList = new ArrayList();
            _storageArray.add(c, tempArrayList);
        }
        tableStorage.setStorageData(_storageArray, TableViewUtils.getTableColumnIdentifiers(tableView));
    }
    
    void addSubclassToolbarItems()
    {
        // Create the Delete Message toolbar item
        NSToolbarItem deleteItem = this.buildToolbarItem("Delete Message");
        Class[] parameters= new Class[1];
        parameters[0]=StackTraceWindowController.class;
        // validateToolbarItem recognises this item by an action name ending in "delete:".
        NSSelector mySelector = new NSSelector("delete",parameters);
        deleteItem.setAction(mySelector);       
        
        // Place all subclass items into the _toolbarItems Dictionary for access via the delegate methods
        _toolbarItems.setObjectForKey(deleteItem, "Delete Message");       
    }
    
    public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolbar) 
    { 
        Object[] objArray = { "Delete Message" };
        return new NSArray(objArray);
    }

    public boolean validateToolbarItem(NSToolbarItem toolbarItem) 
    { 
		boolean enabled = false;
		String toolbarAction = toolbarItem.action().name();
		// The delete item is enabled only while rows are selected; every other item stays
		// disabled.
		if (toolbarAction.endsWith("delete:"))
			enabled = tableView.numberOfSelectedRows() > 0;
		return enabled;
	}
    
    /**
     * Synchronized with logError so each entry's row and detail text are appended together.
     */
    public synchronized void logException(Exception ex)
    {
		ArrayList newRow = new ArrayList();
        newRow.add(0, getCurrentTimeString());
        // A null or empty exception message shows as "Exception" in the message column.
        if (ex.getMessage() != null && !ex.getMessage().equals(""))
			newRow.add(1, ex.getMessage());
		else
			newRow.add(1, "Exception");

		_stackTraces.add(getStackTraceAsString(ex));
        tableStorage.add(newRow);
        TableViewUtils.reloadTable(tableView);
        // The new last row is selected and its trace shown; numberOfRows - 1 also indexes
        // _stackTraces because both lists grow by one per entry.
        tableView.selectRow(tableView.numberOfRows() - 1, false);
        tableView.scrollRowToVisible(tableView.numberOfRows() - 1);
        textView.setString((String)_stackTraces.get(tableView.numberOfRows() - 1));
            
        // Unread state is raised only when the log window is not the key window.
        if (NSApplication.sharedApplication().keyWindow() != window())
        {
			_unreadMessages = true;
			NSNotificationCenter.defaultCenter().postNotification(MessageLogUpdatedNotification, this);
		}
    }
    
    public synchronized void logError(String operation, String error)
    {
		ArrayList newRow = new ArrayList();
		newRow.add(0, getCurrentTimeString());
		newRow.add(1, operation);
		// Unlike logException, the error text is stored but the new row is neither selected nor
		// shown.
		_stackTraces.add(error);
		tableStorage.add(newRow);
		TableViewUtils.reloadTable(tableView);
		
		if (NSApplication.sharedApplication().keyWindow() != window())
        {
			_unreadMessages = true;
			NSNotificationCenter.defaultCenter().postNotification(MessageLogUpdatedNotification, this);
		}
	}
	
	public void windowDidBecomeKey(NSNotification notification)
	{
		_unreadMessages = false;
		NSNotificationCenter.defaultCenter().postNotification(MessageLogUpdatedNotification, this);
	}
	
    public void keyDown(NSEvent event)
	{
		if (event.keyCode() == DELETE_KEY)
		{
			deleteErrors();
		}
	}
	
	public void tableClicked(NSTableView table)
	{
		if (table == tableView)
		{
			// With no selection or several rows selected, the detail view is cleared.
			if (tableView.numberOfSelectedRows() == 1)
			{
				int idx = tableView.selectedRow();
				textView.setString((String)_stackTraces.get(idx));
			}
			else
			{	
				textView.setString("");
			}
		}
	}

	public void delete(NSButton sender)
	{
		deleteErrors();
	}
	
	
	public void clear(NSButton sender)
	{
		textView.setString("");
		_stackTraces.clear();		
		((ArrayList)_storageArray.get(0)).clear();
		((ArrayList)_storageArray.get(1)).clear();
		TableViewUtils.reloadTable(tableView);
	}
	
	private void deleteErrors()
	{
		boolean removed = false;
		_removalIndexes.clear();
		NSEnumerator enumerator = tableView.selectedRowEnumerator();
		while(enumerator.hasMoreElements())
			_removalIndexes.add((Integer)enumerator.nextElement());
		// Removing from the highest index down keeps the lower indexes still pending valid; for
		// selected rows 1 and 3, row 3 goes first, then row 1.
		for (int i = _removalIndexes.size() - 1;i >= 0; i--)
		{
			int row = ((Integer)_removalIndexes.get(i)).intValue();
			// removed keeps only the result of the last removal made, and it decides below whether
			// the traces are trimmed.
			removed = tableStorage.remove(row);
		}
		
		textView.setString("");
		tableView.deselectAll(this);
		
		if (removed)
		{
			for (int i = _removalIndexes.size() - 1;i >= 0; i--)
				_stackTraces.remove(((Integer)_removalIndexes.get(i)).intValue());
			TableViewUtils.reloadTable(tableView);			
		}
		
	}
	
    private String getStackTraceAsString(Exception ex)
    {
		StringBuffer buf = null;
        StringWriter writer = new StringWriter();
        PrintWriter pWriter = new PrintWriter(writer);
        
        try
        {
			// The trace is printed into the StringWriter, whose buffer then holds the full text.
			ex.printStackTrace(pWriter);
			pWriter.close();
			buf = writer.getBuffer();
			writer.close();
		}
		 catch (Exception e)
		 {}
   
		return buf.toString();
	}
	
	private String getCurrentTimeString()
	{
		// A 24-hour hours:minutes:seconds stamp, formatted with a new SimpleDateFormat on each
		// call.
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}
	
	public void processNonFatalExceptions(ArrayList exceptions)
    {
		if (exceptions != null)
		{
			for (int i = 0; i < exceptions.size(); i++)
			{
				logException((Exception)exceptions.get(i));
			}
			// The list is emptied after logging, so these exceptions are not logged again by a
			// later call with the same list.
			exceptions.clear();
		}		
	}
}
