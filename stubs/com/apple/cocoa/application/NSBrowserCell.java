/* Stand-in for Apple's Cocoa-Java NSBrowserCell: one row of a browser column. */
package com.apple.cocoa.application;

public class NSBrowserCell extends NSCell {
    boolean leaf;

    public void setLeaf(boolean flag) {
        leaf = flag;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
