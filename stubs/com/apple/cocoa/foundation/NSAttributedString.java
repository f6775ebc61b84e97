/* Stand-in for Apple's Cocoa-Java NSAttributedString: characters, each with its own attributes. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class NSAttributedString extends NSObject {
    StringBuilder text = new StringBuilder();
    ArrayList attributes = new ArrayList(); // one HashMap of attribute name -> value per character

    NSAttributedString() {
    }

    public NSStringReference stringReference() {
        return new NSStringReference(text);
    }

    public String string() {
        return text.toString();
    }

    public int length() {
        return text.length();
    }

    /**
     * Unlike Cocoa, where this effective range need not be the longest one, this stub widens it in
     * both directions across every neighbouring character whose value for the attribute equals the
     * one at index.
     */
    public Object attributeAtIndex(String attributeName, int index, NSMutableRange effectiveRange) {
        Object value = ((HashMap)attributes.get(index)).get(attributeName);
        if (effectiveRange != null) {
            int start = index, end = index + 1;
            while (start > 0 && Objects.equals(((HashMap)attributes.get(start - 1)).get(attributeName), value))
                start--;
            while (end < text.length() && Objects.equals(((HashMap)attributes.get(end)).get(attributeName), value))
                end++;
            effectiveRange.setLocation(start);
            effectiveRange.setLength(end - start);
        }
        return value;
    }

    public String toString() {
        return text.toString();
    }
}
