/* Stand-in for Apple's Cocoa-Java NSTextContainer: the area a text view lays its text out in; nothing is laid out. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSize;

public class NSTextContainer extends NSObject {
    boolean widthTracksTextView = true;
    boolean heightTracksTextView;
    NSSize containerSize;

    public void setWidthTracksTextView(boolean flag) {
        widthTracksTextView = flag;
    }

    public void setHeightTracksTextView(boolean flag) {
        heightTracksTextView = flag;
    }

    public void setContainerSize(NSSize aSize) {
        containerSize = aSize;
    }
}
