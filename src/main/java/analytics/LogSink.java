/*
 * Contract for message output: callers read the sink's log level and send it verbose, info or
 * warning text.
 */
package analytics;

/**
 * Receives the analytics component's messages.
 */
public interface LogSink
{

    int getLogLevel();

    void verbose(String message);

    void info(String message);

    void warn(String message);
}
