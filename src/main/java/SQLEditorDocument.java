/*
 * Holds one SQL editor's text as a Cocoa document. Loading keeps the file's bytes and saving
 * encodes the editor's current text as UTF-8; both use one document type name and both clear the
 * undo history. The document creates a single window controller. Saving, printing, the text
 * accessors and every scripting handler reach the editor, its connection and its result table
 * through that controller at index 0, so they work only after makeWindowControllers has run. The
 * textStorage getter, setter and coercion hook let a script read and replace the editor text.
 */
import com.ralvirio.sqlgrinder.Configuration;
import com.apple.cocoa.application.NSDocument;
import com.apple.cocoa.application.NSPrintInfo;
import com.apple.cocoa.application.NSPrintOperation;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSTextStorage;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSScriptCoercionHandler;
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSUndoManager;

import java.io.UnsupportedEncodingException;

public class SQLEditorDocument extends NSDocument {

    protected NSTextStorage textStorage;
    NSTextView textViewOutlet;
    /**
     * Raw bytes from the last load or save; null until one of them runs.
     */
    NSData documentContents;
    /**
     * Created lazily by undoManager(); it stays null until that method is first called.
     */
    protected NSUndoManager undoManager = null;
    
    /** Creates a new instance of SQLEditorDocument */
    public SQLEditorDocument() {
    }
    
    public SQLEditorDocument(String fileType, String filePath){ super(fileType, filePath); }
    
    
    public String windowNibName() {
        // Override returning the nib file name of the document
        return "SQLEditor";
    }
     
    
    protected void finalize() throws Throwable{
        super.finalize();
        documentContents = null;
        undoManager.removeAllActions();
        undoManager = null;        
    }
    
    public void makeWindowControllers() {
        // Creates the appropriate window controllers for this document.
        // This document has only one window controller.
        NSWindowController windowController;
        // The later casts of windowControllers().objectAtIndex(0) to SQLEditorWindowController
        // rely on this being the only controller added.
        windowController = new SQLEditorWindowController();
        this.addWindowController(windowController);
    }
    
        
    /**
     * Lazily creates one manager per document, so every caller, including the window hook below,
     * gets the same undo stack.
     */
    public NSUndoManager undoManager() {
            if(undoManager == null)
                undoManager = new NSUndoManager();
            
            return undoManager;
    }
    
    
    /**
     * Window-delegate hook: returning the document's manager puts the editor's undo history in the
     * stack that load and save clear.
     */
    public NSUndoManager windowWillReturnUndoManager(NSWindow window) { 
        
        return undoManager();
        
    }
    
    // Returns the editor contents as data for saving
    public NSData dataRepresentationOfType(String aType) {
        
        // Only this type name produces data; any other type gets null.
        if (aType.equals("SQLGrinder Document Format")) {
            
            SQLEditorWindowController controller = (SQLEditorWindowController)windowControllers().objectAtIndex(0);
            
            // UTF-8 is used here and in getDocumentContentsAsString, so a saved file decodes back
            // to the same text; the bytes are also kept in documentContents.
            documentContents = new NSData((controller.getSQLEditorContents()).getBytes(java.nio.charset.StandardCharsets.UTF_8));           
            // After each save, edits made before the save can no longer be undone.
            undoManager().removeAllActions();
            return documentContents;
        }
        return null;
    }
    
    /**
     * Decodes the last loaded or saved bytes as UTF-8; returns an empty string when there are none
     * yet.
     */
    public String getDocumentContentsAsString(){
        String str = "";
        try{
            if(documentContents != null)
              str = new String(documentContents.bytes(0, documentContents.length()), "UTF-8");
            
        } catch (UnsupportedEncodingException ex){
            System.out.println("Unsupported encoding");
        }
        
        return str;
    }
    
    /**
     * Cocoa calls this when opening a file. The bytes are stored undecoded, and the load counts as
     * successful only for the known type name.
     */
    public boolean loadDataRepresentation(NSData data, String type) {
        boolean loadedSuccessfully = false;
        
        //check if this is the proper document type
        if (type.equals("SQLGrinder Document Format")) {
            
            //save it for later use
            documentContents = data;
                        
            // undoManager() creates the manager if needed, so a freshly opened file starts with an
            // empty history.
            if(undoManager() != null)
                undoManager().removeAllActions();
            
            loadedSuccessfully = true;

            
        }
        
        return loadedSuccessfully;
    }
    
    // Creates a printing NSPrintOperation for the editor's text and runs it.
    public void printDocumentUsingPrintPanel(boolean showPanels) {
        NSPrintInfo printInfo = NSPrintInfo.sharedPrintInfo();
        // Climbs two superviews up from the controller's text view, to the clip view and then the
        // scroll view, and prints the scroll view's document view with the shared print settings.
        // A text view not inside a scroll view fails the cast.
        NSPrintOperation printOp = NSPrintOperation.printOperationWithView(((NSScrollView)((SQLEditorWindowController)windowControllers().objectAtIndex(0)).textViewOutlet.superview().superview()).documentView(), printInfo);
        printOp.setShowPanels(showPanels);
        printOp.runOperation();
    }
    
    public void printDocument(Object sender) {
        printDocumentUsingPrintPanel(true);
    }

    /**
     * Returns null when the window has no controller or its document is some other kind.
     */
    public static SQLEditorDocument documentForWindow(NSWindow window) {
        // Convenience method for getting an SQLEditorDocument instance for a NSWindow.
        NSWindowController windowController = (NSWindowController)window.windowController();
        if (windowController != null) {
            NSDocument document = windowController.document();
            if ((document != null) && (document instanceof SQLEditorDocument)) {
                return (SQLEditorDocument)document;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
        
   /**
    * Reads the ConnectionName argument, looks that name up in the preferences' configurations and
    * passes the result to the controller. Without a name, the controller is left unchanged.
    */
   public void handleConnectScriptCommand(NSScriptCommand command){
       NSDictionary nsd = command.evaluatedArguments();
       String name = (String)nsd.objectForKey("ConnectionName");
       
       Configuration c = (Configuration)PreferencesWindowController.getInstance().
                                                  getConfigurations().get(name);
    
       if(name != null)
          ((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).setConfiguration(c);
      
       
       
   }
   
     /**
      * Answers the strings YES or NO rather than a boolean, depending on whether the controller
      * holds a connection.
      */
     public Object handleIsConnectedScriptCommand(NSScriptCommand command){
       
         String s  = "NO";
         if(((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).getConnectionRef() != null)
             s = "YES";
         
         return s;
         
   }
    
   public void handleExecuteScriptCommand(NSScriptCommand command){
         ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).executeQueryHandler(false);   
   }
    
   public Object handleTaskIsRunningScriptCommand(NSScriptCommand command){
      
         String s  = "NO";
         if(((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).isThreadRunning())
             s = "YES";
         
         return s;
         
   }
   
   public NSArray handleGetTableValues(NSScriptCommand command){
        return  ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).getResultsTableStorage().getAppleScriptVersionOfStorage();
    }
   
   /**
    * Reports 0 before any query has produced result storage; otherwise asks the storage for its
    * row count through its table data-source method.
    */
   public Integer handleGetTableRowCount(NSScriptCommand command){
       SQLEditorWindowController controller = ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0)));
       if(controller.getResultsTableStorage() == null)
           return new Integer(0);       
      
       return new Integer(controller.getResultsTableStorage().numberOfRowsInTableView(null));
    }
   
     /**
      * StartIndex and ArrayLength are both needed: a missing one is null, and unboxing it throws a
      * NullPointerException.
      */
     public NSArray handleGetTableValuesSubset(NSScriptCommand command) {
        NSDictionary nsd = command.evaluatedArguments();
       
        Integer startIndex = (Integer)nsd.objectForKey("StartIndex");
        Integer length = (Integer)nsd.objectForKey("ArrayLength");
        
        return ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).getResultsTableStorage().getAppleScriptVersionOfStorage(startIndex.intValue(), length.intValue());
   }
     
    public NSArray handleGetTableColumnNames(NSScriptCommand command) {
        NSMutableArray nsma;   
        SQLEditorWindowController controller = ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0)));
        // Returns an empty array when the results have no column identifiers.
        if(controller.getResultsTableStorage().getColumnIdentifiers() == null)
            return new NSArray(new Object[0]);
        nsma = controller.getResultsTableStorage().getColumnIdentifiersCopy();   
        return new NSArray(nsma);
    }
    
    
    public void handleCommitTransaction(NSScriptCommand command){
        ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).commit(null);
        
    }
    
   public Object handleGetLastErrorMessage(NSScriptCommand command){
       
         return ((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).getLastErrorMessage();
         
   }
   
   /**
    * Passes the FileName, Delimiter and FileType arguments straight to the controller's export,
    * with fixed values for its last two parameters.
    */
   public void handleExportResultSetScriptCommand(NSScriptCommand command){
       
          NSDictionary nsd = command.evaluatedArguments();
          String filename = (String)nsd.objectForKey("FileName"); 
          String delimiter = (String)nsd.objectForKey("Delimiter"); 
          String type = (String)nsd.objectForKey("FileType"); 
         
          ((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).
          handleAppleScriptExport(filename,delimiter,type,-999,null);   
          
   } 
   
   public void handleCreateSnapshot(NSScriptCommand command){
              ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).tearOffResults(this); 
          
   }   
   
   
   public void handleCloseConnection(NSScriptCommand command){
         ((AbstractWindowController)(this.windowControllers().objectAtIndex(0))).closeConnection();         
   }
   
   public NSTextStorage textStorage(){
        return ((SQLEditorWindowController)(this.windowControllers().objectAtIndex(0))).textStorage();  
       
   }
   
   public void setTextStorage(Object obj){
        SQLEditorWindowController controller = (SQLEditorWindowController)(this.windowControllers().objectAtIndex(0));
        
        // Replaces the whole text, from 0 to the current length, with styled or plain text. A
        // value that is neither an attributed string nor a String fails the cast;
        // coerceValueForTextStorage turns other values into an NSTextStorage, which is an
        // attributed string.
        if(obj instanceof NSAttributedString)
            controller.textStorage().replaceCharactersInRange(new NSRange(0, controller.textStorage().length()), (NSAttributedString)obj); 
        else
            controller.textStorage().replaceCharactersInRange(new NSRange(0, controller.textStorage().length()), (String)obj); 
        
        // Reapplies the preferences font to all the text, since text set from a script arrives
        // with its own font attributes or none.
        controller.textViewOutlet.setFont(PreferencesWindowController.getInstance().getFont());
        
   }
   
   /**
    * Strings pass through unchanged; other values go through Cocoa's shared coercion handler to
    * NSTextStorage.
    */
   public Object coerceValueForTextStorage(Object coerceValue) {
       if(coerceValue instanceof String){
         return coerceValue;
       }else{
            return NSScriptCoercionHandler.sharedCoercionHandler().coerceValueToClass(coerceValue,
                                     NSTextStorage.class);
        }
    }
  
}
