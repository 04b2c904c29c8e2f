/*
 * Creates, on initialize, a single-thread executor whose thread is named "analytics" and logs
 * uncaught exceptions through the host.
 */
package analytics.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the component's jobs on a worker thread, whose uncaught exceptions are logged.
 */
public final class TaskScheduler extends InitializableComponent
{

    public ExecutorService executor;

    public TaskScheduler(AnalyticsApp host)
    {
        super(host);
    }

    @Override
    public final void onInitialize()
    {
        // One thread means jobs run one at a time in submission order; executor is null until
        // onInitialize.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "analytics");
            thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger(getHost()));
            return thread;
        });
    }
}
