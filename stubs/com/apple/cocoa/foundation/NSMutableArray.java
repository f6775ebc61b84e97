/* Stand-in for Apple's Cocoa-Java NSMutableArray. */
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray {

    public NSMutableArray() {
    }

    public NSMutableArray(Object anObject) {
        list.add(anObject);
    }

    public NSMutableArray(Object[] objects) {
        super(objects);
    }

    public NSMutableArray(NSArray anArray) {
        super(anArray);
    }

    public void addObject(Object anObject) {
        list.add(anObject);
    }

    public void insertObjectAtIndex(Object anObject, int index) {
        list.add(index, anObject);
    }

    public void removeObjectAtIndex(int index) {
        list.remove(index);
    }

    public void removeObject(Object anObject) {
        while (list.remove(anObject))
            ;
    }

    public void removeAllObjects() {
        list.clear();
    }

    public void addObjectsFromArray(NSArray otherArray) {
        list.addAll(otherArray.list);
    }
}
