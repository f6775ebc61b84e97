/* Stand-in for Apple's Cocoa-Java NSMenuItem: a titled item that sends its action to its target. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

/**
 * Keeps a title, action, target and state. The key equivalent is dropped, unlike Cocoa, which
 * keeps it.
 */
public class NSMenuItem extends NSObject {
    private String title;
    private final NSSelector action;
    private Object target;
    private int state;

    public NSMenuItem(String title, NSSelector action, String keyEquivalent) {
        this.title = title;
        this.action = action;
    }

    public String title() {
        return title;
    }

    public void setTitle(String aString) {
        title = aString;
    }

    public NSSelector action() {
        return action;
    }

    public Object target() {
        return target;
    }

    public void setTarget(Object anObject) {
        target = anObject;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
