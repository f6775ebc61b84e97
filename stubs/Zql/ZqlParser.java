/* Stand-in for the Zql SQL parser's ZqlParser: reads one ';'-terminated statement and hands it to JSqlParser. */
package Zql;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

public class ZqlParser {
    private String text;

    public ZqlParser(InputStream stream) {
        try {
            text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Parses the statement; returns null at the end of the input. */
    public ZStatement readStatement() throws ParseException {
        // Unlike Zql, which reads one ';'-terminated statement per call, this takes all remaining
        // text as one statement and empties it, so the next call gives null.
        String sql = text.strip();
        text = "";
        if (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1).strip();
        if (sql.isEmpty())
            return null;
        try {
            return new Parsed(CCJSqlParserUtil.parse(sql));
        } catch (JSQLParserException e) {
            String message = e.getMessage();
            if ((message == null || message.isEmpty()) && e.getCause() != null)
                message = e.getCause().getMessage();
            message = message == null ? "" : message.strip().lines().findFirst().orElse("").replaceFirst("^[\\w.]+Exception: ", "");
            throw new ParseException(message.isEmpty() ? "SQL parse error" : message);
        }
    }

    private static final class Parsed implements ZStatement {
        private final transient Statement statement;

        Parsed(Statement statement) {
            this.statement = statement;
        }

        public String toString() {
            return String.valueOf(statement);
        }
    }
}
