/*
 * Drives the application end to end through ConsoleRun, which starts it in its own JVM with a home
 * folder under target/, feeds it console lines and returns everything it printed, standard error
 * included. Each test then checks that printout, the preferences plist the app saved in that home,
 * or the database. A home from newHome is emptied first, so a run begins with no saved defaults
 * unless writeDefaults or firstUsedDaysAgo seeds them. Tests that launch twice with one home rely
 * on what the first launch saved. The last test instead builds an AppDelegate inside the test JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSNotification;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The application's own jobs: preferences, registration, floating toolbar, licence, working offline, version check,
    toolbars and quitting. */
public class ApplicationTest {
    /**
     * Database every test here logs into; the same name goes to TestDatabase.create and to
     * TestDatabase.login.
     */
    static final String DB = "sgtest_application";

    /**
     * Runs once before all tests of the class, so every test shares one account table whose row 1
     * starts at balance 10, and a change one test commits stays for the tests that run after it.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB, "create table account (id int primary key, balance int)", "insert into account values (1, 10)");
    }

    /**
     * Reads the plist the app saved in the given home as UTF-8 text, so tests can search its raw
     * XML; the expected snippets include the newline and tab between key and value, so they depend
     * on that exact layout.
     */
    static String preferences(File home) throws Exception {
        return new String(Files.readAllBytes(new File(home, "Library/Preferences/com.ralvirio.SQLGrinder.plist").toPath()), "UTF-8");
    }

    @Test
    public void preferencesAreStoredWhenTheWindowClosesAndTakeEffect() throws Exception {
        File home = ConsoleRun.newHome("preferences");
        // The two cancel clicks clear the dialogs shown at launch so the following commands reach
        // the Preferences window; "Monaco 14" is a separate console line that answers the font
        // choice opened by setFontButton, and performClose: closes the window, which is when the
        // plist checked below must have been written.
        ConsoleRun.run(home, "click cancelButton", "click cancel", "showPreferences:", "click openNewBrowserCheckBox",
                       "click commitCheckBox", "type timeoutTextField 45", "click setFontButton", "Monaco 14",
                       "type keywordsColorWell 0 0.5 0", "performClose:");
        String saved = preferences(home);
        // Check boxes are saved as the strings YES and NO, not as plist booleans, and the timeout
        // typed as 45 is saved as a string as well.
        assertTrue(saved, saved.contains("<key>SGOpenNewBrowser</key>\n\t<string>YES</string>"));
        assertTrue(saved, saved.contains("<key>SGAutocommit</key>\n\t<string>NO</string>"));
        assertTrue(saved, saved.contains("<key>SGTimeout</key>\n\t<string>45</string>"));
        assertTrue(saved, saved.contains("<key>SGEditor.Font.Name</key>\n\t<string>Monaco</string>"));
        // The windows listing proves the new-browser preference: a Schema Browser opens beside the
        // Untitled editor and its Login sheet; the coloured "select" proves the keyword colour 0
        // 0.5 0, and the font field reads back Monaco at 14.0 points.
        String output = ConsoleRun.run(home, "click cancelButton", "windows", "click cancel", "type textViewOutlet select 1", "show",
                                       "showPreferences:", "show");
        assertTrue(output, output.contains("0: \"Untitled\" main\n1: \"Login\" key sheet\n2: \"Schema Browser\"\n"));
        assertTrue(output, output.contains("colour 0.0 0.5 0.0: \"select\""));
        assertTrue(output, output.contains("fontTextField: \"Monaco 14.0 pt.\""));
    }

    @Test
    public void deletingALoginKeepsTheOthersIncludingThoseSavedAfterThePreferencesOpened() throws Exception {
        File home = ConsoleRun.newHome("delete-login");
        // The first editor logs in through TestDatabase.login; a second editor then connects with
        // the PostgreSQL driver to the database named postgres, which saves a second login after
        // Preferences was already opened once. Deleting row 0 and answering 1 to the question
        // deleteButton raises must leave only that later login in the next editor's popup.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "showPreferences:", "newSQLEditor:",
            "select driverPopup PostgreSQL", "type protocol postgres", "click connect", "wait 1", "showPreferences:",
            "select configurationTableView 0", "click deleteButton", "1", "performClose:", "newSQLEditor:", "show"));
        assertTrue(output, output.contains("connectionPopup: popup \"postgres@localhost:postgres (PostgreSQL)\" of "
                                           + "(postgres@localhost:postgres (PostgreSQL))\n"));
    }

    @Test
    public void aSavedLoginEditedAndUsedAgainIsListedOnceAndDeletes() throws Exception {
        // The same saved login is connected again after retyping its password; it must stay a
        // single row, and once that row is deleted the next editor's popup is left with no
        // entries, printed as "null" of ().
        String output = ConsoleRun.run(ConsoleRun.newHome("login-used-again"), TestDatabase.login(DB, "postgres", "newSQLEditor:",
            "type password postgres", "click connect", "wait 1", "showPreferences:", "show", "select configurationTableView 0",
            "click deleteButton", "1", "performClose:", "newSQLEditor:", "show"));
        assertTrue(output, output.contains("configurationTableView: table, columns Login, 1 row\n"));
        assertTrue(output, output.contains("connectionPopup: popup \"null\" of ()\n"));
    }

    @Test
    public void aNegativeNumberInThePreferencesIsSavedAsZero() throws Exception {
        File home = ConsoleRun.newHome("negative-preference");
        // A max rows value of -5 is typed and the window closed; the plist must hold 0, so a
        // negative number is not stored as typed.
        ConsoleRun.run(home, "click cancelButton", "click cancel", "showPreferences:", "type maxRowsTextField -5", "performClose:");
        String saved = preferences(home);
        assertTrue(saved, saved.contains("<key>SGMaxRows</key>\n\t<string>0</string>"));
    }

    @Test
    public void theJdbcDriverTableChangesTheDriversOffered() throws Exception {
        File home = ConsoleRun.newHome("jdbc-drivers");
        // Two driver rows are added: row 0 gives the PostgreSQL driver class a new name, row 1
        // names a class that cannot be loaded. Only the loadable row joins the driver popup, next
        // to MariaDB, and it is the one selected.
        String output = ConsoleRun.run(home, "click cancelButton", "click cancel", "showPreferences:", "click addJDBCDriverButton",
            "click addJDBCDriverButton", "edit jdbcTableView 0 Name Custom PG", "edit jdbcTableView 0 \"Base Class\" org.postgresql.Driver",
            "edit jdbcTableView 0 URL jdbc:postgresql", "edit jdbcTableView 0 Enabled 1", "edit jdbcTableView 1 Name Missing",
            "edit jdbcTableView 1 \"Base Class\" com.example.NoDriver", "edit jdbcTableView 1 URL jdbc:none",
            "edit jdbcTableView 1 Enabled 1", "performClose:", "newSQLEditor:", "show");
        assertTrue(output, output.contains("driverPopup: popup \"Custom PG\" of (Custom PG | MariaDB)\n"));
        // A second launch with the same home first shows the error log, then disables row 0 and
        // removes row 1 (1 confirms the removal); the table keeps one row with Enabled 0 and the
        // popup is left with MariaDB alone.
        output = ConsoleRun.run(home, "click cancelButton", "click cancel", "showErrorLog:", "show", "showPreferences:",
            "edit jdbcTableView 0 Enabled 0", "select jdbcTableView 1", "click removeJDBCDriverButton", "1", "show", "performClose:",
            "newSQLEditor:", "show");
        // The error log entry for the unloadable class carries a time in hh:mm:ss; (?s) lets .*
        // span newlines, so the entry may sit anywhere in the printout.
        assertTrue(output, output.matches("(?s).*\\*0: \\d\\d:\\d\\d:\\d\\d \\| com.example.NoDriver\n.*"));
        assertTrue(output, output.contains("columns Name | Base Class | URL | Enabled, 1 row\n     0: Custom PG | org.postgresql.Driver | "
                                           + "jdbc:postgresql | 0\n"));
        assertTrue(output, output.contains("driverPopup: popup \"MariaDB\" of (MariaDB)\n"));
    }

    @Test
    public void anExpiredCopyKeepsItsMaxRowsAndFetchSizeLocked() throws Exception {
        File home = ConsoleRun.newHome("expired-preferences");
        // Seeds a first-use time 40 days in the past with no serial, so this launch starts as an
        // expired, unregistered copy.
        ConsoleRun.firstUsedDaysAgo(home, 40);
        // The first show captures the start screen with its cancel button disabled, and the click
        // right after only beeps; the 5.5 second wait comes before the click that is expected to
        // work. Then checking the box and typing 5 must change nothing: both rows stay disabled at
        // their stored values, 100 and 10.
        String output = ConsoleRun.run(home, "show", "click cancelButton", "wait 5.5", "click cancelButton", "click cancel",
                                       "showPreferences:", "click maxRowsEnabledCheckBox", "type maxRowsTextField 5", "show");
        assertTrue(output, output.contains("cancelButton: button \"Cancel\" (disabled)"));
        assertTrue(output, output.contains("> click cancelButton\n(beep)\n"));
        assertTrue(output, output.contains("maxRowsTextField: \"100\" (disabled)\n  fetchSizeTextField: \"10\" (disabled)\n"));
        assertTrue(output, output.contains("maxRowsEnabledCheckBox: [x] \"Max rows\" (disabled)\n"
                                           + "  fetchSizeEnabledCheckBox: [x] \"Fetch size\" (disabled)\n"));
    }

    @Test
    public void theRegistrationDialogShowsTheStoredSerialAndRefusesAWrongOne() throws Exception {
        // The Registration window must open with both serial fields empty; the serial abc / 123 is
        // refused with a beep and the window stays modal, and only its Cancel button leads back to
        // the Untitled editor.
        String output = ConsoleRun.run(ConsoleRun.newHome("registration"), "click cancelButton", "click cancel", "showRegistrationDialog:",
            "show", "type partOneTextField abc", "type partTwoTextField 123", "click okButton", "windows", "click cancelButton", "windows");
        assertTrue(output, output.contains("Window \"Registration\" key main modal\n  cancelButton: button \"Cancel\"\n"
                                           + "  partOneTextField: \"\"\n  partTwoTextField: \"\"\n"
                                           + "  titleTextField: \"Register Ralvirio SQLGrinder\"\n"));
        assertTrue(output, output.contains("> click okButton\n(beep)\n> windows\n0: \"Registration\" key main modal\n"));
        assertTrue(output, output.contains("> click cancelButton\n> windows\n0: \"Untitled\" key main\n"));
    }

    @Test
    public void theUnregisteredTextCoversTheWindowsWhileTheUserIsAway() throws Exception {
        // ShortTimerLaunch is passed as the main class through the options list of ConsoleRun.run;
        // deactivate and activate stand for the user leaving and coming back, and the 1.5 second
        // wait lies between them.
        String output = ConsoleRun.run(List.of("ShortTimerLaunch"), ConsoleRun.newHome("unregistered-text"), "click cancelButton",
                                       "click cancel", "deactivate", "wait 1.5", "show", "activate", "show");
        // Splitting on the show prompt puts each listing in its own element; element 0 holds
        // everything printed before the first show, so shows[1] follows the deactivate and
        // shows[2] the activate.
        String[] shows = output.split("> show\n");
        assertTrue(shows[1], shows[1].contains("  (overlay): \"Unregistered\"\n"));
        assertFalse(shows[2], shows[2].contains("Unregistered"));
    }

    @Test
    public void theFloatingToolbarOpensItsWindowsAndTheLicenceShows() throws Exception {
        // Each toolbar button opens its window in front at index 0, which pushes the toolbar to
        // index 1, so "window 1" brings the toolbar forward again before the next click. After
        // workOffline: the Database Information button only beeps, and the licence window opens
        // last.
        String output = ConsoleRun.run(ConsoleRun.newHome("floating-toolbar"), "click cancelButton", "click cancel",
            "showFloatingToolbar:", "window 0", "show", "click sqlQueryLibraryButton", "window 1", "click messageLogButton", "window 1",
            "click schemaBrowserButton", "click cancel", "window 1", "click databaseInfoButton", "windows", "workOffline:",
            "window 1", "click databaseInfoButton", "showLicenseAgreement:", "windows");
        assertTrue(output, output.contains("Window \"Toolbar\" key\n  messageLogButton: button \"\" (Message Log)\n"));
        assertTrue(output, output.contains("0: \"Database Information\" key\n1: \"Toolbar\"\n2: \"Schema Browser\" main\n"
                                           + "3: \"Message Log\"\n4: \"SQL Query Library\"\n5: \"Untitled\"\n"));
        assertTrue(output, output.contains("> click databaseInfoButton\n(beep)\n"));
        assertTrue(output, output.contains("0: \"License Agreement\" key main\n"));
    }

    @Test
    public void workingOfflineClosesTheConnectionsAndWorkingOnlineReconnects() throws Exception {
        File home = ConsoleRun.newHome("offline");
        // Autocommit is off so that the update below leaves a transaction open, which makes the
        // first workOffline: raise the Quit alert about open transactions; 2 picks its second
        // choice.
        ConsoleRun.writeDefaults(home, "SGAutocommit", "NO");
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "newSchemaBrowserUsingCurrent:", "wait 1", "window 1",
            "type textViewOutlet update account set balance = 11 where id = 1", "executeQuery:", "wait 0.5", "workOffline:", "2",
            "show", "window 1", "show", "workOffline:", "wait 1", "show", "window 1", "show"));
        assertTrue(output, output.contains("> workOffline:\nAlert: Quit\nYou have open transactions."));
        // The first show lists the front window and "window 1" swaps the two windows before the
        // second; a second workOffline: brings the app back online, after which the browser must
        // reload its schema and the editor report a connection again.
        String[] shows = output.split("> show\n");
        assertTrue(shows[1], shows[1].contains("infoText: \"Not Connected\""));
        assertTrue(shows[2], shows[2].contains("browser: browser /") && shows[2].contains("(disabled)\n  infoText: \"Not Connected\""));
        assertTrue(shows[3], shows[3].contains("infoText: \"Schema loaded\""));
        assertTrue(shows[4], shows[4].contains("infoText: \"Connected to localhost\""));
    }

    @Test
    public void aNewerVersionOnTheReleasePageIsOffered() throws Exception {
        // Port 0 lets the system pick a free loopback port; the app is pointed at this server
        // through http.proxyHost and http.proxyPort, so its request for the release page is
        // answered by the context below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/release_version.html", exchange -> {
            // The page announces version 130; the test expects the new-version alert and expects
            // 130 to be stored as SGServerAppVersion.
            byte[] page = "<html>\ncurrent_version=130;\n</html>\n".getBytes();
            // The length sent in the headers matches the body written next, and closing the
            // exchange ends the response.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            File home = ConsoleRun.newHome("version-check");
            ConsoleRun.writeDefaults(home, "SGCheckForUpdate", "YES");
            // Options come before the main class, as run expects; SGCheckForUpdate YES turns the
            // check on, the wait gives it time, and 2 picks Get New Version, after which the app
            // prints the download page it opens.
            String output = ConsoleRun.run(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
                                                   "SGApplication"), home, "click cancelButton", "click cancel", "wait 1", "2");
            assertTrue(output, output.contains("Alert: New Version Available\nA new version of SQLGrinder is now available.\n"
                + "1) Don't remind me again  2) Get New Version  3) Remind Me Later\n> 2\nOpening URL: http://www.vendor.example/app/download.html\n"));
            // Unlike the string values writeDefaults seeds, the fetched version is saved as a
            // plist integer.
            assertTrue(preferences(home).contains("<key>SGServerAppVersion</key>\n\t<integer>130</integer>"));
        } finally {
            // Stops the server in finally, with no delay, so it is shut down even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theToolbarIsHiddenShownAndCustomized() throws Exception {
        // toggleToolbar: twice: the first show must list the toolbar as hidden, the second its
        // four items again; customizeToolbar: then prints the items offered for customizing.
        String output = ConsoleRun.run(ConsoleRun.newHome("toolbar"), "click cancelButton", "click cancel", "toggleToolbar:", "show",
                                       "toggleToolbar:", "show", "customizeToolbar:");
        String[] shows = output.split("> show\n");
        assertTrue(shows[1], shows[1].contains("  toolbar: hidden\n"));
        assertTrue(shows[2], shows[2].contains("  toolbar: Connect | Execute | Info | Snapshot\n"));
        assertTrue(output, output.contains("> customizeToolbar:\nCustomize Toolbar: Commit, Connect - Not Connected, Info"));
    }

    @Test
    public void quittingWithAnOpenTransactionOffersReviewAndCancelKeepsRunning() throws Exception {
        File home = ConsoleRun.newHome("quit");
        // Autocommit is off so the update stays open and both quit attempts ask about open
        // transactions.
        ConsoleRun.writeDefaults(home, "SGAutocommit", "NO");
        // The first quit is answered 3, Cancel, and the editor must still be there; the second is
        // answered 1, Review Open Transactions, which brings up the critical alert of that editor,
        // and the last 1 answers it.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres",
            "type textViewOutlet update account set balance = 12 where id = 1", "executeQuery:", "wait 0.5", "quit", "3", "windows",
            "quit", "1", "1"));
        assertTrue(output, output.contains("> quit\nAlert: Quit\nYou have open transactions.\n1) Review Open Transactions  2) Do Not Review  "
                                           + "3) Cancel\n> 3\n> windows\n0: \"Untitled\" key main\n"));
        assertTrue(output, output.contains("> 1\nCritical alert\nYou have an open transaction. What would you like to do?\n"));
        // run returns only after the app's output has closed, so the balance read here is what the
        // database kept: 12 shows the reviewed transaction was committed.
        assertEquals("12\n", TestDatabase.query(DB, "select balance from account"));
    }

    @Test
    public void closingAWindowRemovesItsControllerFromTheApplicationsLists() {
        // Runs inside the test JVM, with no console: the delegate is set on the shared application
        // and then initDelegate is called, in that order, before a browser controller is
        // registered.
        AppDelegate delegate = new AppDelegate();
        NSApplication.sharedApplication().setDelegate(delegate);
        delegate.initDelegate();
        BrowserWindowController browser = new BrowserWindowController();
        delegate.addWindowControllerToList(browser);
        // The notification carries the browser's window as its object; handling it must drop that
        // controller, leaving the browser list empty.
        delegate.childWindowWillClose(new NSNotification("NSWindowWillCloseNotification", browser.window()));
        assertEquals(0, delegate.getBrowserWindowControllers().count());
    }
}
