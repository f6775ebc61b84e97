/* Stand-in for Apple's Cocoa-Java NSSize: a width and a height. */
package com.apple.cocoa.foundation;

public class NSSize {
    final float width;
    final float height;

    public NSSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
