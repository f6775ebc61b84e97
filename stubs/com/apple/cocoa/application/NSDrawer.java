/* Stand-in for Apple's Cocoa-Java NSDrawer: a panel that slides out of a window, open or closed. */
package com.apple.cocoa.application;

public class NSDrawer extends NSResponder {
    public static final int ClosedState = 0;
    public static final int OpenState = 2;

    int state = ClosedState;
    NSView contentView = new NSView();

    public int state() {
        return state;
    }

    public void open() {
        state = OpenState;
    }

    public void close() {
        state = ClosedState;
    }

    public NSView contentView() {
        return contentView;
    }
}
