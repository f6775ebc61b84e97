/* Stand-in for Apple's Cocoa-Java NSPrintInfo: the shared print settings; printing prints text to the console. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSPrintInfo extends NSObject {
    private static final NSPrintInfo shared = new NSPrintInfo();

    private NSPrintInfo() {
    }

    public static NSPrintInfo sharedPrintInfo() {
        return shared;
    }
}
