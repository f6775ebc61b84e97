/* Stand-in for Apple's Cocoa-Java application kit (com.apple.cocoa.application), which does not exist off
   Mac OS X: NSResponder, the base of windows, views and window controllers. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSResponder extends NSObject {

    /**
     * Does nothing here; Cocoa passes the event to the next responder.
     */
    public void keyDown(NSEvent theEvent) {
    }
}
