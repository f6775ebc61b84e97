/* Stand-in for Apple's Cocoa-Java NSFontManager: the selected font and the font chosen in the font panel. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import java.util.function.Consumer;

public class NSFontManager extends NSObject {
    private static final NSFontManager shared = new NSFontManager();

    /** Set by the console: shows the font panel for the sender (reads a font, sets chosenFont, sends changeFont:). */
    static Consumer<Object> fontPanelRunner;

    /** The font the user chose in the font panel, or null. */
    NSFont chosenFont;
    private NSFont selectedFont;

    private NSFontManager() {
    }

    public static NSFontManager sharedFontManager() {
        return shared;
    }

    public NSFont selectedFont() {
        return selectedFont;
    }

    public void setSelectedFont(NSFont fontObj, boolean flag) {
        // The flag, which in Cocoa marks a selection of several fonts, is ignored.
        selectedFont = fontObj;
    }

    public NSFont convertFont(NSFont fontObj) {
        return chosenFont != null ? chosenFont : fontObj;
    }

    public void orderFrontFontPanel(Object sender) {
        if (fontPanelRunner != null)
            fontPanelRunner.accept(sender);
    }
}
