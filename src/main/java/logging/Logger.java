/*
 * Logging contract with six levels; warn and error also have overloads that take a Throwable
 * cause.
 */
package logging;

public interface Logger {
    void debug(String msg);

    void info(String msg);

    void verbose(String msg);

    void trace(String msg);

    void warn(String msg);

    void warn(String msg, Throwable cause);

    void error(String msg);

    void error(String msg, Throwable cause);
}
