/* Stand-in for Apple's Cocoa-Java NSTextStorage: the text of a text view; tells observers of each edit. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRange;

public class NSTextStorage extends NSMutableAttributedString {
    public static final String TextStorageDidProcessEditingNotification = "NSTextStorageDidProcessEditingNotification";

    Object delegate;
    NSRange editedRange = new NSRange(0, 0);
    int changeInLength;

    NSTextStorage() {
    }

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    public NSRange editedRange() {
        return editedRange;
    }

    public int changeInLength() {
        return changeInLength;
    }

    protected void edited(NSRange newRange, int changeInLength) {
        if (newRange.length() == 0 && changeInLength == 0)
            return;
        editedRange = newRange;
        this.changeInLength = changeInLength;
        // Cocoa also posts the will-process notification and messages the delegate; this stub
        // posts only this one.
        NSNotificationCenter.defaultCenter().postNotification(TextStorageDidProcessEditingNotification, this);
    }
}
