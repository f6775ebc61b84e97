/* Stand-in for Apple's Cocoa-Java NSMatrix: a group of cells (radio buttons), one of them selected. */
package com.apple.cocoa.application;

import java.util.ArrayList;

public class NSMatrix extends NSControl {
    ArrayList cells = new ArrayList(); // in tag order
    int selected = 0;

    public NSCell cellWithTag(int anInt) {
        for (Object cell : cells)
            if (((NSCell)cell).tag() == anInt)
                return (NSCell)cell;
        return null;
    }

    public NSCell selectedCell() {
        return selected < cells.size() ? (NSCell)cells.get(selected) : null;
    }

    /** Selects the cell with that tag, turning it on and the others off. */
    void selectCellWithTag(int tag) {
        for (int i = 0; i < cells.size(); i++) {
            NSCell cell = (NSCell)cells.get(i);
            cell.setState(cell.tag() == tag ? NSCell.OnState : NSCell.OffState);
            if (cell.tag() == tag)
                selected = i;
        }
    }
}
