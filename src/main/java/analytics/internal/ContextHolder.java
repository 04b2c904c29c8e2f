/*
 * Wraps a caller's Context and keeps only its application context, so the caller's own Context
 * object is not retained.
 */
package analytics.internal;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

public final class ContextHolder
{

    public final Context appContext;
    public final Context context;

    public ContextHolder(Context callerContext)
    {
        Preconditions.checkNotNull(callerContext);
        Context applicationContext = callerContext.getApplicationContext();
        // Fails fast when the application context is null, rather than storing null.
        Preconditions.checkNotNull(applicationContext, "Application context can't be null");
        appContext = applicationContext;
        // Both fields refer to the same application context object.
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
