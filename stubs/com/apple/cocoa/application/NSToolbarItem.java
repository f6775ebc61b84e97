/* Stand-in for Apple's Cocoa-Java NSToolbarItem: a toolbar button's labels, image, target and action. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSToolbarItem extends NSObject {
    public static final String SeparatorItemIdentifier = "NSToolbarSeparatorItem";
    public static final String SpaceItemIdentifier = "NSToolbarSpaceItem";
    public static final String FlexibleSpaceItemIdentifier = "NSToolbarFlexibleSpaceItem";

    private final String itemIdentifier;
    private String label;
    private String paletteLabel;
    private String toolTip;
    private Object target;
    private NSSelector action;
    private NSImage image;
    private boolean enabled = true;

    /**
     * Items for the separator and space identifiers get no label, palette label or image here,
     * while Cocoa fills these in for its standard items.
     */
    public NSToolbarItem(String itemIdentifier) {
        this.itemIdentifier = itemIdentifier;
    }

    public String itemIdentifier() {
        return itemIdentifier;
    }

    public String label() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String paletteLabel() {
        return paletteLabel;
    }

    public void setPaletteLabel(String paletteLabel) {
        this.paletteLabel = paletteLabel;
    }

    public String toolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public Object target() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public NSSelector action() {
        return action;
    }

    public void setAction(NSSelector action) {
        this.action = action;
    }

    public NSImage image() {
        return image;
    }

    public void setImage(NSImage image) {
        this.image = image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
