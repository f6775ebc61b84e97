/* Stand-in for Apple's Cocoa-Java NSPoint: a point in a coordinate plane. */
package com.apple.cocoa.foundation;

public class NSPoint {
    final float x;
    final float y;

    public NSPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
