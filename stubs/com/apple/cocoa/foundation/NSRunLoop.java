/* Stand-in for Apple's Cocoa-Java NSRunLoop: holds the timers of the main loop, by mode. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;

public class NSRunLoop extends NSObject {
    static NSRunLoop mainRunLoop = new NSRunLoop();

    ArrayList timers = new ArrayList();
    ArrayList modes = new ArrayList();

    public static NSRunLoop currentRunLoop() {
        return mainRunLoop;
    }

    public synchronized void addTimerForMode(NSTimer timer, String mode) {
        timers.add(timer);
        modes.add(mode);
    }

    /** Milliseconds until the next valid timer of that mode is due, or -1 when there is none. */
    public synchronized long millisecondsToNextTimer(String mode) {
        long next = -1;
        for (int i = 0; i < timers.size(); i++) {
            NSTimer t = (NSTimer)timers.get(i);
            if (t.valid && mode.equals(modes.get(i))) {
                long wait = Math.max(0, t.fireTime - System.currentTimeMillis());
                if (next < 0 || wait < next)
                    next = wait;
            }
        }
        return next;
    }

    /** Fires the first due timer of that mode; returns false when none is due. */
    public boolean fireDueTimer(String mode) {
        NSTimer due = null;
        synchronized (this) {
            for (int i = timers.size() - 1; i >= 0; i--) {
                NSTimer t = (NSTimer)timers.get(i);
                if (!t.valid) {
                    timers.remove(i);
                    modes.remove(i);
                } else if (mode.equals(modes.get(i)) && t.fireTime <= System.currentTimeMillis())
                    due = t;
            }
        }
        if (due == null)
            return false;
        due.fire();
        return true;
    }
}
