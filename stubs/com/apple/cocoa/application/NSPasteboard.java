/* Stand-in for Apple's Cocoa-Java NSPasteboard: declared types and the data kept for each. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSObject;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A single in-memory general pasteboard, seen only within this process, unlike Cocoa's, which
 * other applications share. Declaring types clears all stored data.
 */
public class NSPasteboard extends NSObject {
    public static final String StringPboardType = "NSStringPboardType";

    private static final NSPasteboard general = new NSPasteboard();

    private NSArray types = new NSArray(new Object[0]);
    private final HashMap<String, NSData> contents = new HashMap<>();
    private int changeCount;

    private NSPasteboard() {
    }

    public static NSPasteboard generalPasteboard() {
        return general;
    }

    public synchronized int declareTypes(NSArray newTypes, Object newOwner) {
        types = new NSArray(newTypes);
        contents.clear();
        return ++changeCount;
    }

    public synchronized NSArray types() {
        return new NSArray(types);
    }

    public synchronized boolean setDataForType(NSData data, String dataType) {
        if (!types.containsObject(dataType))
            return false;
        contents.put(dataType, data);
        return true;
    }

    public synchronized NSData dataForType(String dataType) {
        return contents.get(dataType);
    }

    public boolean setStringForType(String string, String dataType) {
        return setDataForType(new NSData(string.getBytes(StandardCharsets.UTF_8)), dataType);
    }

    public String stringForType(String dataType) {
        NSData data = dataForType(dataType);
        return data == null ? null : new String(data.bytes(0, data.length()), StandardCharsets.UTF_8);
    }
}
