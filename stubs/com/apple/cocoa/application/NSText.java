/* Stand-in for Apple's Cocoa-Java NSText: editable text with a selection, kept in a text storage. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSSize;

public class NSText extends NSView {
    public static final int CenterTextAlignment = 2;

    NSTextStorage textStorage = new NSTextStorage();
    NSRange selectedRange = new NSRange(0, 0);
    NSFont font;
    boolean horizontallyResizable, verticallyResizable;
    NSSize maxSize;

    public String string() {
        return textStorage.string();
    }

    public void setString(String aString) {
        replaceCharactersInRange(new NSRange(0, textStorage.length()), aString);
    }

    public NSRange selectedRange() {
        return selectedRange;
    }

    public void setSelectedRange(NSRange aRange) {
        selectedRange = new NSRange(aRange);
    }

    /** Replaces the characters, the new ones styled like their neighbours (or with the font in an empty text),
        and puts the insertion point after them. */
    public void replaceCharactersInRange(NSRange aRange, String aString) {
        if (textStorage.length() == 0 || aRange.length() == textStorage.length()) {
            NSDictionary typing = font == null ? new NSDictionary(new Object[] {NSColor.blackColor()}, new Object[] {"NSColor"})
                : new NSDictionary(new Object[] {NSColor.blackColor(), font}, new Object[] {"NSColor", "NSFont"});
            textStorage.replaceCharactersInRange(aRange, new NSMutableAttributedString(aString, typing));
        } else {
            textStorage.replaceCharactersInRange(aRange, aString);
        }
        setSelectedRange(new NSRange(aRange.location() + aString.length(), 0));
    }

    /** The Select All menu item. */
    public void selectAll(Object sender) {
        setSelectedRange(new NSRange(0, textStorage.length()));
    }

    /** The Paste menu item: the pasteboard's text replaces the selection. */
    public void paste(Object sender) {
        String text = NSPasteboard.generalPasteboard().stringForType(NSPasteboard.StringPboardType);
        if (text == null)
            NSApplication.beep();
        else
            replaceCharactersInRange(selectedRange, text);
    }

    /**
     * Only stored and used when text next goes into an empty view; Cocoa also restyles all
     * existing text.
     */
    public void setFont(NSFont aFont) {
        font = aFont;
    }

    public void setHorizontallyResizable(boolean flag) {
        horizontallyResizable = flag;
    }

    public void setVerticallyResizable(boolean flag) {
        verticallyResizable = flag;
    }

    public void setMaxSize(NSSize newMaxSize) {
        maxSize = newMaxSize;
    }
}
