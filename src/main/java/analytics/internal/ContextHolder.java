package analytics.internal;

import android.content.Context;

public final class ContextHolder
{

    public final Context appContext;
    public final Context context;

    /**
     * Only the application context is kept, so an Activity passed in is not retained. Both fields
     * hold it. Throws if the argument or its application context is null.
     */
    public ContextHolder(Context context1)
    {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context1);
        Context context2 = context1.getApplicationContext();
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context2, "Application context can't be null");
        appContext = context2;
        context = appContext;
    }

    public final Context getAppContext()
    {
        return appContext;
    }

    public final Context getContext()
    {
        return context;
    }
}
