/*
 * Checks the schema browser end to end: the tree, the tabs of a table and of a procedure, the data
 * tab's sorting, editing and errors, refresh and copy, and the script commands. Nearly every test
 * goes through browse, which hands its lines to TestDatabase.loginInBrowser and starts the app
 * through ConsoleRun.run in a fresh or given home, then matches pieces of the printout, usually
 * the browser columns, a table view's header and rows, or infoText. One test uses a MariaDB
 * database, whose tree has no schema level, and the last skips the app and calls DatabaseSchema
 * and TableMetaData over JDBC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvirio.sqlgrinder.schema.DatabaseSchema;
import com.ralvirio.sqlgrinder.schema.TableMetaData;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The schema browser's browsing jobs, from the start command, on PostgreSQL. */
public class BrowserTest {
    /**
     * Database every test here browses; the expected paths and column listings embed this name.
     */
    static final String DB = "sgtest_browser";
    /**
     * Console line that selects emp by its browser path, catalog then schema, the tables group and
     * the table; several tests start from it.
     */
    static final String EMP = "select browser /" + DB + "/public/tables/emp";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Two tables linked by a cascading foreign key, an index on emp.name, three emp rows with
        // distinct salaries for the sort test, and one SQL procedure, so that each tab and tree
        // level has something to list.
        TestDatabase.create(DB, "create table dept (id int primary key, name varchar(30) not null)",
            "create table emp (id int primary key, name varchar(30), dept_id int references dept(id) on delete cascade, salary int)",
            "create index emp_name_idx on emp (name)", "insert into dept values (1, 'Sales'), (2, 'IT')",
            "insert into emp values (1, 'Ann', 1, 100), (2, 'Bob', 2, 300), (3, 'Cy', 2, 200)",
            "create procedure add_dept(did int, dname varchar) language sql as $$ insert into dept values (did, dname) $$");
    }

    /**
     * Overload taking a home, for tests that seed defaults before launching; the lines pass
     * through loginInBrowser, whose result is the whole console script.
     */
    static String browse(File home, String... lines) throws Exception {
        return ConsoleRun.run(home, TestDatabase.loginInBrowser(DB, lines));
    }

    /**
     * Uses a home named after the test and emptied by newHome, so no earlier run's saved
     * preferences apply.
     */
    static String browse(String test, String... lines) throws Exception {
        return browse(ConsoleRun.newHome(test), lines);
    }

    @Test
    public void theTreeShowsCatalogsSchemasTableTypesTablesAndProcedures() throws Exception {
        // Before anything is selected the first column lists only the catalog; after EMP every
        // column marks its chosen entry in brackets, and column 2 holds the fixed entries indexs,
        // procedures and tables as printed.
        String output = browse("tree", "show", EMP, "show");
        assertTrue(output, output.contains("  browser: browser /\n    column 0: " + DB + "\n  infoText: \"Schema loaded\""));
        assertTrue(output, output.contains("  browser: browser /" + DB + "/public/tables/emp\n    column 0: [" + DB + "]\n"
                                           + "    column 1: information_schema | pg_catalog | pg_toast | [public]\n"
                                           + "    column 2: indexs | procedures | [tables]\n    column 3: dept | [emp]\n"));
    }

    @Test
    public void aTablesTabsShowItsColumnsIndexesKeysAndScript() throws Exception {
        // Walks emp's tabs, then selects dept, which has no foreign keys of its own, and ends on
        // dept's Script tab.
        String output = browse("table-tabs", EMP, "show", "select tableTabView Indexes", "show", "select tableTabView Primary Key",
            "show", "select tableTabView Foreign Keys", "show", "select browser /" + DB + "/public/tables/dept", "show",
            "select tableTabView Script", "show");
        assertTrue(output, output.contains("columnsTableView: table, columns Column | Data Type | Size | Digits | Radix | Default Value | "
            + "Column Index | Nullable | Remarks, 4 rows\n     0: id | int4 | 10 | 0 | 10 | null | 1 | false | null\n"));
        assertTrue(output, output.contains("2 rows\n     0: emp_name_idx | 1 | name | Other | A | 0 | null\n"
                                           + "     1: emp_pkey | 1 | id | Other | A | 0 | null\n"));
        assertTrue(output, output.contains("primaryKeyTableView: table, columns Column | Index | Name, 1 row\n     0: id | 1 | emp_pkey\n"));
        assertTrue(output, output.contains("1 row\n     0: dept_id | 1 | emp_dept_id_fkey | id | dept_pkey | dept | No Action | Cascade"));
        // This empty Foreign Keys listing is dept's, since dept references no other table.
        assertTrue(output, output.contains("Key Table | Update Rule | Delete Rule | Deferrability, 0 rows\n"));
        assertTrue(output, output.contains("tableScriptTextView: text, selection {48, 0}\n    CREATE TABLE dept (\n    id\tint4,\n"
                                           + "    name\tvarchar(30)\n    );\n"));
    }

    @Test
    public void aMariaDBDatabaseWithoutSchemasListsItsProcedures() throws Exception {
        // MariaDB has no schemas, so the path runs catalog, the procedures group and then the
        // database name again; column 1 offers procedures and tables and column 3 lists p1. The
        // login is typed here field by field instead of through loginInBrowser.
        TestDatabase.createOnMariaDB("sgtest_browser_maria", "create table t1 (id int)", "create procedure p1(in a int) select a");
        String output = ConsoleRun.run(ConsoleRun.newHome("mariadb-procedures"), "click cancelButton", "click cancel", "newSchemaBrowser:",
            "select driverPopup MariaDB", "type host localhost", "type port 3306", "type protocol sgtest_browser_maria", "type user sgtest",
            "type password sgtest", "click connect", "wait 1", "select browser /sgtest_browser_maria/procedures/sgtest_browser_maria", "show");
        assertTrue(output, output.contains("    column 1: [procedures] | tables\n    column 2: [sgtest_browser_maria]\n    column 3: p1\n"));
    }

    @Test
    public void theDataTabShowsRowsSortedByAClickedColumnAndHidesColumns() throws Exception {
        // The first click on salary sorts ascending (100, 200, 300) and the second descending;
        // "menu dataTableView salary" uses the header menu, and the listings show salary hidden
        // after its first use and back after its second, with a click on id between them.
        String output = browse("data", EMP, "select tableTabView Data", "wait 0.5", "show", "click dataTableView salary", "wait 0.5",
            "show", "click dataTableView salary", "wait 0.5", "show", "menu dataTableView salary", "click dataTableView id", "wait 0.5",
            "show", "menu dataTableView salary", "click dataTableView id", "wait 0.5", "show");
        String[] shows = output.split("> show\n");
        // shows[1] is the unsorted data in insertion order, before any header is clicked.
        assertTrue(shows[1], shows[1].contains("columns id | name | dept_id | salary, 3 rows\n     0: 1 | Ann | 1 | 100\n"));
        assertTrue(shows[2], shows[2].contains("3 rows\n     0: 1 | Ann | 1 | 100\n     1: 3 | Cy | 2 | 200\n     2: 2 | Bob | 2 | 300\n"));
        assertTrue(shows[3], shows[3].contains("3 rows\n     0: 2 | Bob | 2 | 300\n     1: 3 | Cy | 2 | 200\n"));
        assertTrue(shows[4], shows[4].contains("columns id | name | dept_id, 3 rows\n"));
        assertTrue(shows[5], shows[5].contains("columns id | name | dept_id | salary, 3 rows\n"));
    }

    @Test
    public void editedRowsAreCommittedOrRolledBackAndRefusingTheQuestionKeepsEditing() throws Exception {
        File home = ConsoleRun.newHome("editing");
        // With autocommit off, edits wait for commit: or rollback:. Retail is rolled back; Tech is
        // pending when editing is switched off, and answering 2 keeps editing on, so Shop can
        // still be typed and commit: saves Tech and Shop together.
        ConsoleRun.writeDefaults(home, "SGAutocommit", "NO");
        browse(home, "select browser /" + DB + "/public/tables/dept", "toggleCanEditTableData:", "select tableTabView Data", "wait 0.5",
               "edit dataTableView 0 name Retail", "rollback:", "edit dataTableView 1 name Tech", "toggleCanEditTableData:", "2",
               "edit dataTableView 0 name Shop", "commit:");
        assertEquals("1|Shop\n2|Tech\n", TestDatabase.query(DB, "select id, name from dept order by id"));
    }

    @Test
    public void aStatementTheSettingsRefuseShowsItsErrorInTheDataAndExportTabsAndFreesTheBrowser() throws Exception {
        // A fetch size of -1 saved in the connection settings makes the data statement fail; the
        // same message must reach infoText in the Data tab, again after editing is switched on,
        // and after an export, while the browser still answers each next command.
        String output = browse("statement-refused", "showConnectionSettings:", "window 0", "type fetchSizeTextField -1",
            "click saveButton", "window 1", EMP, "select tableTabView Data", "wait 0.5", "show", "select tableTabView Export",
            "toggleCanEditTableData:", "select tableTabView Data", "wait 0.5", "show", "select tableTabView Export",
            "toggleCanEditTableData:", "click exportButton", "show");
        String[] shows = output.split("> show\n");
        // shows[1] to shows[3] are the three listings; each must carry the fetch size message
        // right after the selected emp column, followed by the tab view.
        for (int i = 1; i <= 3; i++)
            assertTrue(shows[i], shows[i].contains("[emp]\n  infoText: \"Fetch size must be a value greater than or equal to 0.\"\n  schemaTabView"));
    }

    @Test
    public void aProceduresTabsListItsParametersAndSayItsScriptIsNotSupported() throws Exception {
        // Procedures are reached through the schema, the procedures group and then the catalog
        // name; the parameter list starts with a returnValue row of type void before the did
        // parameter.
        String output = browse("procedure", "select browser /" + DB + "/public/procedures/" + DB + "/add_dept", "show",
                               "select procedureTabView Script", "show");
        assertTrue(output, output.contains("parametersTableView: table, columns Column | Column Type | Data Type | Precision | Length | "
            + "Radix | Scale | Nullable | Remarks, 3 rows\n     0: returnValue | RETURN | void | 0 | 0 | 0 | 0 | UNKNOWN | null\n"
            + "     1: did | IN | int4 | 0 | 0 | 0 | 0 | UNKNOWN | null\n"));
        assertTrue(output, output.contains("infoText: \"Stored procedure script display not supported\""));
    }

    @Test
    public void refreshReloadsTheTreeAndConnectionInfoAndCopyWork() throws Exception {
        // A table is created from an editor sharing the login; refresh: in the browser (window 1)
        // must list it. copy: on the emp path and paste: into the editor (window 2, once the info
        // window opens in front) replace the editor's text with emp.
        String output = browse("refresh", "select browser /" + DB + "/public/tables/emp", "newSQLEditorUsingCurrent:", "wait 1",
            "type textViewOutlet create table bonus (id int)", "executeQuery:", "wait 0.5", "window 1", "refresh:", "wait 1",
            "select browser /" + DB + "/public/tables", "show", "select browser /" + DB + "/public/tables/emp", "copy:",
            "connectionInfo:", "show", "window 2", "selectAll:", "paste:", "show");
        assertTrue(output, output.contains("    column 3: bonus | dept | emp\n"));
        // The info window lists 23 settings for this connection, starting with the user name and
        // the JDBC URL.
        assertTrue(output, output.contains("Window \"Database Information\" key\n  tableView: table, columns Setting | Value, 23 rows\n"
                                           + "     0: User Name | postgres\n     1: URL | jdbc:postgresql://localhost:5432/" + DB + "\n"));
        assertTrue(output, output.contains("textViewOutlet: text, selection {3, 0}\n    emp\n"));
    }

    @Test
    public void appleScriptCommandsReadTheSchemaAndSelectAPath() throws Exception {
        // Script commands take named arguments as key=value pairs. After handleCloseConnection,
        // the catalog list is empty and the last error is the null-pointer message about
        // Connection.getMetaData(); handleConnectScriptCommand with the saved login's display name
        // reconnects.
        String output = browse("browser-applescript", "script handleTaskIsRunningScriptCommand", "script handleGetSchemasScriptCommand",
            "script handleGetTableColumnNamesScriptCommand SchemaPattern=public TableNamePattern=dept ColumnNamePattern=%",
            "script handleSelectBrowserPathCommand BrowserPath=/" + DB + "/public/tables/dept", "show", "script handleCloseConnection",
            "script handleIsConnectedScriptCommand", "script handleGetCatalogsScriptCommand", "script handleGetLastErrorMessage",
            "script handleConnectScriptCommand ConnectionName=\"postgres@localhost:" + DB + " (PostgreSQL)\"", "wait 1",
            "script handleIsConnectedScriptCommand", "script handleGetTablesScriptCommand SchemaPattern=public TableNamePattern=d%");
        assertTrue(output, output.contains("result: NO\n> script handleGetSchemasScriptCommand\nresult: [information_schema, pg_catalog, public]\n"));
        assertTrue(output, output.contains("ColumnNamePattern=%\nresult: [id, name]\n"));
        assertTrue(output, output.contains("  browser: browser /" + DB + "/public/tables/dept\n"));
        assertTrue(output, output.contains("> script handleIsConnectedScriptCommand\nresult: NO\n> script handleGetCatalogsScriptCommand\nresult: []\n"
            + "> script handleGetLastErrorMessage\nresult: Cannot invoke \"java.sql.Connection.getMetaData()\""));
        assertTrue(output, output.contains("> script handleIsConnectedScriptCommand\nresult: YES\n"));
        // The d% pattern matches both dept and its dept_pkey index, and the tables command returns
        // both.
        assertTrue(output, output.contains("TableNamePattern=d%\nresult: [dept_pkey, dept]\n"));
    }

    @Test
    public void aScriptConnectWithAnUnknownOrNoNameKeepsTheLogin() throws Exception {
        // An unknown connection name and a command with no name must both leave the open
        // connection in place: the second answers none, and refresh: still loads dept and emp.
        String output = browse("connect-unknown", "script handleConnectScriptCommand ConnectionName=nosuch",
            "script handleConnectScriptCommand", "refresh:", "wait 1", "select browser /" + DB + "/public/tables", "show");
        assertTrue(output, output.contains("> script handleConnectScriptCommand\nresult: none\n"));
        assertTrue(output, output.contains("dept | emp\n  infoText"));
    }

    @Test
    public void aTableWithACatalogButNoSchemaIsQueriedQualified() throws Exception {
        // Runs in the test JVM over a direct JDBC connection; URL is joined to the database name.
        try (Connection c = DriverManager.getConnection(TestDatabase.URL + DB, "postgres", "postgres")) {
            DatabaseMetaData metaData = c.getMetaData();
            DatabaseSchema schema = new DatabaseSchema(metaData, DB, metaData.getURL(), false, ConsoleRun.newHome("catalog").getPath());
            // A table with catalog DB and a null schema must be queried as catalog.table, giving
            // SELECT id, name FROM sgtest_editor-style catalog prefix, here DB followed by .dept.
            TableMetaData table = new TableMetaData(DB, null, "dept", "TABLE", null);
            assertEquals("SELECT id, name FROM " + DB + ".dept", table.getDataTableQuery(schema, metaData, "/" + DB + "/tables/dept", null));
        }
    }
}
