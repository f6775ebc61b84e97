/* Stand-in for Apple's Cocoa-Java NSDocumentController: makes documents of the types that Info.plist names. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSObject;

import java.util.ArrayList;

/**
 * Keeps the shared list of open documents. It finds document classes through CFBundleDocumentTypes
 * in Info.plist, then builds each document by reflection and shows its windows.
 */
public class NSDocumentController extends NSObject {
    static NSDocumentController shared;

    ArrayList documents = new ArrayList();
    int untitledCount;

    public static NSDocumentController sharedDocumentController() {
        if (shared == null)
            shared = new NSDocumentController();
        return shared;
    }

    static NSArray documentTypes() {
        return (NSArray)NSBundle.mainBundle().infoDictionary().objectForKey("CFBundleDocumentTypes");
    }

    /** The first document type of Info.plist. */
    static String defaultType() {
        return (String)((NSDictionary)documentTypes().objectAtIndex(0)).objectForKey("CFBundleTypeName");
    }

    static Class documentClassForType(String docType) {
        NSArray types = documentTypes();
        for (int i = 0; i < types.count(); i++) {
            NSDictionary type = (NSDictionary)types.objectAtIndex(i);
            if (type.objectForKey("CFBundleTypeName").equals(docType)) {
                try {
                    return Class.forName((String)type.objectForKey("NSDocumentClass"));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No document type " + docType + " in Info.plist");
    }

    String nextUntitledName() {
        return ++untitledCount == 1 ? "Untitled" : "Untitled " + untitledCount;
    }

    public void addDocument(NSDocument document) {
        if (!documents.contains(document))
            documents.add(document);
    }

    public void removeDocument(NSDocument document) {
        documents.remove(document);
    }

    public NSDocument openUntitledDocumentOfType(String docType, boolean display) {
        try {
            NSDocument document = (NSDocument)documentClassForType(docType).getConstructor().newInstance();
            document.fileType = docType;
            return addAndShow(document, display);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    NSDocument addAndShow(NSDocument document, boolean display) {
        document.makeWindowControllers();
        addDocument(document);
        if (display)
            for (Object controller : document.windowControllers)
                ((NSWindowController)controller).showWindow(this);
        return document;
    }

    /** The Open menu item: asks for a file and opens it as a document of the default type. */
    public void openDocument(Object sender) {
        NSOpenPanel panel = NSOpenPanel.openPanel();
        if (panel.runModalInDirectory(System.getProperty("user.home") + "/Documents", null, null) != NSPanel.OKButton)
            return;
        // Every file opens as the first type in Info.plist, whatever its extension, unlike Cocoa,
        // which chooses the type from the file.
        String type = defaultType();
        try {
            addAndShow((NSDocument)documentClassForType(type).getConstructor(String.class, String.class)
                       .newInstance(panel.filename(), type), true);
        } catch (java.lang.reflect.InvocationTargetException e) {
            NSAlertPanel.runAlert(null, e.getCause().getMessage(), null, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
