/* Stand-in for Apple's Cocoa-Java NSCell: the value and state of one item of a control. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSCell extends NSObject {
    public static final int OffState = 0;
    public static final int OnState = 1;

    String stringValue = "";
    NSImage image;
    boolean enabled = true;
    int state;
    int controlSize;
    NSMenu menu;
    int tag;

    public String stringValue() {
        return stringValue;
    }

    public void setStringValue(String aString) {
        stringValue = aString == null ? "" : aString;
    }

    public String title() {
        return stringValue;
    }

    public void setTitle(String aString) {
        setStringValue(aString);
    }

    /**
     * Keeps any ampersand in the title as it is, whereas Cocoa removes it and makes the following
     * character the mnemonic.
     */
    public void setTitleWithMnemonic(String aString) {
        setStringValue(aString);
    }

    public void setImage(NSImage image) {
        this.image = image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public int state() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }

    public void setControlSize(int size) {
        controlSize = size;
    }

    public NSMenu menu() {
        return menu;
    }

    public void setMenu(NSMenu aMenu) {
        menu = aMenu;
    }

    public int tag() {
        return tag;
    }

    public void setTag(int anInt) {
        tag = anInt;
    }
}
