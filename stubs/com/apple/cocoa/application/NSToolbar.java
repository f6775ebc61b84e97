/* Stand-in for Apple's Cocoa-Java NSToolbar: asks its delegate for its items and validates them against their targets. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSToolbar extends NSObject {
    static final NSSelector allowedIdentifiers = new NSSelector("toolbarAllowedItemIdentifiers", new Class[1]);
    static final NSSelector defaultIdentifiers = new NSSelector("toolbarDefaultItemIdentifiers", new Class[1]);
    static final NSSelector itemForIdentifier = new NSSelector("toolbarItemForItemIdentifier", new Class[3]);
    static final NSSelector validateItem = new NSSelector("validateToolbarItem", new Class[1]);

    final String identifier;
    Object delegate;
    boolean allowsUserCustomization;
    boolean autosavesConfiguration;
    private boolean visible = true;
    private NSArray items;

    public NSToolbar(String identifier) {
        this.identifier = identifier;
    }

    public void setDelegate(Object delegate) {
        this.delegate = delegate;
        items = null;
    }

    public void setAllowsUserCustomization(boolean allowCustomization) {
        allowsUserCustomization = allowCustomization;
    }

    public void setAutosavesConfiguration(boolean flag) {
        autosavesConfiguration = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean shown) {
        visible = shown;
    }

    public void runCustomizationPalette(Object sender) {
        NSArray allowed = (NSArray)allowedIdentifiers.invoke(delegate, this);
        StringBuilder line = new StringBuilder("Customize Toolbar: ");
        for (int i = 0; i < allowed.count(); i++)
            line.append(i == 0 ? "" : ", ").append(allowed.objectAtIndex(i));
        System.out.println(line);
    }

    public NSArray visibleItems() {
        if (items == null && delegate != null) {
            NSArray identifiers = (NSArray)defaultIdentifiers.invoke(delegate, this);
            NSMutableArray built = new NSMutableArray();
            for (int i = 0; i < identifiers.count(); i++) {
                String id = (String)identifiers.objectAtIndex(i);
                Object item;
                if (id.equals(NSToolbarItem.SeparatorItemIdentifier) || id.equals(NSToolbarItem.SpaceItemIdentifier)
                    || id.equals(NSToolbarItem.FlexibleSpaceItemIdentifier))
                    item = new NSToolbarItem(id);
                else
                    item = itemForIdentifier.invoke(delegate, this, id, true);
                // Cocoa posts NSToolbarWillAddItemNotification for each item it adds; this stub
                // posts none.
                if (item != null)
                    built.addObject(item);
            }
            items = built;
        }
        return items != null ? items : new NSArray(new Object[0]);
    }

    /** Targets that do not validate leave their items enabled. */
    public void validateVisibleItems() {
        NSArray visibleItems = visibleItems();
        for (int i = 0; i < visibleItems.count(); i++) {
            NSToolbarItem item = (NSToolbarItem)visibleItems.objectAtIndex(i);
            // Items without a target are left as they are, while Cocoa looks for a validator along
            // the responder chain.
            if (item.target() != null && item.action() != null)
                item.setEnabled(!validateItem.implementedByObject(item.target()) || (Boolean)validateItem.invoke(item.target(), item));
        }
    }
}
