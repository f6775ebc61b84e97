/* Stand-in for Apple's Cocoa-Java NSSavePanel: reads a path from the console (an empty line cancels). */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;

import java.io.File;

public class NSSavePanel extends NSPanel {
    String filename;

    NSSavePanel() {
    }

    public static NSSavePanel savePanel() {
        return new NSSavePanel();
    }

    public int runModalInDirectory(String path, String name) {
        return ask("Save", path, name);
    }

    /**
     * The real sheet returns at once; this stub asks first and calls the end selector before
     * returning.
     */
    public void beginSheetForDirectory(String path, String name, NSWindow docWindow, Object modalDelegate,
                                       NSSelector didEndSelector, Object contextInfo) {
        int returnCode = runModalInDirectory(path, name);
        if (didEndSelector != null)
            didEndSelector.invoke(modalDelegate, this, returnCode, contextInfo);
    }

    /** Prints the panel and reads the chosen path; a relative path is taken in the panel's directory. */
    int ask(String kind, String path, String name) {
        System.out.println(kind + " panel: directory " + path + (name == null ? "" : ", name " + name)
                           + " (enter a path, an empty line cancels)");
        String answer = Console.readAnswer();
        if (answer == null || answer.trim().isEmpty())
            return CancelButton;
        File file = new File(answer.trim());
        if (!file.isAbsolute())
            file = new File(path, answer.trim());
        filename = file.getPath();
        return OKButton;
    }

    public String filename() {
        return filename;
    }

    public String directory() {
        return filename == null ? null : new File(filename).getParent();
    }
}
