/* Stand-in for Apple's Cocoa-Java NSStringReference: a live view of an attributed string's characters. */
package com.apple.cocoa.foundation;

public class NSStringReference extends NSObject {
    CharSequence chars;

    NSStringReference(CharSequence chars) {
        this.chars = chars;
    }

    public int length() {
        return chars.length();
    }

    public char characterAtIndex(int index) {
        return chars.charAt(index);
    }

    public String substringWithRange(NSRange aRange) {
        return chars.subSequence(aRange.location(), aRange.location() + aRange.length()).toString();
    }

    public String toString() {
        return chars.toString();
    }
}
