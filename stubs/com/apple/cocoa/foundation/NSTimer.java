/* Stand-in for Apple's Cocoa-Java NSTimer: fires its selector on the main run loop. */
package com.apple.cocoa.foundation;

public class NSTimer extends NSObject {
    double interval;
    long fireTime;
    Object target;
    NSSelector selector;
    Object userInfo;
    boolean repeats;
    boolean valid = true;

    public NSTimer(double seconds, Object target, NSSelector aSelector, Object userInfo, boolean repeats) {
        interval = seconds;
        fireTime = System.currentTimeMillis() + (long)(seconds * 1000);
        this.target = target;
        selector = aSelector;
        this.userInfo = userInfo;
        this.repeats = repeats;
    }

    public void invalidate() {
        valid = false;
    }

    public void fire() {
        if (!repeats)
            valid = false;
        else
            fireTime += (long)(interval * 1000);
        selector.invoke(target, this);
    }
}
