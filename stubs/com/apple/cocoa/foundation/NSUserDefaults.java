/* Stand-in for Apple's Cocoa-Java NSUserDefaults: registered defaults in memory, the user's values kept as an
   XML property list in ~/Library/Preferences/<bundle identifier>.plist. */
package com.apple.cocoa.foundation;

import java.io.File;

public class NSUserDefaults extends NSObject {
    static NSUserDefaults standardUserDefaults;

    NSMutableDictionary registered = new NSMutableDictionary();
    NSMutableDictionary persistent = new NSMutableDictionary();
    File file;

    public static synchronized NSUserDefaults standardUserDefaults() {
        if (standardUserDefaults == null) {
            standardUserDefaults = new NSUserDefaults();
            File folder = new File(System.getProperty("user.home"), "Library/Preferences");
            folder.mkdirs();
            standardUserDefaults.file = new File(folder, NSBundle.mainBundle().bundleIdentifier() + ".plist");
            if (standardUserDefaults.file.exists()) {
                try {
                    standardUserDefaults.persistent = (NSMutableDictionary)PropertyLists.toJava(com.dd.plist.PropertyListParser.parse(standardUserDefaults.file));
                } catch (Exception e) {
                    System.err.println("Could not read " + standardUserDefaults.file + ": " + e);
                }
            }
        }
        return standardUserDefaults;
    }

    /**
     * Only the user's values and the registered defaults are searched, not Cocoa's argument or
     * global domains, and the result is a deep copy with mutable containers where Cocoa hands back
     * immutable objects.
     */
    public synchronized Object objectForKey(String defaultName) {
        Object value = persistent.objectForKey(defaultName);
        return PropertyLists.copy(value != null ? value : registered.objectForKey(defaultName));
    }

    public String stringForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        if (value instanceof Boolean)
            return (Boolean)value ? "YES" : "NO";
        return value instanceof String || value instanceof Number ? value.toString() : null;
    }

    public NSArray arrayForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        return value instanceof NSArray ? (NSArray)value : null;
    }

    public NSDictionary dictionaryForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        return value instanceof NSDictionary ? (NSDictionary)value : null;
    }

    public NSData dataForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        return value instanceof NSData ? (NSData)value : null;
    }

    public int integerForKey(String defaultName) {
        return (int)floatForKey(defaultName);
    }

    public float floatForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        if (value instanceof Number)
            return ((Number)value).floatValue();
        if (value instanceof Boolean)
            return (Boolean)value ? 1 : 0;
        if (value instanceof String) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?\\d*\\.?\\d+").matcher((String)value);
            return m.find() ? Float.parseFloat(m.group().trim()) : 0;
        }
        return 0;
    }

    public boolean booleanForKey(String defaultName) {
        Object value = objectForKey(defaultName);
        if (value instanceof Boolean)
            return (Boolean)value;
        if (value instanceof String) {
            String s = ((String)value).trim();
            return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || floatForKey(defaultName) != 0;
        }
        return floatForKey(defaultName) != 0;
    }

    public synchronized void setObjectForKey(Object value, String defaultName) {
        if (value == null)
            persistent.removeObjectForKey(defaultName);
        else
            persistent.setObjectForKey(PropertyLists.copy(value), defaultName);
        // Each change is written to disk at once, where Cocoa saves changes on its own schedule.
        synchronize();
    }

    public void setIntegerForKey(int value, String defaultName) {
        setObjectForKey(value, defaultName);
    }

    public void setBooleanForKey(boolean value, String defaultName) {
        setObjectForKey(value, defaultName);
    }

    public void removeObjectForKey(String defaultName) {
        setObjectForKey(null, defaultName);
    }

    public synchronized void registerDefaults(NSDictionary registrationDictionary) {
        for (java.util.Enumeration e = registrationDictionary.keyEnumerator(); e.hasMoreElements();) {
            Object key = e.nextElement();
            registered.setObjectForKey(registrationDictionary.objectForKey(key), key);
        }
    }

    public synchronized boolean synchronize() {
        try {
            com.dd.plist.PropertyListParser.saveAsXML(PropertyLists.toPlist(persistent), file);
            return true;
        } catch (java.io.IOException e) {
            System.err.println("Could not write " + file + ": " + e);
            return false;
        }
    }
}
