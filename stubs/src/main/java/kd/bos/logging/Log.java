// Stands in for the host platform: a logger; messages go to java.util.logging.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
