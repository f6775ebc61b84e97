/* Stand-in for Apple's Cocoa-Java NSScrollView: holds a clip view, which holds the document view. */
package com.apple.cocoa.application;

public class NSScrollView extends NSView {
    boolean hasHorizontalScroller, hasVerticalScroller;

    public NSView documentView() {
        return subviews.isEmpty() ? null : ((NSClipView)subviews.get(0)).documentView();
    }

    public void setHasHorizontalScroller(boolean flag) {
        hasHorizontalScroller = flag;
    }

    public void setHasVerticalScroller(boolean flag) {
        hasVerticalScroller = flag;
    }
}
