package analytics;

/**
 * Receives the analytics component's messages.
 */
public interface LogSink
{

    public abstract int getLogLevel();

    public abstract void verbose(String message);

    public abstract void info(String message);

    public abstract void warn(String message);
}
