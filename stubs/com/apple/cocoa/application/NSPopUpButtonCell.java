/* Stand-in for Apple's Cocoa-Java NSPopUpButtonCell: a table cell offering the items of its menu. */
package com.apple.cocoa.application;

public class NSPopUpButtonCell extends NSMenuItemCell {
    boolean usesItemFromMenu = true;
    int selected = -1;

    public NSPopUpButtonCell() {
    }

    public void setUsesItemFromMenu(boolean flag) {
        usesItemFromMenu = flag;
    }

    public String itemTitleAtIndex(int index) {
        // An out-of-range index gives "" here; Cocoa raises a range exception.
        if (menu == null || index < 0 || index >= menu.itemArray().count())
            return "";
        return ((NSMenuItem)menu.itemArray().objectAtIndex(index)).title();
    }

    public void selectItemAtIndex(int index) {
        selected = index;
    }

    /** The index of the item with that title, or -1. */
    int indexOfItemWithTitle(String title) {
        for (int i = 0; menu != null && i < menu.itemArray().count(); i++)
            if (itemTitleAtIndex(i).equals(title))
                return i;
        return -1;
    }
}
