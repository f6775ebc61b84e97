/* Stand-in for Apple's Cocoa-Java NSToolbar: asks its delegate for its items and validates them against their targets. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSToolbar extends NSObject {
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
        NSArray allowed = (NSArray)call(delegate, "toolbarAllowedItemIdentifiers",
                                        new Class<?>[] {NSToolbar.class}, new Object[] {this});
        StringBuilder line = new StringBuilder("Customize Toolbar: ");
        for (int i = 0; i < allowed.count(); i++)
            line.append(i == 0 ? "" : ", ").append(allowed.objectAtIndex(i));
        System.out.println(line);
    }

    public NSArray visibleItems() {
        if (items == null && delegate != null) {
            NSArray identifiers = (NSArray)call(delegate, "toolbarDefaultItemIdentifiers",
                                                new Class<?>[] {NSToolbar.class}, new Object[] {this});
            NSMutableArray built = new NSMutableArray();
            for (int i = 0; i < identifiers.count(); i++) {
                String id = (String)identifiers.objectAtIndex(i);
                Object item;
                if (id.equals(NSToolbarItem.SeparatorItemIdentifier) || id.equals(NSToolbarItem.SpaceItemIdentifier)
                    || id.equals(NSToolbarItem.FlexibleSpaceItemIdentifier))
                    item = new NSToolbarItem(id);
                else
                    item = call(delegate, "toolbarItemForItemIdentifier",
                                new Class<?>[] {NSToolbar.class, String.class, Boolean.TYPE}, new Object[] {this, id, true});
                if (item != null)
                    built.addObject(item);
            }
            items = built;
        }
        return items != null ? items : new NSArray(new Object[0]);
    }

    public void validateVisibleItems() {
        NSArray visibleItems = visibleItems();
        for (int i = 0; i < visibleItems.count(); i++) {
            NSToolbarItem item = (NSToolbarItem)visibleItems.objectAtIndex(i);
            Object target = item.target();
            if (target == null || item.action() == null)
                continue;
            boolean enabled = true;
            try {
                Method validate = target.getClass().getMethod("validateToolbarItem", NSToolbarItem.class);
                enabled = (Boolean)invoke(validate, target, item);
            } catch (NoSuchMethodException e) {
                // targets that do not validate leave their items enabled
            }
            item.setEnabled(enabled);
        }
    }

    private static Object call(Object receiver, String name, Class<?>[] types, Object[] args) {
        try {
            return invoke(receiver.getClass().getMethod(name, types), receiver, args);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Method m, Object receiver, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
