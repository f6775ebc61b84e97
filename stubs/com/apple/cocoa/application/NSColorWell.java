/* Stand-in for Apple's Cocoa-Java NSColorWell. */
package com.apple.cocoa.application;

/**
 * Holds a colour, opaque white at first.
 */
public class NSColorWell extends NSControl {
    NSColor color = NSColor.colorWithCalibratedRGB(1, 1, 1, 1);

    public NSColor color() {
        return color;
    }

    public void setColor(NSColor color) {
        this.color = color;
    }
}
