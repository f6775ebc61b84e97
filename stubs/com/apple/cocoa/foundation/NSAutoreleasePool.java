/* Stand-in for Apple's Cocoa-Java NSAutoreleasePool: Java's garbage collector frees objects, so a pool is only a handle. */
package com.apple.cocoa.foundation;

import java.util.concurrent.atomic.AtomicInteger;

public class NSAutoreleasePool extends NSObject {
    private static final AtomicInteger pools = new AtomicInteger();

    private NSAutoreleasePool() {
    }

    public static int push() {
        return pools.incrementAndGet();
    }

    /**
     * Ignores the handle and releases nothing, unlike Cocoa, which releases the pool's objects.
     */
    public static void pop(int poolHandle) {
    }
}
