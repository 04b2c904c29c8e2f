/*
 * Runnable that a DelayedTask posts; it checks and clears the task's scheduled flag before running
 * the task.
 */
package analytics.internal;

/**
 * Posted by a DelayedTask. It runs the task only if the task is still scheduled, and clears that
 * first, so a run that was cancelled meanwhile does not happen.
 */
public final class DelayedTaskRunner
    implements Runnable
{

    public final DelayedTask delayedTask;

    public DelayedTaskRunner(DelayedTask delayedTask)
    {
        this.delayedTask = delayedTask;
    }

    @Override
    public final void run()
    {
        boolean wasScheduled = delayedTask.isScheduled();
        // Cleared before run(), so a task that schedules itself again during run keeps the new
        // flag.
        delayedTask.clearScheduled();
        if (wasScheduled)
        {
            delayedTask.run();
        }
    }
}
