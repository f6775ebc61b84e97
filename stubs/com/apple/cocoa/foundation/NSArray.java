/* Stand-in for Apple's Cocoa-Java NSArray: an ordered list of objects. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class NSArray extends NSObject {
    ArrayList list = new ArrayList();

    protected NSArray() {
    }

    public NSArray(Object[] objects) {
        if (objects != null)
            list.addAll(Arrays.asList(objects));
    }

    public NSArray(NSArray anArray) {
        list.addAll(anArray.list);
    }

    public int count() {
        return list.size();
    }

    public Object objectAtIndex(int index) {
        return list.get(index);
    }

    public boolean containsObject(Object anObject) {
        return list.contains(anObject);
    }

    public int indexOfObject(Object anObject) {
        int index = list.indexOf(anObject);
        return index < 0 ? NSArray.NotFound : index;
    }

    public static final int NotFound = 0x7fffffff;

    public Enumeration objectEnumerator() {
        return Collections.enumeration(new ArrayList(list));
    }

    public void getObjects(Object[] buffer) {
        for (int i = 0; i < list.size() && i < buffer.length; i++)
            buffer[i] = list.get(i);
    }

    public Object clone() throws CloneNotSupportedException {
        NSArray copy = (NSArray)super.clone();
        copy.list = new ArrayList(list);
        return copy;
    }

    public boolean equals(Object other) {
        return other instanceof NSArray && ((NSArray)other).list.equals(list);
    }

    public int hashCode() {
        return list.hashCode();
    }

    public String toString() {
        return list.toString();
    }
}
