/*
 * Singleton controller for the export options sheet. Its OK and Cancel buttons end the modal
 * session and record whether to go on; afterwards the caller reads the file type, delimiter and
 * header choice through the getters. The text and binary radio actions enable or disable the
 * delimiter and column-name controls, since only the text format uses them.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;

public class ExportWindowController extends NSWindowController {
    public static final String NAME = "ExportOptions";
    
    NSPanel exportSheet;
    NSMatrix fileTypeMatrix;
    NSMatrix delimiterMatrix;
    NSTextField titleTextField;
    
    NSButtonCell tabButton;
    NSButtonCell commaButton;
    NSButtonCell otherButton;
    NSTextField otherTextField;
    NSButton okbutton;
    NSButton cancelButton;
    NSButton includeColumnNamesCheckBox;
    
    /**
     * Format codes returned by getSaveFileType and compared against _type in ExportFileThread.
     */
    public static final int TEXT = 0;
    public static final int BINARY = 1;
    
    public static final String TAB = "\t";
    public static final String COMMA = ",";
    
    /**
     * Set by okClicked or cancelClicked just before the modal loop stops; read afterwards through
     * getOK.
     */
    private boolean _okToContinue = false;
    
    static ExportWindowController _controller;
    
    protected ExportWindowController() 
    {
        super(NAME);
        setWindowFrameAutosaveName(NAME);
    }
    
    public static ExportWindowController getInstance() 
    {
        // Creates the shared instance on the first call and returns that same instance on later
        // calls.
        if (_controller == null) 
            _controller = new ExportWindowController();
        
        return _controller;
    }
    
    public int getSaveFileType() 
    {
        int type = TEXT;
        NSCell c = fileTypeMatrix.selectedCell();
        // The tag-0 cell means TEXT; any other selection yields BINARY.
        if (c == fileTypeMatrix.cellWithTag(0)) type = TEXT;
        else type = BINARY;
        return type;
    }
    
    public String getDelimiter() 
    {
        String delimiter = "";
        
        NSCell c = delimiterMatrix.selectedCell();
        // Tag 0 is tab and tag 1 is comma; any other cell uses the other field's text, and an
        // empty field falls back to tab.
        if (c == delimiterMatrix.cellWithTag(0)) delimiter = TAB;
        else if (c == delimiterMatrix.cellWithTag(1)) delimiter = COMMA;
        else 
        {
            delimiter = otherTextField.stringValue();
            if (delimiter.equals("")) delimiter = TAB;
        }
        
        return delimiter;
    }
    
    public boolean getOK() 
    {
        return _okToContinue;
    }
    
    /**
     * The binary format ignores the delimiter and column names, so all their controls are turned
     * off.
     */
    public void binaryClicked(Object sender) 
    {
        tabButton.setEnabled(false);
        commaButton.setEnabled(false);
        otherButton.setEnabled(false);
        otherTextField.setEnabled(false);
        
        includeColumnNamesCheckBox.setEnabled(false);
    }
    
    public void cancelClicked(Object sender) 
    {
        _okToContinue = false;
        // Ends the modal session; the caller then sees getOK return false.
        NSApplication.sharedApplication().stopModal();
    }
    
    public void handleCommaTabClicked(Object sender) 
    {
        otherTextField.setEnabled(false);
    }
    
    public void okClicked(Object sender) 
    {
        _okToContinue = true;
        NSApplication.sharedApplication().stopModal();
    }
    
    public void otherClicked(Object sender) 
    {
        otherTextField.setEnabled(true);
    }
    
    public void textClicked(Object sender) 
    {
        tabButton.setEnabled(true);
        commaButton.setEnabled(true);
        otherButton.setEnabled(true);
        includeColumnNamesCheckBox.setEnabled(true);
        // The other field is enabled again only while the tag-2 delimiter cell is selected, the
        // same rule that otherClicked and handleCommaTabClicked apply.
        if (delimiterMatrix.selectedCell() == delimiterMatrix.cellWithTag(2)) 
            otherTextField.setEnabled(true);
        else otherTextField.setEnabled(false);
    }
    
    public void setTitle(String name) 
    {
        titleTextField.setStringValue(name);
    }
    
    public boolean getIncludeColumnNames()
    {
        // The checkbox counts as set only in NSCell.OnState; a mixed state reads as false.
        return includeColumnNamesCheckBox.state() == NSCell.OnState;
    }
}
