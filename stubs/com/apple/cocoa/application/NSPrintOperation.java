/* Stand-in for Apple's Cocoa-Java NSPrintOperation: "prints" a text view by writing its text to the console. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSPrintOperation extends NSObject {
    NSView view;
    boolean showPanels = true;

    public static NSPrintOperation printOperationWithView(NSView aView, NSPrintInfo aPrintInfo) {
        NSPrintOperation operation = new NSPrintOperation();
        operation.view = aView;
        return operation;
    }

    public void setShowPanels(boolean flag) {
        showPanels = flag;
    }

    public boolean runOperation() {
        // Panels are never shown here, whatever setShowPanels says, unlike Cocoa.
        System.out.println("Printing:");
        System.out.println(view instanceof NSText ? ((NSText)view).string() : "");
        return true;
    }
}
