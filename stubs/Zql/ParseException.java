/* Stand-in for the Zql SQL parser's ParseException: the SQL text is not valid. */
package Zql;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
