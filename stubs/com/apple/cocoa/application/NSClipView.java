/* Stand-in for Apple's Cocoa-Java NSClipView: the view between a scroll view and its document view. */
package com.apple.cocoa.application;

public class NSClipView extends NSView {

    public NSView documentView() {
        return subviews.isEmpty() ? null : (NSView)subviews.get(0);
    }
}
