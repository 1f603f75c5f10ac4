// Stand-in for the host platform's logger interface.
package kd.bos.logging;

/**
 * Messages may hold {} placeholders, filled in order by the arguments. A Throwable left over
 * after the placeholders are filled is reported with the message.
 */
public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
