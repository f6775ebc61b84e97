/* Stand-in for Apple's Cocoa-Java NSPropertyListSerialization, through dd-plist. */
package com.apple.cocoa.foundation;

import java.nio.charset.StandardCharsets;

public class NSPropertyListSerialization extends NSObject {

    public static String stringFromPropertyList(Object plist) {
        return PropertyLists.toPlist(plist).toXMLPropertyList();
    }

    /** Returns null when the string is not a property list. */
    public static Object propertyListFromString(String string) {
        try {
            return PropertyLists.toJava(com.dd.plist.PropertyListParser.parse(string.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
