/* Stand-in for Apple's Cocoa-Java NSRange: a location and a length in a string or array. */
package com.apple.cocoa.foundation;

public class NSRange {
    int location;
    int length;

    protected NSRange() {
    }

    public NSRange(int location, int length) {
        this.location = location;
        this.length = length;
    }

    public NSRange(NSRange aRange) {
        this(aRange.location, aRange.length);
    }

    public int location() {
        return location;
    }

    public int length() {
        return length;
    }

    public boolean equals(Object other) {
        return other instanceof NSRange && ((NSRange)other).location == location && ((NSRange)other).length == length;
    }

    public int hashCode() {
        return 31 * location + length;
    }

    public String toString() {
        return "{" + location + ", " + length + "}";
    }
}
