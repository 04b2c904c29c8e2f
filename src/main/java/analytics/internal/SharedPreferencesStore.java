/*
 * Opens the private "analytics" preferences file when initialized; getPreferences returns null
 * before that.
 */
package analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The component's shared preferences, opened on initialize().
 */
public final class SharedPreferencesStore extends InitializableComponent
{

    public SharedPreferences preferences;

    public SharedPreferencesStore(AnalyticsApp host)
    {
        super(host);
    }

    public SharedPreferences getPreferences()
    {
        return preferences;
    }

    @Override
    public final void onInitialize()
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = getContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }
}
