/* Stand-in for Apple's Cocoa-Java NSDocument: a document's data, file, change count and window controllers. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSUndoManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Holds a document's file, type, change count, undo manager and window controllers. Loading and
 * saving pass through loadDataRepresentation and dataRepresentationOfType, which subclasses
 * override.
 */
public class NSDocument extends NSObject {
    public static final int ChangeDone = 0;
    public static final int ChangeUndone = 1;
    public static final int ChangeCleared = 2;

    ArrayList windowControllers = new ArrayList();
    String fileName;
    String fileType;
    String untitledName;
    int changeCount;
    NSUndoManager undoManager;

    public NSDocument() {
        fileType = NSDocumentController.defaultType();
        untitledName = NSDocumentController.sharedDocumentController().nextUntitledName();
    }

    /** Opens the file: its data goes to loadDataRepresentation. */
    public NSDocument(String fileName, String fileType) {
        this.fileName = fileName;
        this.fileType = fileType;
        NSData data = new NSData(new File(fileName));
        if (!new File(fileName).canRead() || !loadDataRepresentation(data, fileType))
            throw new IllegalArgumentException("The document \"" + new File(fileName).getName() + "\" could not be opened.");
    }

    public NSArray windowControllers() {
        return new NSArray(windowControllers.toArray());
    }

    public void addWindowController(NSWindowController windowController) {
        windowControllers.add(windowController);
        windowController.document = this;
    }

    public void makeWindowControllers() {
        if (windowNibName() != null)
            addWindowController(new NSWindowController(windowNibName()));
    }

    public String windowNibName() {
        return null;
    }

    public NSData dataRepresentationOfType(String aType) {
        return null;
    }

    public boolean loadDataRepresentation(NSData data, String aType) {
        return false;
    }

    public void updateChangeCount(int change) {
        changeCount = change == ChangeDone ? changeCount + 1 : change == ChangeUndone ? changeCount - 1 : 0;
    }

    public boolean isDocumentEdited() {
        return changeCount != 0;
    }

    public NSUndoManager undoManager() {
        if (undoManager == null)
            undoManager = new NSUndoManager();
        return undoManager;
    }

    public String displayName() {
        return fileName == null ? untitledName : new File(fileName).getName();
    }

    /**
     * This stub prints nothing, unlike Cocoa, which runs the document's print operation.
     */
    public void printDocument(Object sender) {
    }

    /** Asks to save an edited document; false when the user cancels. */
    public boolean canCloseDocument() {
        if (!isDocumentEdited())
            return true;
        int answer = NSAlertPanel.runAlert(null, "Do you want to save changes to the document \"" + displayName() + "\"?",
                                           "Save", "Don't Save", "Cancel");
        if (answer == NSAlertPanel.OtherReturn)
            return false;
        return answer == NSAlertPanel.AlternateReturn || saveToFile();
    }

    /** The Save menu item: asks for a file the first time. */
    public void saveDocument(Object sender) {
        saveToFile();
    }

    boolean saveToFile() {
        if (fileName == null) {
            NSSavePanel panel = NSSavePanel.savePanel();
            if (panel.runModalInDirectory(System.getProperty("user.home") + "/Documents", displayName()) != NSPanel.OKButton)
                return false;
            fileName = panel.filename();
        }
        NSData data = dataRepresentationOfType(fileType);
        try {
            Files.write(new File(fileName).toPath(), data.bytes(0, data.length()));
        } catch (IOException e) {
            NSAlertPanel.runAlert(null, "The document could not be saved: " + e.getMessage(), null, null, null);
            return false;
        }
        updateChangeCount(ChangeCleared);
        for (Object each : windowControllers) {
            NSWindowController controller = (NSWindowController)each;
            if (controller.window != null)
                controller.window.setTitle(controller.windowTitleForDocumentDisplayName(displayName()));
        }
        return true;
    }
}
