/* Stand-in for Apple's Cocoa-Java NSNotificationCenter: delivers notifications synchronously. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;

public class NSNotificationCenter extends NSObject {
    static NSNotificationCenter defaultCenter = new NSNotificationCenter();

    static class Observation {
        Object observer;
        NSSelector selector;
        String name;
        Object object;
    }

    ArrayList observations = new ArrayList();

    public static NSNotificationCenter defaultCenter() {
        return defaultCenter;
    }

    public synchronized void addObserver(Object observer, NSSelector selector, String notificationName, Object anObject) {
        Observation o = new Observation();
        o.observer = observer;
        o.selector = selector;
        o.name = notificationName;
        o.object = anObject;
        observations.add(o);
    }

    public void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    public synchronized void removeObserver(Object observer, String notificationName, Object anObject) {
        for (int i = observations.size() - 1; i >= 0; i--) {
            Observation o = (Observation)observations.get(i);
            if (o.observer == observer && (notificationName == null || notificationName.equals(o.name))
                && (anObject == null || anObject == o.object))
                observations.remove(i);
        }
    }

    public void postNotification(String notificationName, Object anObject) {
        postNotification(new NSNotification(notificationName, anObject));
    }

    public void postNotification(NSNotification notification) {
        Object[] current;
        synchronized (this) {
            current = observations.toArray();
        }
        for (Object each : current) {
            Observation o = (Observation)each;
            if ((o.name == null || o.name.equals(notification.name)) && (o.object == null || o.object == notification.object)
                && observations.contains(o))
                o.selector.invoke(o.observer, notification);
        }
    }
}
