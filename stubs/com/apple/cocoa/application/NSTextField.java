/* Stand-in for Apple's Cocoa-Java NSTextField. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSTextField extends NSControl {
    Object delegate;
    boolean bezeled = true, bordered, drawsBackground = true, editable = true;
    NSColor textColor;

    protected NSTextField() {
    }

    public NSTextField(NSRect frameRect) {
        frame = frameRect;
    }

    public void setTitleWithMnemonic(String aString) {
        // The string is kept as given, while Cocoa drops the ampersand that marks the mnemonic.
        setStringValue(aString);
    }

    public void setBezeled(boolean flag) {
        bezeled = flag;
    }

    public void setBordered(boolean flag) {
        bordered = flag;
    }

    public void setDrawsBackground(boolean flag) {
        drawsBackground = flag;
    }

    public void setEditable(boolean flag) {
        editable = flag;
    }

    public void setTextColor(NSColor aColor) {
        textColor = aColor;
    }

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }
}
