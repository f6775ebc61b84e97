/* Stand-in for Apple's Cocoa-Java NSDictionary: keys mapped to objects, in insertion order. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class NSDictionary extends NSObject {
    /**
     * Keys come back in insertion order here, from keyEnumerator and allKeys alike; Cocoa leaves
     * the order of a dictionary's keys unspecified.
     */
    LinkedHashMap map = new LinkedHashMap();

    protected NSDictionary() {
    }

    public NSDictionary(Object[] objects, Object[] keys) {
        for (int i = 0; i < keys.length; i++)
            map.put(keys[i], objects[i]);
    }

    public int count() {
        return map.size();
    }

    public Object objectForKey(Object aKey) {
        return map.get(aKey);
    }

    public Enumeration keyEnumerator() {
        return Collections.enumeration(new ArrayList(map.keySet()));
    }

    public NSArray allKeys() {
        return new NSArray(map.keySet().toArray());
    }

    public boolean equals(Object other) {
        return other instanceof NSDictionary && ((NSDictionary)other).map.equals(map);
    }

    public int hashCode() {
        return map.hashCode();
    }

    public String toString() {
        return map.toString();
    }
}
