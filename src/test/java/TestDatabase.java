import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** A fresh PostgreSQL database on localhost for one test class, or a MariaDB one (user and password as the URL's user). */
class TestDatabase {
    /**
     * Base URLs with no database name; each connection appends one.
     */
    static final String URL = "jdbc:postgresql://localhost:5432/", MARIADB = "jdbc:mariadb://localhost:3306/";

    static void create(String name, String... statements) throws Exception {
        // The " with (force)" clause makes PostgreSQL end sessions still open on the old database,
        // which would otherwise make the drop fail. MariaDB gets no such clause.
        create(URL, "postgres", "postgres", " with (force)", name, statements);
    }

    /** On MariaDB, as the user that .ci/run makes there. */
    static void createOnMariaDB(String name, String... statements) throws Exception {
        create(MARIADB, "sgtest", "", "", name, statements);
    }

    /**
     * The password is always the user name. The drop and create run while connected to
     * serverDatabase, because PostgreSQL cannot drop the database a connection has open. The name
     * goes into the SQL unquoted, so it must be a plain identifier.
     */
    private static void create(String url, String user, String serverDatabase, String force, String name, String[] statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url + serverDatabase, user, user); Statement s = c.createStatement()) {
            // Dropping first means each test class starts from an empty database, even after a
            // failed run.
            s.execute("drop database if exists " + name + force);
            s.execute("create database " + name);
        }
        // A second connection makes the statements run inside the new database, in the order
        // given. The first one that fails throws and stops the rest.
        try (Connection c = DriverManager.getConnection(url + name, user, user); Statement s = c.createStatement()) {
            for (String statement : statements)
                s.execute(statement);
        }
    }

    static String query(String name, String sql) throws Exception {
        return query(URL, "postgres", name, sql);
    }

    /**
     * Gives one line per row, with the columns joined by "|". A null column reads "null". For
     * example, "select 1, 'a'" gives "1|a\n", and no rows give "".
     */
    static String query(String url, String user, String name, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url + name, user, user); Statement s = c.createStatement();
             ResultSet r = s.executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (r.next())
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    rows.append(r.getString(i)).append(i == r.getMetaData().getColumnCount() ? "\n" : "|");
            return rows.toString();
        }
    }

    /** The console lines that close the registration dialog and log in through the editor's login sheet. */
    static String[] login(String name, String password, String... more) {
        // The cancelButton line goes first because the registration dialog stays key until it is
        // closed, and every console line acts on the key window.
        return join(new String[] {"click cancelButton"}, loginSheet(name, password), more);
    }

    /** The lines that close the registration dialog and the editor's login sheet, open a schema browser and log in there. */
    static String[] loginInBrowser(String name, String... more) {
        return join(new String[] {"click cancelButton", "click cancel", "newSchemaBrowser:"}, loginSheet(name, "postgres"), more);
    }

    static String[] loginSheet(String name, String password) {
        // The protocol field gets the database name. The "wait 1" line gives the connection a
        // second before the lines after it run.
        return new String[] {"select driverPopup PostgreSQL", "type host localhost", "type port 5432", "type protocol " + name,
                             "type user postgres", "type password " + password, "click connect", "wait 1"};
    }

    static String[] join(String[]... parts) {
        // Joins the arrays in order. For example, {a} and {b, c} give {a, b, c}.
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }
}
