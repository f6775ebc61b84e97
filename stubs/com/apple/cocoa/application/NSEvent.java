/* Stand-in for Apple's Cocoa-Java NSEvent: the application-defined events that worker threads post. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;

/**
 * Builds events that carry only a type, a time, a window number and two data values. The location,
 * flags, context and subtype are dropped, and the key code stays 0.
 */
public class NSEvent extends NSObject {
    public static final int ApplicationDefined = 15;

    int type;
    double timestamp;
    int windowNumber;
    int data1;
    int data2;
    short keyCode;

    public static NSEvent otherEvent(int type, NSPoint location, int modifierFlags, double time, int windowNum,
                                     NSGraphicsContext context, short subtype, int data1, int data2) {
        NSEvent event = new NSEvent();
        event.type = type;
        event.timestamp = time;
        event.windowNumber = windowNum;
        event.data1 = data1;
        event.data2 = data2;
        return event;
    }

    public int type() {
        return type;
    }

    public double timestamp() {
        return timestamp;
    }

    public int windowNumber() {
        return windowNumber;
    }

    public int data1() {
        return data1;
    }

    public int data2() {
        return data2;
    }

    public short keyCode() {
        return keyCode;
    }
}
