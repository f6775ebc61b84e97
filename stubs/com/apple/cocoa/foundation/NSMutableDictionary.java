/* Stand-in for Apple's Cocoa-Java NSMutableDictionary. */
package com.apple.cocoa.foundation;

public class NSMutableDictionary extends NSDictionary {

    public NSMutableDictionary() {
    }

    public NSMutableDictionary(NSDictionary otherDictionary) {
        map.putAll(otherDictionary.map);
    }

    /**
     * A null key or object is stored here; Cocoa throws on either.
     */
    public void setObjectForKey(Object anObject, Object aKey) {
        map.put(aKey, anObject);
    }

    public void removeObjectForKey(Object aKey) {
        map.remove(aKey);
    }
}
