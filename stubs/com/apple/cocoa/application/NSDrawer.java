/* Stand-in for Apple's Cocoa-Java NSDrawer: a panel that slides out of a window, open or closed. */
package com.apple.cocoa.application;

public class NSDrawer extends NSResponder {
    public static final int ClosedState = 0;
    public static final int OpenState = 2;

    int state = ClosedState;
    NSView contentView = new NSView();
    NSWindow parentWindow;

    public int state() {
        return state;
    }

    /** Its views show on its window while it is open. */
    public void open() {
        // Opens at once; Cocoa passes through OpeningState first.
        state = OpenState;
        contentView.window = parentWindow;
    }

    public void close() {
        state = ClosedState;
        contentView.window = null;
    }

    public NSView contentView() {
        return contentView;
    }
}
