/*
 * Adds a one-way initialized flag to a Logger component. initialize runs the subclass hook and
 * then sets the flag. checkInitialized lets callers reject use before that.
 */
package analytics.internal;

public abstract class InitializableComponent extends Logger
{

    public boolean initialized;

    public InitializableComponent(AnalyticsApp host)
    {
        super(host);
    }


    public final boolean isInitialized()
    {
        return initialized;
    }

    public abstract void onInitialize();

    public final void initialize()
    {
        onInitialize();
        // Set only after onInitialize returns. If the hook throws, the component stays
        // uninitialized.
        initialized = true;
    }

    public final void checkInitialized()
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("Not initialized");
        }
    }
}
