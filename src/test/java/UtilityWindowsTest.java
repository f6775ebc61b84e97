/*
 * Tests the utility windows by driving the application through ConsoleRun with scripted console
 * lines, mostly built by TestDatabase.login, and then matching the window dumps it prints. Each
 * "show" line prints the key window and is echoed as "> show", so splitting the output on that
 * echo gives one chunk per show: chunk 0 is everything before the first show, and chunk 1 is the
 * first dump. One test calls StackTraceWindowController and AppDelegate directly instead of going
 * through the console. The query library and statement settings tests run the application twice on
 * the same home folder, to check what the first launch kept.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The message log, the query library, statement settings and database information, on PostgreSQL. */
public class UtilityWindowsTest {
    static final String DB = "sgtest_utility";
    static final String OTHER_DB = "sgtest_utility2";

    /**
     * Both databases are dropped and recreated once for the whole class, so the tests share them
     * and must not depend on each other's rows.
     */
    @BeforeClass
    public static void createDatabases() throws Exception {
        TestDatabase.create(DB);
        TestDatabase.create(OTHER_DB);
    }

    /**
     * Replaces whatever the editor holds with the SQL, runs it and lets the result arrive for half
     * a second. The result is one string of four lines, so it must go through lines before it is
     * passed as commands.
     */
    static String query(String sql) {
        return "selectAll:\ntype textViewOutlet " + sql + "\nexecuteQuery:\nwait 0.5";
    }

    /**
     * Each array element is one console command, so arguments holding several lines are split into
     * single lines. For example, lines(query("select 1"), "show") gives five elements: selectAll:,
     * the type line, executeQuery:, wait 0.5 and show.
     */
    static String[] lines(String... lines) {
        return String.join("\n", lines).split("\n");
    }

    @Test
    public void theMessageLogListsFailuresShowsTheirTraceDeletesAndClears() throws Exception {
        // Two failing queries fill the log, and row 0 is selected for the first show. The second
        // show comes after that row is deleted. Clearing empties the log; the editor, window 1,
        // then fails once more before the third show.
        String output = ConsoleRun.run(ConsoleRun.newHome("message-log"), TestDatabase.login(DB, "postgres", lines(
            query("select nosuch"), query("select 1/0"), "showErrorLog:", "select tableView 0", "show", "delete:", "show",
            "click clearButton", "window 1", query("select * from nothere"), "showErrorLog:", "show")));
        String[] shows = output.split("> show\n");
        // The trace view shows the exception of the selected row, which is the first failure, so
        // the log keeps its entries in the order they happened.
        assertTrue(shows[1], shows[1].matches("(?s).*textView: text, selection \\{\\d+, 0\\}\n    org.postgresql.util.PSQLException: "
                                              + "ERROR: column \"nosuch\" does not exist.*"));
        assertTrue(shows[1], shows[1].matches("(?s).*2 rows\n    \\*0: \\d\\d:\\d\\d:\\d\\d \\| ERROR: column \"nosuch\" does not exist\\s+"
                                              + "Position: 8\n     1: \\d\\d:\\d\\d:\\d\\d \\| ERROR: division by zero\n.*"));
        // After the delete, only the division error is left and no row is marked selected.
        assertTrue(shows[2], shows[2].matches("(?s).*1 row\n     0: \\d\\d:\\d\\d:\\d\\d \\| ERROR: division by zero\n.*"));
        // Only the failure that came after clearing is listed, and the log shows it selected.
        assertTrue(shows[3], shows[3].matches("(?s).*1 row\n    \\*0: \\d\\d:\\d\\d:\\d\\d \\| ERROR: relation \"nothere\" does not exist.*"));
    }

    @Test
    public void clearingTheUnreadMessagesClearsTheMark() throws Exception {
        StackTraceWindowController log = StackTraceWindowController.getInstance();
        log.window();
        log.logException(new Exception("failed"));
        assertTrue(log.unreadMessages());
        // The sender is null because the action ignores it here; clearing must drop the unread
        // mark that logException set.
        new AppDelegate().clearUnreadMessageLogMessages(null);
        assertFalse(log.unreadMessages());
    }

    @Test
    public void theQueryLibraryKeepsQueriesByConnectionAndSavedGroupsAcrossLaunches() throws Exception {
        File home = ConsoleRun.newHome("query-library");
        // The library names each group as host, database and driver joined by colons, as its
        // popups list them.
        String group = "localhost:" + DB + ":(PostgreSQL)", other = "localhost:" + OTHER_DB + ":(PostgreSQL)";
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", lines(query("select 1"), query("select 2"),
            "newSQLEditor:", "select driverPopup PostgreSQL", "type protocol " + OTHER_DB, "click connect", "wait 1", query("select 3"),
            "showSQLLibrary:", "show", "select currentPopup " + group, "select currentTableView 1", "saveQuery:", "show",
            "select currentPopup " + other, "click addGroupButton", "show", "select savedPopup " + group, "select savedTableView 0", "show")));
        String[] shows = output.split("> show\n");
        // Shows 1 to 4 follow the script in order. The first lists the current queries of DB's
        // group, and the library has a group for each of the two connections. The second comes
        // after row 1, select 2, is saved. The third comes after the other group is added to the
        // saved list. The fourth comes after the saved query is picked again.
        assertTrue(shows[1], shows[1].contains("currentPopup: popup \"" + group + "\" of (" + group + " | " + other + ")\n"));
        assertTrue(shows[1], shows[1].contains("currentTableView: table, columns Query, 2 rows\n     0: select 1\n     1: select 2\n"));
        assertTrue(shows[2], shows[2].contains("savedPopup: popup \"" + group + "\" of (" + group + ")\n"));
        assertTrue(shows[2], shows[2].contains("savedTableView: table, columns Query, 1 row\n     0: select 2\n"));
        assertTrue(shows[3], shows[3].contains("savedPopup: popup \"" + other + "\" of (" + group + " | " + other + ")\n"));
        assertTrue(shows[3], shows[3].contains("savedTableView: table, columns Query, 0 rows\n"));
        // Picking a saved query puts it in the query view with the caret after its 8 characters.
        assertTrue(shows[4], shows[4].contains("queryTextView: text, selection {8, 0}\n    select 2\n"));
        // The second launch in the same home only cancels its way past the dialogs, so any saved
        // group it shows must have come from disk. Deleting the only saved query leaves both
        // groups listed but empty, and the plist no longer holds it.
        output = ConsoleRun.run(home, "click cancelButton", "click cancel", "showSQLLibrary:", "select savedTableView 0", "deleteQuery:",
                                "show");
        assertTrue(output, output.contains("savedPopup: popup \"" + group + "\" of (" + group + " | " + other + ")\n"));
        assertTrue(output, output.contains("savedTableView: table, columns Query, 0 rows\n"));
        String library = new String(Files.readAllBytes(new File(home, "Library/Application Support/SQLGrinder/SQLQueryLibrary.plist")
                                                        .toPath()), "UTF-8");
        assertFalse(library, library.contains("select 2"));
    }

    @Test
    public void statementSettingsChangeTheNextQueryAndAreSavedForTheLogin() throws Exception {
        File home = ConsoleRun.newHome("statement-settings");
        // A one-second timeout is saved before pg_sleep(3) runs, so the statement is cancelled;
        // the wait of 2 seconds lets that error reach the info text.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", lines("showConnectionSettings:", "window 0",
            "type timeoutTextField 1", "click saveButton", "window 1", query("select pg_sleep(3)"), "wait 2", "show")));
        assertTrue(output, output.contains("infoText: \"ERROR: canceling statement due to user request\""));
        // On the second launch the saved timeout comes back for the same login, and reset restores
        // the default of 30.
        output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "showConnectionSettings:", "window 0", "show", "click resetButton",
                                                         "show"));
        String[] shows = output.split("> show\n");
        assertTrue(shows[1], shows[1].contains("timeoutTextField: \"1\"\n"));
        assertTrue(shows[2], shows[2].contains("timeoutTextField: \"30\"\n"));
    }

    @Test
    public void aStatementSettingTurnedOffInThePreferencesShowsItsFieldDisabled() throws Exception {
        File home = ConsoleRun.newHome("statement-setting-off");
        // The preference is written before launch, so the settings window opens with the max rows
        // field disabled but still holding 1000.
        ConsoleRun.writeDefaults(home, "SGMaxRowsEnabled", "NO");
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "showConnectionSettings:", "window 0", "show"));
        assertTrue(output, output.contains("maxRowsEnabledCheckbox: [ ] \"Max rows\"\n"));
        assertTrue(output, output.contains("maxRowsTextField: \"1000\" (disabled)\n  timeoutTextField: \"30\"\n"));
    }

    @Test
    public void theDatabaseInformationWindowListsTheConnection() throws Exception {
        // The window lists 23 settings, starting with the user, the JDBC URL and the product name.
        String output = ConsoleRun.run(ConsoleRun.newHome("database-information"),
                                       TestDatabase.login(DB, "postgres", "showDatabaseMetaDataBrowser:", "show"));
        assertTrue(output, output.contains("Window \"Database Information\" key\n  tableView: table, columns Setting | Value, 23 rows\n"
                                           + "     0: User Name | postgres\n     1: URL | jdbc:postgresql://localhost:5432/" + DB + "\n"
                                           + "     2: Product Name | PostgreSQL\n"));
    }

    @Test
    public void theDatabaseInformationWindowSaysWhenTheConnectionIsLost() throws Exception {
        // The query ends its own server process, so the metadata request meets a dead connection.
        // The empty line is taken as an answer by anything that reads the next typed line; as a
        // command it is skipped.
        String output = ConsoleRun.run(ConsoleRun.newHome("database-information-lost"), TestDatabase.login(DB, "postgres",
            lines(query("select pg_terminate_backend(pg_backend_pid())"), "showDatabaseMetaDataBrowser:", "", "show")));
        assertTrue(output, output.contains("Value, 1 row\n     0: Database Meta Data access was not successful | *** FAILED ***\n"));
    }
}
