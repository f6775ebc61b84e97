/* Stand-in for Apple's Cocoa-Java NSTabViewItem. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTabViewItem extends NSObject {
    String label;

    public NSTabViewItem(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
