/* Stand-in for Apple's Cocoa-Java NSMutableParagraphStyle: a paragraph style that can be changed. */
package com.apple.cocoa.application;

public class NSMutableParagraphStyle extends NSParagraphStyle {

    public NSMutableParagraphStyle() {
    }

    public void setParagraphStyle(NSParagraphStyle obj) {
        // Copies only the alignment; Cocoa copies every attribute.
        alignment = obj.alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}
