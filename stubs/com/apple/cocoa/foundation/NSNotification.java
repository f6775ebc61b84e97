/* Stand-in for Apple's Cocoa-Java NSNotification. */
package com.apple.cocoa.foundation;

public class NSNotification extends NSObject {
    String name;
    Object object;

    public NSNotification(String name, Object anObject) {
        this.name = name;
        object = anObject;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }
}
