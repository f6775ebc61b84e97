/* Stand-in for Apple's Cocoa-Java NSTextView: tells observers when its selection changes. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRange;

public class NSTextView extends NSText {
    NSTextContainer textContainer = new NSTextContainer();
    boolean allowsUndo;

    public NSTextStorage textStorage() {
        return textStorage;
    }

    public NSTextContainer textContainer() {
        return textContainer;
    }

    /**
     * Only stored; typing here registers no undo, unlike Cocoa.
     */
    public void setAllowsUndo(boolean flag) {
        allowsUndo = flag;
    }

    public void setSelectedRange(NSRange aRange) {
        super.setSelectedRange(aRange);
        NSNotificationCenter.defaultCenter().postNotification("NSTextViewDidChangeSelectionNotification", this);
    }

    /** What the user types: each character replaces the selection. */
    void typeText(String text) {
        for (int i = 0; i < text.length(); i++)
            replaceCharactersInRange(selectedRange, text.substring(i, i + 1));
    }
}
