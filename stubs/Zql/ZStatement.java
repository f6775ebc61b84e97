/* Stand-in for the Zql SQL parser's ZStatement: a parsed SQL statement. */
package Zql;

public interface ZStatement extends java.io.Serializable {
}
