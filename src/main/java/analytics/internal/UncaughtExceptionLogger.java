/*
 * Thread exception handler that reports uncaught throwables as errors through the host's logger.
 * When the host has no logger, the throwable is ignored.
 */
package analytics.internal;

public final class UncaughtExceptionLogger
    implements Thread.UncaughtExceptionHandler
{

    public final AnalyticsApp host;

    public UncaughtExceptionLogger(AnalyticsApp host)
    {
        this.host = host;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        Logger logger = host.getLogger();
        if (logger != null)
        {
            // logError goes through Logger.log, which also records the entry with the host logger
            // because ERROR is at or above WARN.
            logger.logError("Job execution failed", throwable);
        }
    }
}
