/* Stand-in for Apple's Cocoa-Java NSImage: keeps its file's path (icons are not shipped); never drawn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import java.io.File;

public class NSImage extends NSObject {
    private final String path;

    public NSImage(String fileName, boolean byReference) {
        path = fileName;
    }

    public String toString() {
        if (path == null)
            return "(no image)";
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
