/* Stand-in for Apple's Cocoa-Java NSButtonCell: a push button, radio button or check box cell. */
package com.apple.cocoa.application;

public class NSButtonCell extends NSActionCell {
    int buttonType;
    boolean transparent;

    public NSButtonCell() {
    }

    public void setButtonType(int aType) {
        buttonType = aType;
    }

    public void setTransparent(boolean flag) {
        transparent = flag;
    }
}
