/*
 * Checks the SQL editor end to end on PostgreSQL and, for calls, on MariaDB: connecting, running
 * queries and blocks, transactions, desc, procedure calls, cancelling, text helpers and their
 * undo, colouring, documents and the script commands. Most tests call run, which empties a home
 * named after the test, passes the lines through TestDatabase.login with user postgres and starts
 * the app through ConsoleRun.run; assertions then match the printout, usually tableOutlet,
 * infoText or a script result. Some tests read the database afterwards through TestDatabase.query
 * to see what was really stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SQL editor's jobs, from the start command, on PostgreSQL. */
public class EditorTest {
    /**
     * Database every test here connects to; the expected login names embed it.
     */
    static final String DB = "sgtest_editor";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Two tables: person with two rows for queries and desc, and account with balances 10 and
        // 20 for the transaction test, which expects 1|10 and 2|5 at its end.
        TestDatabase.create(DB, "create table person (id int primary key, name varchar(40), city text)",
                            "insert into person values (1, 'Ann', 'Oslo'), (2, 'Bob', 'Rome')",
                            "create table account (id int primary key, balance int)", "insert into account values (1, 10), (2, 20)");
    }

    /**
     * Launches in a fresh home named test, with the lines passed through TestDatabase.login for
     * user postgres.
     */
    static String run(String test, String... lines) throws Exception {
        return ConsoleRun.run(ConsoleRun.newHome(test), TestDatabase.login(DB, "postgres", lines));
    }

    @Test
    public void connectingSavesTheLoginAndAWrongPasswordShowsTheDriversMessage() throws Exception {
        File home = ConsoleRun.newHome("connect");
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "show"));
        assertTrue(output, output.contains("infoText: \"Connected to localhost\""));
        // The second launch reuses the home, so the popup must already offer the saved login; a
        // wrong password must then show the driver's own authentication message in infoText.
        output = ConsoleRun.run(home, "click cancelButton", "show", "type password wrong", "click connect", "wait 2", "show");
        assertTrue(output, output.contains("connectionPopup: popup \"postgres@localhost:" + DB + " (PostgreSQL)\""));
        assertTrue(output, output.contains("infoText: \"FATAL: password authentication failed for user \"postgres\"\""));
    }

    @Test
    public void aQueryFillsTheResultsAndJoinsTheQueryLibrary() throws Exception {
        String output = run("query", "type textViewOutlet select name, city from person order by id", "executeQuery:", "wait 0.5",
                            "show", "showSQLLibrary:", "show");
        assertTrue(output, output.contains("tableOutlet: table, columns name | city, 2 rows\n     0: Ann | Oslo\n     1: Bob | Rome"));
        // (?s) lets .* span lines; the elapsed time may be any number of digits, while the row
        // count must be exactly 2.
        assertTrue(output, output.matches("(?s).*infoText: \"Elapsed Time: \\d+ ms\\. Row Count: 2\".*"));
        assertTrue(output, output.contains("currentTableView: table, columns Query, 1 row\n     0: select name, city from person order by id"));
    }

    @Test
    public void withoutAutocommitAnUpdateOpensATransactionThatRollbackAndCommitEnd() throws Exception {
        File home = ConsoleRun.newHome("transaction");
        ConsoleRun.writeDefaults(home, "SGAutocommit", "NO");
        // The update of row 1 to 0 is rolled back; the update of row 2 to 5 is still open at
        // performClose:, so the critical alert appears, 2 keeps the window open, and commit: saves
        // it, hence 1|10 and 2|5.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres",
            "type textViewOutlet update account set balance = 0 where id = 1", "executeQuery:", "wait 0.5", "show", "rollback:",
            "selectAll:", "type textViewOutlet update account set balance = 5 where id = 2", "executeQuery:", "wait 0.5",
            "performClose:", "2", "windows", "commit:"));
        assertTrue(output, output.contains("infoText: \"Elapsed Time: ") && output.contains("1 row updated\""));
        assertTrue(output, output.contains("> performClose:\nCritical alert\nYou have an open transaction. What would you like to do?"));
        assertTrue(output, output.contains("> 2\n> windows\n0: \"Untitled\" key main\n"));
        assertEquals("1|10\n2|5\n", TestDatabase.query(DB, "select id, balance from account order by id"));
    }

    @Test
    public void aStatementIsRunAsWrittenWithItsCommentsAndNewLines() throws Exception {
        // The \\n escapes reach the console as \n, and the result 10 is the character code of a
        // newline, so the one in 'a\nb' arrived as a real newline; the line comment also ends at a
        // newline, leaving from person in the statement. A text that is only a block comment must
        // then give a message instead of an exception.
        String output = run("comments", "type textViewOutlet select ascii(substr('a\\nb', 2)) as code -- a new line\\nfrom person where id = 1",
                            "executeQuery:", "wait 0.5", "show", "selectAll:", "type textViewOutlet /* only a comment */", "executeQuery:",
                            "wait 0.5", "show");
        assertTrue(output, output.contains("tableOutlet: table, columns code, 1 row\n     0: 10\n"));
        assertFalse(output, output.contains("Exception"));
        assertTrue(output, output.contains("infoText: \"No results were returned by the query.\""));
    }

    @Test
    public void descDescribesATableOrSaysItIsNotFound() throws Exception {
        // desc lists one row per column, name, nullable, type, size and precision, and an unknown
        // table gives a not-found message naming it.
        String output = run("desc", "type textViewOutlet desc person", "executeQuery:", "show", "selectAll:",
                            "type textViewOutlet desc nosuch", "executeQuery:", "show");
        assertTrue(output, output.contains("columns Name | Nullable | Type | Size | Precision, 3 rows\n     0: id | NO | int4 | 10 | 0\n"
                                           + "     1: name | YES | varchar | 40 | 0"));
        assertTrue(output, output.contains("infoText: \"Table 'nosuch' not found\""));
    }

    @Test
    public void callingAnUnknownProcedureShowsAMessage() throws Exception {
        // Calling a procedure that does not exist must end in the editor's own message, not a
        // driver error.
        String output = run("call", "type textViewOutlet call nosuch(1)", "executeQuery:", "wait 0.5", "show");
        assertTrue(output, output.contains("infoText: \"Procedures are not supported or requested procedure is not found\""));
    }

    @Test
    public void callRunsAProcedureAndShowsAFunctionsValueOnMariaDB() throws Exception {
        TestDatabase.createOnMariaDB("sgtest_call", "create table log (id int, msg varchar(40))",
            "create procedure add_log(in lid int, in lmsg varchar(40)) insert into log values (lid, lmsg)",
            "create function times_two(n int) returns int deterministic return n * 2");
        // The MariaDB login is typed field by field; add_log must insert its row, checked
        // afterwards over a separate connection, and times_two(21) must show its value 42 in a
        // single Result column.
        String output = ConsoleRun.run(ConsoleRun.newHome("call-mariadb"), "click cancelButton", "select driverPopup MariaDB",
            "type host localhost", "type port 3306", "type protocol sgtest_call", "type user sgtest", "type password sgtest", "click connect",
            "wait 1", "type textViewOutlet call add_log(7, 'hello')", "executeQuery:", "wait 0.5", "selectAll:",
            "type textViewOutlet call times_two(21)", "executeQuery:", "wait 0.5", "show");
        assertEquals("7|hello\n", TestDatabase.query(TestDatabase.MARIADB, "sgtest", "sgtest_call", "select id, msg from log"));
        assertTrue(output, output.contains("tableOutlet: table, columns Result, 1 row\n     0: 42\n"));
    }

    @Test
    public void executeBlockRunsTheBlockAtTheCaretAndParseSqlChecksTheSyntax() throws Exception {
        // The text holds three statements separated by blank lines: "select 1 as one" takes
        // offsets 0 to 14, the two newlines 15 and 16, and the second statement starts at 17 and
        // is 36 characters long. A caret at 20 therefore runs only that block, giving Bob, and
        // 17,36 selects exactly it for parseSQL:.
        String output = run("block", "type textViewOutlet select 1 as one\\n\\nselect name from person where id = 2\\n\\nselect 3",
                            "select textViewOutlet 20,0", "executeBlock:", "wait 0.5", "show", "select textViewOutlet 17,36",
                            "parseSQL:", "show", "selectAll:",
                            "type textViewOutlet selec x fro t", "parseSQL:", "show");
        assertTrue(output, output.contains("tableOutlet: table, columns name, 1 row\n     0: Bob"));
        assertTrue(output, output.contains("infoText: \"SQL successfully parsed\""));
        assertTrue(output, output.contains("infoText: \"SQL Parse failed: Encountered unexpected token: \"selec\""));
    }

    @Test
    public void caseAndShiftHelpersAreEachUndone() throws Exception {
        // "select A\nFrom b" is 8 + 1 + 6 = 15 characters, so 0,15 selects the whole text before
        // each helper.
        String output = run("helpers", "type textViewOutlet select A\\nFrom b", "select textViewOutlet 0,15", "uppercase:", "show",
                            "undo:", "show", "select textViewOutlet 0,15", "shiftRight:", "show", "undo:", "show",
                            "select textViewOutlet 0,15", "shiftRight:", "shiftLeft:", "undo:", "show",
                            "select textViewOutlet 0,15", "lowercase:", "undo:", "show");
        String original = "    select A\n    From b\n";
        // Four leading spaces are the show indentation; shiftRight: adds one tab at each line
        // start.
        String shifted = "    \tselect A\n    \tFrom b\n";
        assertTrue(output, output.contains("> uppercase:\n> show\nWindow \"Untitled\" key main\n  toolbar: Connect | Execute | Info | Snapshot\n  tableOutlet: table, 0 rows\n"
                                           + "  textViewOutlet: text, selection {15, 0}\n    SELECT A\n    FROM B\n"));
        // shows[2] and [4] are after an undo; shows[5] keeps the tab because undo reverses only
        // the shiftLeft:, and shows[6] still has it because lowercase: is undone while the earlier
        // shift stays.
        String[] shows = output.split("> show\n");
        assertTrue(shows[2], shows[2].contains(original));
        assertTrue(shows[3], shows[3].contains(shifted));
        assertTrue(shows[4], shows[4].contains(original));
        assertTrue(shows[5], shows[5].contains(shifted));
        assertTrue(shows[6], shows[6].contains(shifted));
    }

    @Test
    public void typingColoursKeywordsStringsAndAnUnterminatedComment() throws Exception {
        String output = run("colouring", "type textViewOutlet select name, 'x' from person /* open", "show", "selectAll:",
                            "type textViewOutlet /* c */ select a", "select textViewOutlet 7,9", "uppercase:", "show");
        assertFalse(output, output.contains("Exception"));
        // Keywords are coloured 0 0 1, strings 1 0 1 and comments 1 0 0.
        assertTrue(output, output.contains("colour 0.0 0.0 1.0: \"select\"\n    colour 1.0 0.0 1.0: \"'x'\"\n"
                                           + "    colour 0.0 0.0 1.0: \"from\"\n    colour 1.0 0.0 0.0: \"/* open\""));
        assertTrue(output, output.contains("colour 1.0 0.0 0.0: \"/* c */\"\n    colour 0.0 0.0 1.0: \"SELECT\"\n"));
    }

    @Test
    public void cancelProcessStopsALongQueryAndTheWindowIsUsableAgain() throws Exception {
        // pg_sleep(30) keeps the statement running long enough for cancelProcess: to stop it; the
        // driver's cancel message must show and the next query must run normally.
        String output = run("cancel", "type textViewOutlet select pg_sleep(30)", "executeQuery:", "wait 0.5", "cancelProcess:",
                            "wait 0.5", "show", "selectAll:", "type textViewOutlet select 7 as seven", "executeQuery:", "wait 0.5", "show");
        assertTrue(output, output.contains("infoText: \"ERROR: canceling statement due to user request\""));
        assertTrue(output, output.contains("tableOutlet: table, columns seven, 1 row\n     0: 7"));
    }

    @Test
    public void aDocumentIsSavedOpenedAndPrintedWithItsNonAsciiText() throws Exception {
        File home = ConsoleRun.newHome("document");
        File file = new File(home, "query.sql");
        // The file path is typed as the answer to the save and open panels; the file must hold the
        // text in UTF-8 without a trailing newline, reopen in a window titled with its name, and
        // print.
        String output = ConsoleRun.run(home, "click cancelButton", "click cancel", "type textViewOutlet select 'Grüße'", "saveDocument:",
                                       file.getPath(), "openDocument:", file.getPath(), "click cancel", "show", "printDocument:");
        assertEquals("select 'Grüße'", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(output, output.contains("Window \"query.sql\" key main\n  toolbar: Connect | Execute | Info | Snapshot\n  tableOutlet: table, 0 rows\n"
                                           + "  textViewOutlet: text, selection {0, 0}\n    select 'Grüße'\n"));
        assertTrue(output, output.contains("> printDocument:\nPrinting:\nselect 'Grüße'\n"));
    }

    @Test
    public void newEditorsAndBrowsersUsingTheCurrentLoginAreConnected() throws Exception {
        // Each new window must be connected through the current login at once: the second editor
        // is titled "Untitled 2", and the browser, in front, is titled with the login and lists
        // the catalog.
        String output = run("using-current", "newSQLEditorUsingCurrent:", "wait 0.5", "show", "newSchemaBrowserUsingCurrent:", "wait 0.5",
                            "windows", "show");
        assertTrue(output, output.contains("Window \"Untitled 2\" key main\n  toolbar: Connect | Execute | Info | Snapshot\n  tableOutlet: table, 0 rows\n"));
        assertTrue(output, output.contains("infoText: \"Connected to localhost\"\n  lineCounterTextField: \"postgres@localhost:" + DB));
        assertTrue(output, output.contains("0: \"postgres@localhost:" + DB + " - Schema Browser\" key main\n1: \"Untitled 2\"\n"
                                           + "2: \"Untitled\"\n"));
        assertTrue(output, output.contains("  browser: browser /\n    column 0: " + DB + "\n  infoText: \"Schema loaded\"\n"));
    }

    @Test
    public void appleScriptCommandsConnectExecuteAndReadTheResults() throws Exception {
        // The first handleGetTableColumnNames runs before any query and returns an empty list.
        // After handleCloseConnection the connection reports NO, and connecting by the saved
        // login's display name makes it YES.
        String output = run("applescript", "script handleGetTableColumnNames", "script handleCloseConnection", "script handleIsConnectedScriptCommand",
            "script handleConnectScriptCommand ConnectionName=\"postgres@localhost:" + DB + " (PostgreSQL)\"", "wait 2",
            "script handleIsConnectedScriptCommand", "type textViewOutlet select id, name from person order by id",
            "script handleExecuteScriptCommand", "wait 0.5", "script handleTaskIsRunningScriptCommand", "script handleGetTableRowCount",
            "script handleGetTableValues", "script handleGetTableValuesSubset StartIndex=1 ArrayLength=1",
            "script handleGetTableColumnNames", "selectAll:", "type textViewOutlet select nosuch from person",
            "script handleExecuteScriptCommand", "wait 0.5", "script handleGetLastErrorMessage", "script handleCommitTransaction", "1");
        assertTrue(output, output.contains("> script handleGetTableColumnNames\nresult: []\n"));
        assertTrue(output, output.contains("> script handleIsConnectedScriptCommand\nresult: NO\n"));
        assertTrue(output, output.contains("> script handleIsConnectedScriptCommand\nresult: YES\n"));
        // Values come back column by column, [[1, 2], [Ann, Bob]]; StartIndex=1 with ArrayLength=1
        // picks one row from zero-based index 1, giving [[2], [Bob]].
        assertTrue(output, output.contains("> script handleTaskIsRunningScriptCommand\nresult: NO\n> script handleGetTableRowCount\nresult: 2\n"
                                           + "> script handleGetTableValues\nresult: [[1, 2], [Ann, Bob]]\n"
                                           + "> script handleGetTableValuesSubset StartIndex=1 ArrayLength=1\nresult: [[2], [Bob]]\n"
                                           + "> script handleGetTableColumnNames\nresult: [id, name]\n"));
        assertTrue(output, output.contains("result: ERROR: column \"nosuch\" does not exist"));
        // Autocommit is on by default here, so the commit command fails with the driver's message,
        // which the final 1 answers.
        assertTrue(output, output.contains("The transaction could not be committed: Cannot commit when autoCommit is enabled."));
    }

    @Test
    public void appleScriptReadsTheValuesOfAnEmptyResult() throws Exception {
        // A query with no rows still gives one empty list per column, both for all values and for
        // a subset of length 0.
        String output = run("applescript-empty", "type textViewOutlet select id, name from person where id < 0", "executeQuery:",
            "wait 0.5", "script handleGetTableValues", "script handleGetTableValuesSubset StartIndex=0 ArrayLength=0");
        assertTrue(output, output.contains("> script handleGetTableValues\nresult: [[], []]\n"
                                           + "> script handleGetTableValuesSubset StartIndex=0 ArrayLength=0\nresult: [[], []]\n"));
    }
}
