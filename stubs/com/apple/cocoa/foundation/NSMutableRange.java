/* Stand-in for Apple's Cocoa-Java NSMutableRange: an NSRange that can be changed. */
package com.apple.cocoa.foundation;

public class NSMutableRange extends NSRange {

    public NSMutableRange() {
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
