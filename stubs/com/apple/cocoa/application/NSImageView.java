/* Stand-in for Apple's Cocoa-Java NSImageView. */
package com.apple.cocoa.application;

public class NSImageView extends NSControl {
    NSImage image;

    public NSImageView() {
    }

    public void setImage(NSImage image) {
        this.image = image;
    }
}
