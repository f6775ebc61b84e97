/* Stand-in for Apple's Cocoa-Java NSTabView: tabs, one of them selected (asking the delegate first), whose view it shows. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;

public class NSTabView extends NSView {
    static final NSSelector shouldSelect = new NSSelector("tabViewShouldSelectTabViewItem", new Class[2]);
    static final NSSelector didSelect = new NSSelector("tabViewDidSelectTabViewItem", new Class[2]);

    ArrayList items = new ArrayList();
    int selected = -1;
    Object delegate;

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    public NSTabViewItem selectedTabViewItem() {
        return selected < 0 ? null : (NSTabViewItem)items.get(selected);
    }

    public void selectTabViewItemAtIndex(int index) {
        if (index == selected)
            return;
        NSTabViewItem item = (NSTabViewItem)items.get(index);
        if (shouldSelect.implementedByObject(delegate) && !(Boolean)shouldSelect.invoke(delegate, this, item))
            return;
        if (selected >= 0)
            ((NSTabViewItem)items.get(selected)).view.removeFromSuperview();
        selected = index;
        addSubview(item.view);
        // Cocoa also sends the delegate tabViewWillSelectTabViewItem before the switch; this stub
        // sends only the should and did messages.
        if (didSelect.implementedByObject(delegate))
            didSelect.invoke(delegate, this, item);
    }

    public int indexOfTabViewItem(NSTabViewItem tabViewItem) {
        return items.indexOf(tabViewItem);
    }

    void addTabViewItem(NSTabViewItem item) {
        items.add(item);
        if (selected < 0) {
            selected = 0;
            addSubview(item.view);
        }
    }
}
