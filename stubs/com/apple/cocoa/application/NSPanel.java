/* Stand-in for Apple's Cocoa-Java NSPanel: a window that becomes key but never main. */
package com.apple.cocoa.application;

public class NSPanel extends NSWindow {
    public static final int OKButton = 1;
    public static final int CancelButton = 0;

    NSPanel() {
    }
}
