/*
 * Log sink that discards every message, while reporting a log level that defaults to VERBOSE.
 */
package analytics.internal;

import analytics.LogSink;
import android.util.Log;

public final class NullLogSink
    implements LogSink
{

    /**
     * Mutable and returned as is by getLogLevel. It has no effect on output, because every method
     * discards its message.
     */
    public int level;

    @Override
    public final int getLogLevel()
    {
        return level;
    }

    @Override
    public final void verbose(String message)
    {
    }

    @Override
    public final void info(String message)
    {
    }

    @Override
    public final void warn(String message)
    {
    }

    public NullLogSink()
    {
        level = Log.VERBOSE;
    }
}
