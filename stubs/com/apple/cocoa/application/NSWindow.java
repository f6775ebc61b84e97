/* Stand-in for Apple's Cocoa-Java NSWindow: title, content view, key and main status, sheets; nothing is drawn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUndoManager;

public class NSWindow extends NSResponder {
    static int lastWindowNumber;
    static final NSSelector windowWillClose = new NSSelector("windowWillClose", new Class[1]);
    static final NSSelector windowShouldClose = new NSSelector("windowShouldClose", new Class[1]);
    static final NSSelector windowDidBecomeKey = new NSSelector("windowDidBecomeKey", new Class[1]);
    static final NSSelector windowWillReturnUndoManager = new NSSelector("windowWillReturnUndoManager", new Class[1]);

    int windowNumber = ++lastWindowNumber;
    String title = "";
    boolean visible;
    Object windowController;
    Object nibOwner;
    java.util.LinkedHashMap nibObjects = new java.util.LinkedHashMap(); // nib objects that no outlet names
    Object delegate;
    NSView contentView = new NSView();
    NSToolbar toolbar;
    NSResponder firstResponder = this;
    boolean documentEdited;
    NSWindow attachedSheet;
    NSWindow sheetParent;
    Object sheetDelegate;
    NSSelector sheetDidEnd;
    Object sheetContextInfo;

    NSWindow() {
        contentView.window = this;
        contentView.setFrame(new NSRect(0, 0, 600, 400));
    }

    public String title() {
        return title;
    }

    public void setTitle(String aString) {
        title = aString;
    }

    public int windowNumber() {
        return windowNumber;
    }

    public Object windowController() {
        return windowController;
    }

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    public NSView contentView() {
        return contentView;
    }

    public boolean isVisible() {
        return visible;
    }

    public int level() {
        return 0;
    }

    public void setToolbar(NSToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public NSToolbar toolbar() {
        return toolbar;
    }

    public boolean makeFirstResponder(NSResponder aResponder) {
        // Always succeeds here; Cocoa returns false when the current first responder refuses to
        // resign or the new one refuses to accept.
        firstResponder = aResponder == null ? this : aResponder;
        return true;
    }

    public NSResponder firstResponder() {
        return firstResponder;
    }

    public void setDocumentEdited(boolean flag) {
        documentEdited = flag;
    }

    public boolean setFrameUsingName(String name) {
        // Always true here; Cocoa returns false when no frame was saved under that name, and then
        // leaves the window as it was.
        return true;
    }

    /**
     * Empty here; Cocoa moves the window to the middle of the screen, a little above centre.
     */
    public void center() {
    }

    public NSPoint cascadeTopLeftFromPoint(NSPoint topLeftPoint) {
        // The window is not moved here, while Cocoa first places its top left at the given point
        // and then returns the offset one.
        return new NSPoint(topLeftPoint.x() + 20, topLeftPoint.y() + 20);
    }

    /** Panels and sheets become key but never main. */
    boolean canBecomeMain() {
        return !(this instanceof NSPanel) && sheetParent == null;
    }

    public void orderFront(Object sender) {
        visible = true;
        NSApplication app = NSApplication.sharedApplication();
        app.windows.remove(this);
        app.windows.add(0, this);
    }

    public void orderWindow(int place, int otherWin) {
        orderFront(null);
        NSApplication app = NSApplication.sharedApplication();
        NSWindow other = app.windowWithNumber(otherWin);
        if (other != null && other != this) {
            app.windows.remove(this);
            app.windows.add(app.windows.indexOf(other) + (place == 1 ? 0 : 1), this);
        }
    }

    /** Brings the window to the front and makes it key (its sheet, when it has one) and, if it can be, main. */
    public void makeKeyAndOrderFront(Object sender) {
        orderFront(sender);
        NSApplication app = NSApplication.sharedApplication();
        app.makeKeyWindow(attachedSheet != null ? attachedSheet : this);
        if (canBecomeMain())
            app.makeMainWindow(this);
    }

    void becameKey() {
        NSNotification notification = new NSNotification("NSWindowDidBecomeKeyNotification", this);
        if (windowDidBecomeKey.implementedByObject(delegate))
            windowDidBecomeKey.invoke(delegate, notification);
        NSNotificationCenter.defaultCenter().postNotification(notification);
    }

    public void close() {
        NSApplication app = NSApplication.sharedApplication();
        if (!visible && !app.windows.contains(this))
            return;
        NSNotification notification = new NSNotification("NSWindowWillCloseNotification", this);
        if (windowWillClose.implementedByObject(delegate))
            windowWillClose.invoke(delegate, notification);
        NSNotificationCenter.defaultCenter().postNotification(notification);
        visible = false;
        app.windowDidClose(this);
    }

    /** The Close menu item: asks the delegate and the document first. */
    public void performClose(Object sender) {
        if (windowShouldClose.implementedByObject(delegate) && !(Boolean)windowShouldClose.invoke(delegate, this))
            return;
        if (windowController instanceof NSWindowController) {
            NSDocument document = ((NSWindowController)windowController).document();
            if (document != null && !document.canCloseDocument())
                return;
        }
        close();
    }

    NSUndoManager undoManager() {
        if (windowWillReturnUndoManager.implementedByObject(delegate))
            return (NSUndoManager)windowWillReturnUndoManager.invoke(delegate, this);
        if (windowController instanceof NSWindowController && ((NSWindowController)windowController).document() != null)
            return ((NSWindowController)windowController).document().undoManager();
        return null;
    }

    /** The Undo menu item. */
    public void undo(Object sender) {
        NSUndoManager undoManager = undoManager();
        if (undoManager == null || !undoManager.canUndo())
            NSApplication.beep();
        else
            undoManager.undo();
    }
}
