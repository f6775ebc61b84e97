/* Stand-in for Apple's Cocoa-Java NSOpenPanel: reads the path of the file to open from the console. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;

/**
 * Asks for the file on the console. The sheet form blocks and then calls its delegate, unlike a
 * Cocoa sheet, which returns at once.
 */
public class NSOpenPanel extends NSSavePanel {

    NSOpenPanel() {
    }

    public static NSOpenPanel openPanel() {
        return new NSOpenPanel();
    }

    public int runModalInDirectory(String path, String name, NSArray fileTypes) {
        return ask("Open", path, name);
    }

    public void beginSheetForDirectory(String path, String name, NSArray fileTypes, NSWindow docWindow,
                                       Object modalDelegate, NSSelector didEndSelector, Object contextInfo) {
        int returnCode = runModalInDirectory(path, name, fileTypes);
        if (didEndSelector != null)
            didEndSelector.invoke(modalDelegate, this, returnCode, contextInfo);
    }
}
