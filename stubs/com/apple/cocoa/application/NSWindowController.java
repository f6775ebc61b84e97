/* Stand-in for Apple's Cocoa-Java NSWindowController: loads its window from a plain-text nib on first use. */
package com.apple.cocoa.application;

public class NSWindowController extends NSResponder {
    String windowNibName;
    NSWindow window;
    NSDocument document;
    String windowFrameAutosaveName;
    boolean shouldCascadeWindows = true;

    public NSWindowController(String windowNibName) {
        this.windowNibName = windowNibName;
    }

    public NSWindow window() {
        if (window == null) {
            // Cocoa sends windowWillLoad before loading the nib; this stub calls only
            // windowDidLoad afterwards.
            NibLoader.load(windowNibName, this);
            if (document != null)
                window.setTitle(windowTitleForDocumentDisplayName(document.displayName()));
            windowDidLoad();
        }
        return window;
    }

    public NSDocument document() {
        return document;
    }

    public void showWindow(Object sender) {
        window().makeKeyAndOrderFront(sender);
    }

    public void close() {
        if (window != null)
            window.close();
    }

    public void windowDidLoad() {
    }

    public void setWindowFrameAutosaveName(String name) {
        windowFrameAutosaveName = name;
    }

    public void setShouldCascadeWindows(boolean flag) {
        shouldCascadeWindows = flag;
    }

    public String windowTitleForDocumentDisplayName(String displayName) {
        return displayName;
    }
}
