package analytics;

/**
 * Receives the analytics component's messages.
 */
public interface LogSink
{

    public abstract int getLogLevel();

    public abstract void verbose(String s);

    public abstract void info(String s);

    public abstract void warn(String s);
}
