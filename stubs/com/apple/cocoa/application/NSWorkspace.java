/* Stand-in for Apple's Cocoa-Java NSWorkspace: there is no browser here, so opening a URL prints it. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import java.net.URL;

public class NSWorkspace extends NSObject {
    private static final NSWorkspace shared = new NSWorkspace();

    private NSWorkspace() {
    }

    public static NSWorkspace sharedWorkspace() {
        return shared;
    }

    /**
     * Always returns true and only prints; Cocoa passes the URL to its default application.
     */
    public boolean openURL(URL url) {
        System.out.println("Opening URL: " + url);
        return true;
    }
}
