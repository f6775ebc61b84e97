/*
 * Exercises the schema browser against a PostgreSQL database holding dept, emp with a foreign key
 * to dept, an unconstrained emp2, a sequence and a procedure. The tests cover fetch filters,
 * excluding nodes, loading and exporting the whole schema, and the per-table Export and Import
 * tabs. Each test builds a fresh home, logs straight into the browser through browse, and checks
 * the transcript, a written file, or emp2 read back with TestDatabase.query. emp2 is the only
 * table imports write, and emptyTheImportTable clears it before every test so row counts start
 * from zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The schema browser's filters, whole-schema loading, schema files and table data files, on PostgreSQL. */
public class SchemaFilesTest {
    static final String DB = "sgtest_files";
    /**
     * Browser path of the public tables node; tests append /name to select one table.
     */
    static final String TABLES = "select browser /" + DB + "/public/tables";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB, "create table dept (id int primary key, name varchar(30))",
            "create table emp (id int primary key, name varchar(30), dept_id int references dept(id), salary int)",
            "create table emp2 (id int primary key, name varchar(30), dept_id int, salary int)", "create sequence emp_seq",
            "insert into dept values (1, 'Sales'), (2, 'IT')",
            "insert into emp values (1, 'Ann', 1, 100), (2, 'Bob', 2, 200), (3, 'Cy', 2, 300)",
            "create procedure add_dept(did int, dname varchar) language sql as $$ insert into dept values (did, dname) $$");
    }

    @Before
    public void emptyTheImportTable() throws Exception {
        // Clears emp2 over its own JDBC connection, apart from the application; try-with-resources
        // closes the connection afterwards.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(TestDatabase.URL + DB, "postgres", "postgres")) {
            c.createStatement().execute("delete from emp2");
        }
    }

    static String browse(File home, String... lines) throws Exception {
        // Prefixes the lines with a login that opens the browser on DB, and returns the
        // transcript.
        return ConsoleRun.run(home, TestDatabase.loginInBrowser(DB, lines));
    }

    @Test
    public void fetchFiltersLimitTheTreeAndAreKeptForTheNextLogin() throws Exception {
        File home = ConsoleRun.newHome("fetch-filters");
        // Enables the filter, limits schemas to public and removes table types 1 and 5; the show
        // before OK prints the remaining type list.
        String output = browse(home, "editFetchFilters:", "click enabledCheckBox", "type tableSchemaPatternTextField public",
                               "select tableTypesTableView 1,5", "click removeButton", "show", "click okButton", "wait 1",
                               "select browser /" + DB + "/public", "show");
        assertTrue(output, output.contains("     0: FOREIGN TABLE\n    *1: MATERIALIZED VIEW\n     2: PARTITIONED INDEX\n"
                                           + "     3: PARTITIONED TABLE\n     4: SYSTEM INDEX\n"));
        // With the filter on, the public node lists only procedures and tables.
        assertTrue(output, output.contains("    column 1: [public]\n    column 2: procedures | tables\n"));
        // Saving writes a .filter file whose name is derived from the connection URL.
        assertTrue(new File(home, "Library/Application Support/SQLGrinder/jdbc?postgresql?%%localhost?5432%" + DB + ".filter").exists());
        // A second run from the same home must read the saved filter back into the dialog.
        output = browse(home, "editFetchFilters:", "show");
        assertTrue(output, output.contains("enabledCheckBox: [x] \"Enable fetch filter\"\n  tableCatalogNameTextField: \"null\"\n"
                                           + "  tableSchemaPatternTextField: \"public\"\n"));
        assertTrue(output, output.contains("columns Types, 16 rows\n"));
    }

    @Test
    public void excludedNodesHideWhileTheFilterIsOnAndIncludedOnesComeBack() throws Exception {
        // dept is excluded, then the first toggle turns the filter on and hides it. The second
        // toggle turns it off, includeNode brings dept back, and the third toggle turns it on
        // again with all three tables.
        String output = browse(ConsoleRun.newHome("exclude"), TABLES + "/dept", "excludeNode:", "toggleFilterEnabled:", "wait 1",
                               TABLES, "show", TABLES + "/emp", "toggleFilterEnabled:", "wait 1", TABLES + "/dept", "includeNode:",
                               "toggleFilterEnabled:", "wait 1", TABLES, "show");
        String[] shows = output.split("> show\n");
        assertTrue(shows[1], shows[1].contains("    column 3: emp | emp2\n"));
        assertTrue(shows[2], shows[2].contains("    column 3: dept | emp | emp2\n"));
    }

    @Test
    public void theEntireSchemaLoadedIsBrowsedWithoutTheConnection() throws Exception {
        // The connection is closed before browsing, so the Foreign Keys row must come from the
        // loaded schema: emp.dept_id to dept.id through emp_dept_id_fkey.
        String output = browse(ConsoleRun.newHome("load-entire"), "loadEntireSchema:", "wait 2", "script handleCloseConnection",
                               TABLES + "/emp", "select tableTabView Foreign Keys", "show");
        assertTrue(output, output.contains("> script handleCloseConnection\nresult: none\n"));
        assertTrue(output, output.contains("1 row\n     0: dept_id | 1 | emp_dept_id_fkey | id | dept_pkey | dept | No Action"));
    }

    @Test
    public void anExportedSchemaIsImportedAndBrowsedOfflineAndAFileThatIsNoSchemaIsRefused() throws Exception {
        File home = ConsoleRun.newHome("schema-file");
        File schema = new File(home, "schema.ser"), junk = new File(home, "junk.ser");
        Files.write(junk.toPath(), "not a schema".getBytes());
        // The connected browser exports the schema, then a new browser, cancelled at login,
        // imports the junk file and then the real one. The failed import's message must reach both
        // infoText and the error log.
        String output = browse(home, "exportSchema:", schema.getPath(), "wait 2", "newSchemaBrowser:", "click cancel", "importSchema:",
                               junk.getPath(), "wait 1", "show", "importSchema:", schema.getPath(), "wait 1", TABLES + "/emp", "show",
                               "showErrorLog:", "show");
        assertTrue(output, output.contains("Window \"Schema Browser\" key main\n  toolbar: Connect | Reload Schema | Info\n  browser: browser /\n  infoText: \"invalid stream header: 6E6F7420\"\n"));
        // emp's columns come from the imported file with no connection: four columns, with id
        // first as int4 of size 10.
        assertTrue(output, output.contains("columns Column | Data Type | Size | Digits | Radix | Default Value | Column Index | Nullable | "
                                           + "Remarks, 4 rows\n     0: id | int4 | 10 | 0 | 10 | null | 1 | false | null\n"));
        assertTrue(output, output.contains("| invalid stream header: 6E6F7420\n"));
    }

    @Test
    public void anExportRunningWhileAnotherBrowserImportsASchemaEndsAsAnExport() throws Exception {
        File home = ConsoleRun.newHome("export-during-import");
        File junk = new File(home, "junk.ser");
        Files.write(junk.toPath(), "not a schema".getBytes());
        // The first browser exports while a second, unconnected browser fails to import the junk
        // file. The checks require window 1 to keep dept selected with an empty infoText, so the
        // import's error stays out of it.
        String output = browse(home, TABLES + "/dept", "exportSchema:", new File(home, "schema.ser").getPath(), "newSchemaBrowser:",
                               "click cancel", "importSchema:", junk.getPath(), "wait 4", "window 1", "show");
        assertTrue(output, output.contains("  browser: browser /" + DB + "/public/tables/dept\n"));
        assertTrue(output, output.contains("  infoText: \"\"\n"));
    }

    @Test
    public void theExportTabWritesTheRowsMatchingTheCriteria() throws Exception {
        File home = ConsoleRun.newHome("export-tab");
        File file = new File(home, "emp.txt");
        // After a row is added and rows 2 and 3 are removed, row 2 is edited to salary > 150. The
        // file keeps Bob (200) and Cy (300) and drops Ann (100).
        String output = browse(home, TABLES + "/emp", "select tableTabView Export", "click addExportRowButton",
                               "select exportTableView 2,3", "click removeExportRowButton", "show", "edit exportTableView 2 Column salary",
                               "edit exportTableView 2 Criteria > 150",
                               "click exportButton", "click okbutton", file.getPath(), "wait 1");
        // The list then holds three rows, the added one last and shown as id.
        assertTrue(output, output.contains("columns Column | Criteria, 3 rows\n     0: id | \n     1: name | \n     2: id | \n"));
        assertEquals("id\tname\tsalary\n2\tBob\t200\n3\tCy\t300\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void theImportTabInsertsATextFile() throws Exception {
        File home = ConsoleRun.newHome("import-text");
        File file = new File(home, "rows.txt");
        // The header line names the columns, and Eve's empty dept_id field stands for no value.
        Files.write(file.toPath(), "id,name,dept_id,salary\n7,Dee,1,700\n8,Eve,,800\n".getBytes());
        String output = browse(home, TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "select delimiterMatrix 1",
                               "click okbutton", file.getPath(), "show", "click importButton", "wait 1", "show");
        assertTrue(output, output.contains("columns Table Column | Import Column, 4 rows\n     0: id | id\n     1: name | name\n"));
        assertTrue(output, output.contains("infoText: \"Elapsed Time: ") && output.contains(" 2 rows imported.\""));
        // Expected text has one line per row with values joined by |; Eve's dept_id is stored as
        // null.
        assertEquals("7|Dee|1|700\n8|Eve|null|800\n", TestDatabase.query(DB, "select * from emp2 order by id"));
    }

    @Test
    public void aLineEndingWithTheDelimiterImportsItsLastColumnAsNull() throws Exception {
        File home = ConsoleRun.newHome("import-trailing");
        File file = new File(home, "rows.txt");
        // The checkbox click turns header use off, so the first line is data. Eve's trailing comma
        // still yields four fields, with salary null.
        Files.write(file.toPath(), "8,Eve,2,\n7,Dee,1,700\n".getBytes());
        String output = browse(home, TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "select delimiterMatrix 1",
               "click includeColumnNamesCheckBox", "click okbutton", file.getPath(), "show", "click importButton", "wait 1");
        // The mapping shows the first line's values, and the empty last field shows as <null>.
        assertTrue(output, output.contains("     2: dept_id | 2\n     3: salary | <null>\n"));
        assertEquals("7|Dee|1|700\n8|Eve|2|null\n", TestDatabase.query(DB, "select * from emp2 order by id"));
    }

    @Test
    public void aFailedBatchImportLeavesTheNextImportCommitted() throws Exception {
        File home = ConsoleRun.newHome("import-batch-failed");
        // With a batch size of 2, both duplicate id 7 rows share one batch, and the second breaks
        // emp2's primary key.
        ConsoleRun.writeDefaults(home, "SGUseBatchImport", "YES", "SGBatchImportSize", "2");
        File duplicates = new File(home, "duplicates.txt"), good = new File(home, "good.txt");
        Files.write(duplicates.toPath(), "7,Dee,1,700\n7,Eve,2,800\n".getBytes());
        Files.write(good.toPath(), "8,Fay,1,100\n".getBytes());
        String output = browse(home, TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "select delimiterMatrix 1",
            "click includeColumnNamesCheckBox", "click okbutton", duplicates.getPath(), "click importButton", "wait 1", "show",
            "click importFileButton", "click okbutton", good.getPath(), "click importButton", "wait 1", "show");
        assertTrue(output, output.contains("duplicate key value violates unique constraint"));
        assertTrue(output, output.contains(" 1 row imported.\""));
        // Only Fay remains: nothing from the failed batch persisted, and the later import was
        // committed.
        assertEquals("8|Fay|1|100\n", TestDatabase.query(DB, "select * from emp2 order by id"));
    }

    @Test
    public void anEmptyTextFileImportsNoRowsWithoutAnError() throws Exception {
        File home = ConsoleRun.newHome("import-empty");
        File file = new File(home, "empty.txt");
        // A zero-byte file must report 0 rows and leave the error log empty.
        Files.write(file.toPath(), new byte[0]);
        String output = browse(home, TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "click okbutton",
                               file.getPath(), "click importButton", "wait 1", "show", "showErrorLog:", "show");
        assertTrue(output, output.contains(" 0 rows imported.\""));
        assertTrue(output, output.contains("columns Time | Message, 0 rows\n"));
    }

    @Test
    public void importingAfterTheConnectionClosedShowsTheErrorAndFreesTheBrowser() throws Exception {
        File home = ConsoleRun.newHome("import-closed");
        File file = new File(home, "rows.txt");
        Files.write(file.toPath(), "7\tDee\t1\t700\n".getBytes());
        // The connection is closed after the file is chosen, so the import runs without one.
        String output = browse(home, TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "click okbutton",
                               file.getPath(), "script handleCloseConnection", "click importButton", "wait 1", "show");
        // The call's failure message shows while emp2 stays selected, and no busy state may
        // remain.
        assertTrue(output, output.contains("column 3: dept | emp | [emp2]\n  infoText: \"Cannot invoke \"java.sql.Connection.getMetaData()\""));
        assertFalse(output, output.contains("busy"));
    }

    @Test
    public void binaryFilesFromTheEditorAndFromTheBrowserImportInBatches() throws Exception {
        File home = ConsoleRun.newHome("import-binary");
        ConsoleRun.writeDefaults(home, "SGSimpleStatements", "YES", "SGUseBatchImport", "YES", "SGBatchImportSize", "2");
        File editor = new File(home, "editor.ser"), browser = new File(home, "browser.ser");
        // The editor exports emp as a serialized file and the browser's Export tab writes another.
        // The editor's file is then imported into emp2, with every column mapped by name.
        String output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "type textViewOutlet select * from emp order by id",
            "executeQuery:", "wait 0.5", "exportTableData:", "select fileTypeMatrix 1", "click okbutton", editor.getPath(), "wait 0.5",
            "newSchemaBrowserUsingCurrent:", "wait 1", TABLES + "/emp", "select tableTabView Export", "click exportButton",
            "click okbutton", browser.getPath(), "wait 1", TABLES + "/emp2", "select tableTabView Import", "click importFileButton",
            "click okbutton", editor.getPath(), "show", "click importButton", "wait 1", "selectAll:", "show"));
        assertTrue(output, output.contains("     0: id | id\n     1: name | name\n     2: dept_id | dept_id\n     3: salary | salary\n"));
        assertEquals("1|Ann|1|100\n2|Bob|2|200\n3|Cy|2|300\n", TestDatabase.query(DB, "select * from emp2 order by id"));
        emptyTheImportTable();
        // The second run imports the browser's file with file type row 1 and must load all three
        // rows.
        output = ConsoleRun.run(home, TestDatabase.login(DB, "postgres", "newSchemaBrowserUsingCurrent:", "wait 1", TABLES + "/emp2",
            "select tableTabView Import", "click importFileButton", "select fileTypeMatrix 1", "click okbutton", browser.getPath(),
            "click importButton", "wait 1", "show"));
        assertTrue(output, output.contains(" 3 rows imported.\""));
        assertEquals("3\n", TestDatabase.query(DB, "select count(*) from emp2"));
    }

    @Test
    public void anExpiredCopyImportsNoMoreThanFiftyRows() throws Exception {
        File home = ConsoleRun.newHome("expired");
        // First use is set 40 days back; the 60 rows, ids 100 to 159, exceed the 50-row limit
        // checked below.
        ConsoleRun.firstUsedDaysAgo(home, 40);
        File file = new File(home, "rows.txt");
        StringBuilder rows = new StringBuilder();
        for (int i = 100; i < 160; i++)
            rows.append(i).append("\tx\t1\t1\n");
        Files.write(file.toPath(), rows.toString().getBytes());
        String output = ConsoleRun.run(home, "show", "wait 5.5", "click cancelButton", "click cancel", "newSchemaBrowser:",
            "select driverPopup PostgreSQL", "type host localhost",
            "type port 5432", "type protocol " + DB, "type user postgres", "type password postgres", "click connect", "wait 1",
            TABLES + "/emp2", "select tableTabView Import", "click importFileButton", "click includeColumnNamesCheckBox", "click okbutton",
            file.getPath(), "click importButton", "wait 1", "show");
        assertTrue(output, output.contains("You have been using SQLGrinder for 40 days."));
        // Only 50 of the 60 rows go in, and the info text adds the limit notice.
        assertTrue(output, output.contains(" 50 rows imported.* Limited, please register.\""));
        assertEquals("50\n", TestDatabase.query(DB, "select count(*) from emp2"));
    }

    @Test
    public void appleScriptLoadsAndExportsTheSchema() throws Exception {
        File home = ConsoleRun.newHome("schema-applescript");
        File schema = new File(home, "schema.ser");
        String output = browse(home, "script handleLoadEntireSchemaCommand", "wait 2", "script handleExportSchemaCommand FileName=" + schema,
                               "wait 2", "script handleTaskIsRunningScriptCommand");
        // NO after the waits means neither the load nor the export is still running; a file over
        // 1000 bytes shows the export wrote content.
        assertTrue(output, output.contains("> script handleTaskIsRunningScriptCommand\nresult: NO\n"));
        assertTrue(schema.length() > 1000);
    }
}
