/* Stand-in for Apple's Cocoa-Java NSView: a rectangle in a window's view tree; nothing is drawn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRect;

import java.util.ArrayList;

public class NSView extends NSResponder {
    public static final int ViewWidthSizable = 2;
    public static final int ViewHeightSizable = 16;

    /**
     * New views start 100 by 20 here, where a Cocoa view made without a frame starts with a zero
     * rectangle.
     */
    NSRect frame = new NSRect(0, 0, 100, 20);
    NSView superview;
    ArrayList subviews = new ArrayList();
    NSWindow window; // set on a window's content view only
    boolean needsDisplay;
    int autoresizingMask;
    NSMenu menu;
    String toolTip;

    public NSRect frame() {
        return frame;
    }

    public void setFrame(NSRect frameRect) {
        // Subviews keep their frames here; Cocoa resizes them by their autoresizing masks.
        frame = frameRect;
    }

    public NSRect bounds() {
        return new NSRect(0, 0, frame.width(), frame.height());
    }

    public NSView superview() {
        return superview;
    }

    public void addSubview(NSView aView) {
        aView.removeFromSuperview();
        subviews.add(aView);
        aView.superview = this;
    }

    public void removeFromSuperview() {
        if (superview != null)
            superview.subviews.remove(this);
        superview = null;
    }

    public NSWindow window() {
        for (NSView v = this; v != null; v = v.superview)
            if (v.window != null)
                return v.window;
        return null;
    }

    public void setNeedsDisplay(boolean flag) {
        needsDisplay = flag;
    }

    public void displayIfNeeded() {
        needsDisplay = false;
    }

    public void setAutoresizingMask(int mask) {
        autoresizingMask = mask;
    }

    public void registerForDraggedTypes(NSArray pboardTypes) {
    }

    public void setMenu(NSMenu menu) {
        this.menu = menu;
    }

    public String toolTip() {
        return toolTip;
    }

    public void setToolTip(String string) {
        toolTip = string;
    }
}
