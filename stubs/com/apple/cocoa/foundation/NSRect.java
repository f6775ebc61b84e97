/* Stand-in for Apple's Cocoa-Java NSRect: an origin and a size, compared by value. */
package com.apple.cocoa.foundation;

public class NSRect {
    final float x;
    final float y;
    final float width;
    final float height;

    public NSRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public NSSize size() {
        return new NSSize(width, height);
    }

    public boolean equals(Object other) {
        if (!(other instanceof NSRect))
            return false;
        NSRect r = (NSRect)other;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public int hashCode() {
        return java.util.Objects.hash(x, y, width, height);
    }
}
