/* Part of the Cocoa stand-in: converts between property-list objects (dd-plist) and Cocoa-Java objects. */
package com.apple.cocoa.foundation;

import java.util.Date;
import java.util.Enumeration;

class PropertyLists {

    /** Containers come back mutable, as Cocoa's do; whole numbers come back as Integer where they fit. */
    static Object toJava(com.dd.plist.NSObject plist) {
        if (plist instanceof com.dd.plist.NSDictionary) {
            NSMutableDictionary dictionary = new NSMutableDictionary();
            for (java.util.Map.Entry<String, com.dd.plist.NSObject> e : ((com.dd.plist.NSDictionary)plist).entrySet())
                dictionary.setObjectForKey(toJava(e.getValue()), e.getKey());
            return dictionary;
        }
        if (plist instanceof com.dd.plist.NSArray) {
            NSMutableArray array = new NSMutableArray();
            for (com.dd.plist.NSObject each : ((com.dd.plist.NSArray)plist).getArray())
                array.addObject(toJava(each));
            return array;
        }
        if (plist instanceof com.dd.plist.NSNumber) {
            com.dd.plist.NSNumber n = (com.dd.plist.NSNumber)plist;
            if (n.isBoolean())
                return n.boolValue();
            if (n.isReal())
                return n.doubleValue();
            long value = n.longValue();
            return value == (int)value ? (Object)(int)value : (Object)value;
        }
        if (plist instanceof com.dd.plist.NSData)
            return new NSData(((com.dd.plist.NSData)plist).bytes());
        if (plist instanceof com.dd.plist.NSDate)
            return ((com.dd.plist.NSDate)plist).getDate();
        return plist == null ? null : plist.toJavaObject();
    }

    static com.dd.plist.NSObject toPlist(Object value) {
        if (value instanceof NSDictionary) {
            com.dd.plist.NSDictionary dictionary = new com.dd.plist.NSDictionary();
            for (Enumeration e = ((NSDictionary)value).keyEnumerator(); e.hasMoreElements();) {
                Object key = e.nextElement();
                dictionary.put(key.toString(), toPlist(((NSDictionary)value).objectForKey(key)));
            }
            return dictionary;
        }
        if (value instanceof NSArray) {
            NSArray array = (NSArray)value;
            com.dd.plist.NSObject[] items = new com.dd.plist.NSObject[array.count()];
            for (int i = 0; i < items.length; i++)
                items[i] = toPlist(array.objectAtIndex(i));
            return new com.dd.plist.NSArray(items);
        }
        if (value instanceof NSData)
            return new com.dd.plist.NSData(((NSData)value).data);
        if (value instanceof Boolean)
            return new com.dd.plist.NSNumber((Boolean)value);
        if (value instanceof Float || value instanceof Double)
            return new com.dd.plist.NSNumber(((Number)value).doubleValue());
        if (value instanceof Number)
            return new com.dd.plist.NSNumber(((Number)value).longValue());
        if (value instanceof Date)
            return new com.dd.plist.NSDate((Date)value);
        // A value of no property-list type is stored as its toString() text here, where Cocoa's
        // user defaults reject values that are not property lists.
        return new com.dd.plist.NSString(String.valueOf(value));
    }

    /** A deep copy with mutable containers. */
    static Object copy(Object value) {
        return value == null ? null : toJava(toPlist(value));
    }
}
