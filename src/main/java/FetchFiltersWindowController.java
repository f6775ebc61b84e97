/*
 * Singleton controller for a modal sheet that edits a DatabaseSchemaFilter. setFilter copies the
 * filter into a checkbox, four text fields and a one-column table of table types, and OK writes
 * them back through saveFilter, which posts SchemaFilterModified. The _modified flag decides
 * whether that write-back happens; text edits, clicks on the enabled checkbox and row deletions
 * all set it. The table types live in a TableStorage whose first column is the list handed back to
 * the filter, and the editing controls are enabled only while the enabled checkbox is on.
 */
import com.ralvirio.sqlgrinder.schema.DatabaseSchemaFilter;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;

import java.util.ArrayList;

public class FetchFiltersWindowController extends NSWindowController 
{
    public static final String NAME = "FetchFiltersSheet";
    
    // change notification
    public static final String SchemaFilterModifiedNotification = "SchemaFilterModified";
    
    NSButton enabledCheckBox;
    NSTextField tableCatalogNameTextField;
    NSTextField tableSchemaPatternTextField;
    NSTextField procedureCatalogNameTextField;
    NSTextField procedureSchemaPatternTextField;
    NSTableView tableTypesTableView;
    
    NSButton removeButton;
    NSButton reloadButton;
    
    TableStorage tableStorage;
    
    private DatabaseSchemaFilter _filter;
    
    private boolean _okClicked = false;
    /**
     * Decides in okClicked whether saveFilter runs; cleared by setFilter and after a save.
     */
    private boolean _modified = false;
    
    static FetchFiltersWindowController _controller;
    
    protected FetchFiltersWindowController() 
    {
        super(NAME);
        setWindowFrameAutosaveName(NAME);
    }
    
    public static FetchFiltersWindowController getInstance() 
    {
        if (_controller == null) _controller = new FetchFiltersWindowController();
        
        return _controller;
    }
    
    public void setFilter(DatabaseSchemaFilter filter) 
    {
        _modified = false;
        _filter = filter;
        // Loads the type list as the single column named Types.
        tableStorage.setStorageData(_filter.getTableVersionOfTypes(false), new NSMutableArray("Types"));
        TableViewUtils.reloadTable(tableTypesTableView);
        
        // A null catalog name is shown as the text null.
        String tableCatalogName = _filter.getTableCatalogName() == null ? "null" : _filter.getTableCatalogName();
        String procCatalogName = _filter.getProcedureCatalogName() == null ? "null" : _filter.getProcedureCatalogName();
        enabledCheckBox.setState(_filter.getFetchFilterEnabled() == true ? NSCell.OnState : NSCell.OffState);
        // Syncs the controls with the checkbox; this call also sets _modified, so the flag is true
        // once setFilter returns.
        enabledCheckBoxClicked(null);
        tableCatalogNameTextField.setStringValue(tableCatalogName);
        tableSchemaPatternTextField.setStringValue(_filter.getTableSchemaPattern());
        procedureCatalogNameTextField.setStringValue(procCatalogName);
        procedureSchemaPatternTextField.setStringValue(_filter.getProcedureSchemaPattern());
    }
    
    public boolean getOKClicked() 
    {
        return _okClicked;
    }
    
    public void cancelClicked(Object sender) 
    {
        _okClicked = false;
        NSApplication.sharedApplication().stopModal();
    }
    
    public void okClicked(Object sender) 
    {
        _okClicked = true;
        
        // Cancel never writes back, so the edits stay only in the controls until setFilter reloads
        // them.
        if (_modified == true) 
        {
            saveFilter();
            _modified = false;
        }
        
        NSApplication.sharedApplication().stopModal();
    }
    
    void saveFilter() 
    {
        // The first storage column is the edited list of table types.
        _filter.setTableVersionOfTypes((ArrayList)tableStorage.getStorageData().get(0));
        _filter.setFetchFilterEnabled(enabledCheckBox.state() == NSCell.OnState);
        _filter.setTableCatalogName(tableCatalogNameTextField.stringValue());
        _filter.setTableSchemaPattern(tableSchemaPatternTextField.stringValue());
        _filter.setProcedureCatalogName(procedureCatalogNameTextField.stringValue());
        _filter.setProcedureSchemaPattern(procedureSchemaPatternTextField.stringValue());
        
        // tell anybody that has a schema that a filter has been modified.
        NSNotificationCenter.defaultCenter().postNotification(SchemaFilterModifiedNotification, this);
    }
    
    public void enabledCheckBoxClicked(Object sender) 
    {
        boolean enabled = enabledCheckBox.state() == NSCell.OnState;
        tableCatalogNameTextField.setEnabled(enabled);
        tableSchemaPatternTextField.setEnabled(enabled);
        procedureCatalogNameTextField.setEnabled(enabled);
        procedureSchemaPatternTextField.setEnabled(enabled);
        tableTypesTableView.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        reloadButton.setEnabled(enabled);
        
        // Any click, including the call made from setFilter, counts as a change.
        _modified = true;
    }
    
    public void tableClicked(NSTableView table) 
    {
        if (table == tableTypesTableView) 
        {
            // Remove and reload are turned on only when remove is currently off, a row is selected
            // and the filter is enabled; an empty selection turns remove off but leaves reload as
            // it is.
            if (removeButton.isEnabled() == false && table.selectedRow() >= 0 &&
                enabledCheckBox.state() == NSCell.OnState) 
            {
                removeButton.setEnabled(true);
                reloadButton.setEnabled(true);
            }
            else if (table.selectedRow() < 0) 
            {
                removeButton.setEnabled(false);
            }
        }
    }
    
    public void deleteTableTypes(NSButton sender) 
    {
        NSEnumerator enumerator = tableTypesTableView.selectedRowEnumerator();
        int removed = 0; // rows come in ascending order, each removal moves the later ones up
        while (enumerator.hasMoreElements()) 
        {
            // With rows 2 and 5 selected, row 2 is removed first, then 5 - 1 = 4, which is where
            // the old row 5 sits after the shift.
            tableStorage.remove((Integer)enumerator.nextElement() - removed++);
            _modified = true;
        }
        TableViewUtils.reloadTable(tableTypesTableView);
        if (removeButton.isEnabled() == true) removeButton.setEnabled(false);
    }
    
    /* reload the table types from the current filter
     */
    public void reloadTable(Object sender) 
    {
        // Refills the list with getTableVersionOfTypes(true), where setFilter passes false; this
        // does not set _modified.
        tableStorage.setStorageData(_filter.getTableVersionOfTypes(true), new NSMutableArray("Types"));
        TableViewUtils.reloadTable(tableTypesTableView);
        if (removeButton.isEnabled() == true) removeButton.setEnabled(false);
    }
    
    public void controlTextDidBeginEditing(NSNotification notif) 
    {
        // Text-field delegate callback: the first keystroke in any field marks the filter as
        // changed.
        _modified = true;
    }
}
