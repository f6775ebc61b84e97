/* Stand-in for Apple's Cocoa-Java NSParagraphStyle: a paragraph's text alignment. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSParagraphStyle extends NSObject {
    private static final NSParagraphStyle defaultStyle = new NSParagraphStyle();

    /** Cocoa's NSText alignments: left 0, right 1, center 2, justified 3, natural 4. */
    int alignment = 4;

    NSParagraphStyle() {
    }

    public static NSParagraphStyle defaultParagraphStyle() {
        return defaultStyle;
    }

    public int alignment() {
        return alignment;
    }
}
