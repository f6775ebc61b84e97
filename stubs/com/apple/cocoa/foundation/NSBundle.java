/* Stand-in for Apple's Cocoa-Java NSBundle: the main bundle's resources are those of the class path. */
package com.apple.cocoa.foundation;

import java.io.File;
import java.net.URL;

public class NSBundle extends NSObject {
    static NSBundle mainBundle = new NSBundle();
    NSDictionary infoDictionary;

    public static NSBundle mainBundle() {
        return mainBundle;
    }

    /** The file path of name.extension among the resources, or null. */
    public String pathForResource(String name, String extension) {
        // A resource inside a jar gives null here, since only a file URL yields a path.
        URL url = NSBundle.class.getClassLoader().getResource(name + "." + extension);
        if (url == null || !url.getProtocol().equals("file"))
            return null;
        try {
            return new File(url.toURI()).getPath();
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    /** The contents of Info.plist. */
    public synchronized NSDictionary infoDictionary() {
        if (infoDictionary == null) {
            try {
                infoDictionary = (NSDictionary)PropertyLists.toJava(com.dd.plist.PropertyListParser.parse(new File(pathForResource("Info", "plist"))));
            } catch (Exception e) {
                throw new IllegalStateException("Info.plist is missing from the resources", e);
            }
        }
        return infoDictionary;
    }

    public String bundleIdentifier() {
        return (String)infoDictionary().objectForKey("CFBundleIdentifier");
    }
}
