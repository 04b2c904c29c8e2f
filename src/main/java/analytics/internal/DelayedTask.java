/*
 * Base for a task posted once to a shared main-thread Handler. scheduledAt records when the
 * current post was made, and 0 means nothing is pending. schedule always cancels any earlier post
 * before posting again. reschedule shifts a pending post while still measuring from the original
 * scheduledAt. cancel removes the queued run, while clearScheduled only zeroes the timestamp.
 * Subclasses supply run().
 */
package analytics.internal;

import android.os.Handler;

import com.google.android.gms.common.internal.Preconditions;

public abstract class DelayedTask
{

    public final AnalyticsApp host;
    public volatile long scheduledAt;
    /**
     * One Runnable per task. cancel and reschedule pass this same instance to removeCallbacks, so
     * they remove exactly what schedule posted.
     */
    public final Runnable task;
    /**
     * Shared by all DelayedTask instances and created lazily on the main Looper.
     */
    public static volatile Handler mainHandler;

    public DelayedTask(AnalyticsApp host)
    {
        Preconditions.checkNotNull(host);
        this.host = host;
        task = new DelayedTaskRunner(this);
    }

    /**
     * Clears the timestamp only; unlike cancel(), a posted run stays queued.
     */
    public final void clearScheduled()
    {
        scheduledAt = 0L;
    }

    public final void cancel()
    {
        scheduledAt = 0L;
        getHandler().removeCallbacks(task);
    }

    public final Handler getHandler()
    {
        if (mainHandler != null)
        {
            return mainHandler;
        }
        // Locks on the class because the handler is static and shared by every instance.
        synchronized (DelayedTask.class)
        {
            if (mainHandler == null)
            {
                mainHandler = new MainHandler(host.getContext().getMainLooper());
            }
            return mainHandler;
        }
    }

    public final long getElapsedSince()
    {
        if (scheduledAt == 0L)
        {
            return 0L;
        } else
        {
            // Absolute difference, so the result is never negative even if the clock moves
            // backwards.
            return Math.abs(host.getClock().currentTimeMillis() - scheduledAt);
        }
    }

    public final boolean isScheduled()
    {
        return scheduledAt != 0L;
    }

    public abstract void run();

    public final void schedule(long delayMillis)
    {
        // Cancels first so that at most one post of this task is pending at a time.
        cancel();
        // A negative delay leaves the task cancelled and posts nothing.
        if (delayMillis >= 0L)
        {
            scheduledAt = host.getClock().currentTimeMillis();
            if (!getHandler().postDelayed(task, delayMillis))
            {
                host.requireLogger().logError("Failed to schedule delayed post. time", delayMillis);
            }
        }
    }

    // Moves a pending run so that it fires delayMillis ms after it was first scheduled.
    public final void reschedule(long delayMillis)
    {
        if (!isScheduled())
        {
            return;
        }
        long delay = 0L;
        if (delayMillis < 0L)
        {
            cancel();
            return;
        }
        // Subtracts the time already waited from the requested delay. For example, scheduled at
        // 1000, now 1300, reschedule(500) gives 500 - 300 = 200 ms. If more than 500 ms has
        // passed, the result is negative and the task posts with delay 0.
        long remaining = delayMillis - Math.abs(host.getClock().currentTimeMillis() - scheduledAt);
        if (remaining >= 0L)
        {
            delay = remaining;
        }
        // scheduledAt is left unchanged, so repeated reschedules all measure from the first
        // schedule.
        getHandler().removeCallbacks(task);
        if (!getHandler().postDelayed(task, delay))
        {
            host.requireLogger().logError("Failed to adjust delayed post. time", delay);
        }
    }

}
