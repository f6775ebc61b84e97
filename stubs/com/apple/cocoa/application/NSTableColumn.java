/* Stand-in for Apple's Cocoa-Java NSTableColumn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTableColumn extends NSObject {
    Object identifier;
    NSCell headerCell = new NSCell();
    /**
     * Cocoa's default data cell is an NSTextFieldCell; here it is a plain NSCell.
     */
    NSCell dataCell = new NSCell();
    float width = 100;
    boolean resizable = true;

    public NSTableColumn(Object identifier) {
        this.identifier = identifier;
    }

    public Object identifier() {
        return identifier;
    }

    public NSCell headerCell() {
        return headerCell;
    }

    public NSCell dataCell() {
        return dataCell;
    }

    public void setDataCell(NSCell aCell) {
        dataCell = aCell;
    }

    public float width() {
        return width;
    }

    public void setResizable(boolean flag) {
        resizable = flag;
    }
}
