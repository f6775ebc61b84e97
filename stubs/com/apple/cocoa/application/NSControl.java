/* Stand-in for Apple's Cocoa-Java NSControl: a view with a value, a target and an action. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSFormatter;
import com.apple.cocoa.foundation.NSSelector;

/**
 * Keeps a control's enabled flag, string value, target, action, font and formatter as plain
 * fields.
 */
public class NSControl extends NSView {
    boolean enabled = true;
    String stringValue = "";
    Object target;
    NSSelector action;
    NSSelector doubleAction;
    NSFont font;
    NSFormatter formatter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public String stringValue() {
        return stringValue;
    }

    public void setStringValue(String aString) {
        stringValue = aString == null ? "" : aString;
    }

    public int intValue() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?\\d+").matcher(stringValue);
        return m.find() ? Integer.parseInt(m.group().trim()) : 0;
    }

    public void setAttributedStringValue(NSAttributedString obj) {
        setStringValue(obj.string());
    }

    public void setFont(NSFont fontObj) {
        font = fontObj;
    }

    public void setFormatter(NSFormatter newFormatter) {
        formatter = newFormatter;
    }

    /**
     * This stub does nothing here. Cocoa validates the text being edited and stores it.
     */
    public void validateEditing() {
    }

    public void setTarget(Object anObject) {
        target = anObject;
    }

    public void setAction(NSSelector aSelector) {
        action = aSelector;
    }

    public void setDoubleAction(NSSelector aSelector) {
        doubleAction = aSelector;
    }

    /** Sends the action to the target, or along the responder chain when there is no target. */
    public void sendAction() {
        if (action != null)
            NSApplication.sharedApplication().sendActionToTargetFromSender(action, target, this);
    }
}
