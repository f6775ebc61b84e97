/* Stand-in for Apple's Cocoa-Java NSButton: push buttons and check boxes. */
package com.apple.cocoa.application;

public class NSButton extends NSControl {
    public static final int SwitchButton = 3;

    String title = "";
    int state;
    int buttonType;

    public void setTitle(String aString) {
        title = aString;
    }

    public String title() {
        return title;
    }

    public int state() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }

    /**
     * Only stores the type; Cocoa also changes how the button highlights and shows its state.
     */
    public void setButtonType(int aType) {
        buttonType = aType;
    }
}
