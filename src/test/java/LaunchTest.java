/*
 * Starts the application from a fresh home and checks the first-launch sequence: a modal
 * Registration window reporting one day of use, then a beep with the window kept when the entered
 * code is rejected, then an Untitled editor with a key Login sheet after cancel. It then checks
 * that a second launch leaves the SGApp entry in the preferences plist unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void anUnregisteredCopyShowsTheRegistrationDialogThenAnEditorWithItsLoginSheet() throws Exception {
        File home = ConsoleRun.newHome("launch");
        String output = ConsoleRun.run(home,
            "show",
            "type partOneTextField 12345",
            "type partTwoTextField ABCDEF",
            "click okButton",
            "windows",
            "click cancelButton",
            "windows",
            "quit");
        assertTrue(output, output.contains("Window \"Registration\" key main modal\n"));
        assertTrue(output, output.contains("titleTextField: \"Welcome to Ralvirio SQLGrinder\""));
        assertTrue(output, output.contains("timeUsedTextField: \"You have been using SQLGrinder for 1 day.\""));
        assertTrue(output, output.contains("> click okButton\n(beep)\n> windows\n0: \"Registration\" key main modal\n"));
        assertTrue(output, output.contains("> click cancelButton\n> windows\n0: \"Untitled\" main\n1: \"Login\" key sheet\n"));

        File preferences = new File(home, "Library/Preferences/com.ralvirio.SQLGrinder.plist");
        String firstUse = registrationData(preferences);
        ConsoleRun.run(home, "click cancelButton", "quit");
        assertEquals(firstUse, registrationData(preferences));
    }

    /**
     * Returns the plist text from the SGApp key up to its closing data tag, failing with the whole
     * plist when the key is absent.
     */
    static String registrationData(File preferences) throws Exception {
        String plist = new String(Files.readAllBytes(preferences.toPath()), "UTF-8");
        int key = plist.indexOf("<key>SGApp</key>");
        assertTrue(plist, key >= 0);
        return plist.substring(key, plist.indexOf("</data>", key));
    }
}
