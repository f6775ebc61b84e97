/* Stand-in for Apple's Cocoa-Java NSPopUpButton: a list of items, one of them selected. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

import java.util.ArrayList;

/**
 * Keeps titled items in order and the index of the selected one, or -1 when there is none.
 */
public class NSPopUpButton extends NSButton {
    ArrayList items = new ArrayList();
    int selected = -1;

    public void addItem(String title) {
        int existing = indexOfItemWithTitle(title);
        if (existing >= 0) {
            items.remove(existing);
            if (selected >= existing)
                selected--;
        }
        items.add(new NSMenuItem(title, null, ""));
        if (selected < 0)
            selected = 0;
    }

    public void addItemsWithTitles(NSArray itemTitles) {
        for (int i = 0; i < itemTitles.count(); i++)
            addItem((String)itemTitles.objectAtIndex(i));
    }

    public void removeAllItems() {
        items.clear();
        selected = -1;
    }

    public NSMenuItem selectedItem() {
        return selected < 0 ? null : (NSMenuItem)items.get(selected);
    }

    public String titleOfSelectedItem() {
        return selected < 0 ? null : selectedItem().title();
    }

    public void selectItemAtIndex(int index) {
        selected = index < items.size() ? index : -1;
    }

    public void selectItemWithTitle(String title) {
        selected = indexOfItemWithTitle(title);
    }

    public int indexOfItemWithTitle(String title) {
        for (int i = 0; i < items.size(); i++)
            if (((NSMenuItem)items.get(i)).title().equals(title))
                return i;
        return -1;
    }

    public int numberOfItems() {
        return items.size();
    }

    public String itemTitleAtIndex(int index) {
        return ((NSMenuItem)items.get(index)).title();
    }
}
