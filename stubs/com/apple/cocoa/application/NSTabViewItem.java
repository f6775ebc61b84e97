/* Stand-in for Apple's Cocoa-Java NSTabViewItem: a tab's label and the view it shows. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTabViewItem extends NSObject {
    String label;
    NSView view = new NSView();

    public NSTabViewItem(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
