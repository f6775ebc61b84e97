/* Stand-in for Apple's Cocoa-Java NSActionCell: a cell with its own target and action. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

public class NSActionCell extends NSCell {
    Object target;
    NSSelector action;

    public Object target() {
        return target;
    }

    public void setTarget(Object anObject) {
        target = anObject;
    }

    public NSSelector action() {
        return action;
    }

    public void setAction(NSSelector aSelector) {
        action = aSelector;
    }
}
