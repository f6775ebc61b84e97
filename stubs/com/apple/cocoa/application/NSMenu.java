/* Stand-in for Apple's Cocoa-Java NSMenu: a titled list of menu items. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

/**
 * Keeps a title and appends items in order. itemArray returns a new array.
 */
public class NSMenu extends NSObject {
    private final String title;
    private final NSMutableArray items = new NSMutableArray();

    public NSMenu(String aTitle) {
        title = aTitle;
    }

    public NSMenuItem addItem(String aString, NSSelector aSelector, String keyEquiv) {
        NSMenuItem item = new NSMenuItem(aString, aSelector, keyEquiv);
        items.addObject(item);
        return item;
    }

    public String title() {
        return title;
    }

    public NSArray itemArray() {
        return new NSArray(items);
    }
}
