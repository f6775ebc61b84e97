/* Stand-in for Apple's Cocoa-Java NSMutableAttributedString. */
package com.apple.cocoa.foundation;

import java.util.HashMap;

public class NSMutableAttributedString extends NSAttributedString {

    protected NSMutableAttributedString() {
    }

    public NSMutableAttributedString(String aString) {
        this(aString, null);
    }

    public NSMutableAttributedString(String aString, NSDictionary attributes) {
        text.append(aString);
        for (int i = 0; i < aString.length(); i++)
            this.attributes.add(attributes == null ? new HashMap() : new HashMap(attributes.map));
    }

    public void setAttributesInRange(NSDictionary attributes, NSRange aRange) {
        for (int i = aRange.location(); i < aRange.location() + aRange.length(); i++)
            this.attributes.set(i, new HashMap(attributes.map));
    }

    public void addAttributesInRange(NSDictionary attributes, NSRange aRange) {
        for (int i = aRange.location(); i < aRange.location() + aRange.length(); i++)
            ((HashMap)this.attributes.get(i)).putAll(attributes.map);
    }

    /** New characters take the attributes of the first replaced character, else of a neighbour. */
    public void replaceCharactersInRange(NSRange aRange, String aString) {
        int at = aRange.location();
        HashMap inherited = new HashMap();
        if (aRange.length() > 0)
            inherited = (HashMap)attributes.get(at);
        else if (at > 0)
            inherited = (HashMap)attributes.get(at - 1);
        else if (at < text.length())
            inherited = (HashMap)attributes.get(at);
        NSMutableAttributedString replacement = new NSMutableAttributedString(aString);
        for (int i = 0; i < aString.length(); i++)
            replacement.attributes.set(i, new HashMap(inherited));
        replaceCharactersInRange(aRange, replacement);
    }

    public void replaceCharactersInRange(NSRange aRange, NSAttributedString attributedString) {
        int at = aRange.location();
        text.replace(at, at + aRange.length(), attributedString.text.toString());
        attributes.subList(at, at + aRange.length()).clear();
        for (int i = 0; i < attributedString.length(); i++)
            attributes.add(at + i, new HashMap((HashMap)attributedString.attributes.get(i)));
        // Cocoa's NSTextStorage learns of a change through edited together with a mask of what
        // changed; this hook gets only the new range and the change in length, and it is called
        // after every replacement.
        edited(new NSRange(at, attributedString.length()), attributedString.length() - aRange.length());
    }

    /** Called after the characters changed; NSTextStorage tells its observers. */
    protected void edited(NSRange newRange, int changeInLength) {
    }
}
