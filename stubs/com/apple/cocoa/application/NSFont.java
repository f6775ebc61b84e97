/* Stand-in for Apple's Cocoa-Java NSFont: a font name and point size; nothing is drawn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

/**
 * Any non-null name makes a font, unlike Cocoa, which gives null for an unknown name. The bounding
 * rect is sized from the point size alone.
 */
public class NSFont extends NSObject {
    private final String name;
    private final float size;

    private NSFont(String name, float size) {
        this.name = name;
        this.size = size;
    }

    public static NSFont fontWithNameAndSize(String fontName, float fontSize) {
        return fontName == null ? null : new NSFont(fontName, fontSize);
    }

    public String fontName() {
        return name;
    }

    public float pointSize() {
        return size;
    }

    public NSRect boundingRectForFont() {
        return new NSRect(0, 0, size, size * 1.2f);
    }

    public boolean equals(Object other) {
        return other instanceof NSFont && ((NSFont)other).name.equals(name) && ((NSFont)other).size == size;
    }

    public int hashCode() {
        return name.hashCode() * 31 + Float.hashCode(size);
    }
}
