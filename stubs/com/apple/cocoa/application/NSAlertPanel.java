/* Stand-in for Apple's Cocoa-Java NSAlertPanel: prints the alert and reads the button from the console. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSAlertPanel extends NSObject {
    public static final int DefaultReturn = 1;
    public static final int AlternateReturn = 0;
    public static final int OtherReturn = -1;

    public static int runAlert(String title, String message, String defaultButton, String alternateButton,
                               String otherButton) {
        return ask("Alert", title, message, defaultButton, alternateButton, otherButton);
    }

    public static int runCriticalAlert(String title, String message, String defaultButton, String alternateButton,
                                       String otherButton) {
        return ask("Critical alert", title, message, defaultButton, alternateButton, otherButton);
    }

    /**
     * Blocks until the console gives an answer, then calls both selectors with null where Cocoa
     * passes the sheet window; Cocoa instead returns at once and calls them when the sheet ends.
     */
    public static void beginAlertSheet(String title, String defaultButton, String alternateButton, String otherButton,
                                       NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector,
                                       NSSelector didDismissSelector, Object contextInfo, String message) {
        int returnCode = ask("Alert sheet", title, message, defaultButton, alternateButton, otherButton);
        if (didEndSelector != null)
            didEndSelector.invoke(modalDelegate, null, returnCode, contextInfo);
        if (didDismissSelector != null)
            didDismissSelector.invoke(modalDelegate, null, returnCode, contextInfo);
    }

    /** Buttons are numbered 1 (default, "OK" when none is given), 2 (alternate) and 3 (other); the answer is
        a number or a button's title, and an empty line is the default button. */
    static int ask(String kind, String title, String message, String defaultButton, String alternateButton,
                   String otherButton) {
        String[] buttons = {defaultButton == null ? "OK" : defaultButton, alternateButton, otherButton};
        int[] codes = {DefaultReturn, AlternateReturn, OtherReturn};
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null)
                choices.append("  ").append(i + 1).append(") ").append(buttons[i]);
        System.out.println(kind + (title == null ? "" : ": " + title));
        if (message != null)
            System.out.println(message);
        while (true) {
            System.out.println(choices.toString().trim());
            String answer = Console.readAnswer();
            if (answer == null || answer.trim().isEmpty())
                return DefaultReturn;
            for (int i = 0; i < buttons.length; i++)
                if (buttons[i] != null && (answer.trim().equals("" + (i + 1)) || answer.trim().equalsIgnoreCase(buttons[i])))
                    return codes[i];
        }
    }
}
