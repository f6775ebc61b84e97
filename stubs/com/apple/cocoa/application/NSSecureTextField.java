/* Stand-in for Apple's Cocoa-Java NSSecureTextField: a text field whose text is not shown. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSSecureTextField extends NSTextField {

    NSSecureTextField() {
    }

    public NSSecureTextField(NSRect frameRect) {
        super(frameRect);
    }
}
