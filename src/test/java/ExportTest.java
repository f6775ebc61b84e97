/*
 * Drives the application through console commands against a PostgreSQL database of three person
 * rows. It checks result export to text and serialized files, running a query straight into a
 * file, failed and cancelled exports, tear-off snapshot windows and the script export commands.
 * Each test makes a fresh home and runs TestDatabase.login with QUERY and further commands through
 * ConsoleRun.run. It then compares the written file or matches the returned transcript against the
 * shared database, which createDatabase builds once and the tests only read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvirio.sqlgrinder.DataExportContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exporting results, executing to a file and tear-off windows, from the start command, on PostgreSQL. */
public class ExportTest {
    static final String DB = "sgtest_export";
    /**
     * A console command that types the select into textViewOutlet; ordering by id fixes the row
     * order every expected file depends on.
     */
    static final String QUERY = "type textViewOutlet select id, name from person order by id";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The rows 1 Ann, 2 Bob and 3 Cy are the three rows every check below counts.
        TestDatabase.create(DB, "create table person (id int primary key, name varchar(40))",
                            "insert into person values (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
    }

    static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 so checks see the exact text, including the newline after
        // the last row.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void exportTableDataWritesTheRowsWithTheChosenDelimiterAndHeaders() throws Exception {
        File home = ConsoleRun.newHome("export-text");
        File comma = new File(home, "comma.txt"), other = new File(home, "other.txt");
        // The first export takes delimiter row 1 with headers left on. The second takes row 2,
        // types a semicolon into the custom field and clicks the header checkbox, which drops the
        // header line. Each file path answers the save panel.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQuery:", "wait 0.5",
            "exportTableData:", "select delimiterMatrix 1", "click okbutton", comma.getPath(), "wait 0.5", "show",
            "exportTableData:", "select delimiterMatrix 2", "type otherTextField ;", "click includeColumnNamesCheckBox", "click okbutton",
            other.getPath(), "wait 0.5"));
        assertEquals("id,name\n1,Ann\n2,Bob\n3,Cy\n", read(comma));
        assertEquals("1;Ann\n2;Bob\n3;Cy\n", read(other));
        // Elapsed milliseconds vary, so the pattern accepts any digits; (?s) lets .* span the
        // transcript's newlines.
        assertTrue(output, output.matches("(?s).*infoText: \"Elapsed Time: \\d+ ms\\. Rows exported: 3\".*"));
    }

    @Test
    public void aBinaryExportHoldsTheSerializedRows() throws Exception {
        File home = ConsoleRun.newHome("export-binary");
        File binary = new File(home, "rows.ser");
        // File type row 1 picks the serialized format rather than text.
        ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQuery:", "wait 0.5", "exportTableData:",
                                                "select fileTypeMatrix 1", "click okbutton", binary.getPath(), "wait 0.5"));
        // Two objects are read in order: the column names, whose toString is a list, then a
        // DataExportContainer with one array per row.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(binary))) {
            assertEquals("[id, name]", in.readObject().toString());
            Object[] rows = ((DataExportContainer)in.readObject()).getRows();
            assertEquals("[[1, Ann], [2, Bob], [3, Cy]]", Arrays.deepToString(rows));
        }
    }

    @Test
    public void executeQueryToFileWritesWithoutHeadersWhenAskedAndReportsTheRows() throws Exception {
        File home = ConsoleRun.newHome("export-to-file");
        // The expected file is tab-separated and, after the checkbox click, has no header line.
        ConsoleRun.writeDefaults(home, "SGSimpleStatements", "YES");
        File file = new File(home, "query.txt");
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQueryToFile:",
            "click includeColumnNamesCheckBox", "click okbutton", file.getPath(), "wait 0.5", "show"));
        assertEquals("1\tAnn\n2\tBob\n3\tCy\n", read(file));
        assertTrue(output, output.matches("(?s).*infoText: \"Elapsed Time: \\d+ ms\\. Rows exported: 3\".*"));
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAndNoRowsAreSaidExported() throws Exception {
        File home = ConsoleRun.newHome("export-failed");
        // Writes to /dev/full fail, so both text exports fail; the binary export targets a
        // directory that does not exist. The first failure shows as an error message before the
        // first show, the second in infoText.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQuery:", "wait 0.5",
            "exportTableData:", "click okbutton", "/dev/full", "wait 0.5", "", "executeQueryToFile:", "click okbutton", "/dev/full",
            "wait 0.5", "show", "executeQueryToFile:", "select fileTypeMatrix 1", "click okbutton", home + "/missing/rows.ser",
            "wait 0.5", "show"));
        // Splitting on the echoed "> show" line gives one chunk per show, plus chunk 0 holding
        // everything before the first.
        String[] shows = output.split("> show\n");
        assertTrue(shows[0], shows[0].contains("An error occurred while exporting the data: Could not write /dev/full"));
        assertTrue(shows[1], shows[1].contains("infoText: \"Could not write /dev/full\""));
        assertTrue(shows[2], shows[2].contains("missing/rows.ser (No such file or directory)\""));
        // No failed export may report a row count anywhere.
        assertTrue(output, !output.contains("Rows exported"));
    }

    @Test
    public void cancellingTheOptionsOrTheSavePanelSaysExportCanceled() throws Exception {
        // Cancel in the options sheet, an empty answer to the save panel, and cancel in
        // executeQueryToFile's options must each set 'Export canceled.' in chunks 1 to 3.
        String output = ConsoleRun.run(ConsoleRun.newHome("export-cancel"), TestDatabase.login(DB, "postgres", QUERY,
            "executeQuery:", "wait 0.5", "exportTableData:", "click cancelButton", "show", "exportTableData:", "click okbutton", "",
            "show", "executeQueryToFile:", "click cancelButton", "show", "executeQuery:", "wait 0.5", "show"));
        String[] shows = output.split("> show\n");
        for (int i = 1; i <= 3; i++)
            assertTrue(shows[i], shows[i].contains("infoText: \"Export canceled.\""));
        // A later query still fills the table with all three rows.
        assertTrue(shows[4], shows[4].contains("tableOutlet: table, columns id | name, 3 rows"));
    }

    @Test
    public void aSnapshotShowsTheRowsAndItsQueryAndIsRefreshedAndExported() throws Exception {
        File home = ConsoleRun.newHome("snapshot");
        File file = new File(home, "snapshot.txt");
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQuery:", "wait 0.5",
            "tearOffResults:", "windows", "openDrawer:", "show", "refreshTable:", "wait 1", "show", "exportTableData:",
            "click okbutton", file.getPath(), "wait 0.5"));
        assertTrue(output, output.contains("0: \"Snapshot\" key main\n1: \"Untitled\"\n"));
        // The drawer selection {39, 0} puts the caret at offset 39, the length of the select text,
        // with nothing selected.
        assertTrue(output, output.contains("  tableView: table, columns id | name, 3 rows\n     0: 1 | Ann\n     1: 2 | Bob\n     2: 3 | Cy\n"
                                           + "  infoText: \"\"\n  sqlDrawer: drawer open\n  drawerTextView: text, selection {39, 0}\n"
                                           + "    select id, name from person order by id\n"));
        // After refreshTable the connection's window reports 'Row Count: 3'.
        assertTrue(output, output.matches("(?s).*Window \"postgres@localhost:" + DB + "\" key main\n.*"
                                          + "infoText: \"Elapsed Time: \\d+ ms\\. Row Count: 3\".*"));
        assertEquals("id\tname\n1\tAnn\n2\tBob\n3\tCy\n", read(file));
    }

    @Test
    public void appleScriptExportsTheResultsAndCreatesASnapshot() throws Exception {
        File home = ConsoleRun.newHome("export-applescript");
        File file = new File(home, "script.txt");
        // Script options come as Name=value pairs; a comma delimiter with TEXT type yields the
        // same file as the dialog export with delimiter row 1.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", QUERY, "executeQuery:", "wait 0.5",
            "script handleExportResultSetScriptCommand FileName=" + file + " Delimiter=, FileType=TEXT", "wait 0.5",
            "script handleCreateSnapshot", "windows"));
        assertEquals("id,name\n1,Ann\n2,Bob\n3,Cy\n", read(file));
        assertTrue(output, output.contains("0: \"Snapshot\" key main\n1: \"Untitled\"\n"));
    }
}
