/*
 * Keeps a single randomly sampled string per time window in shared preferences. The value, the
 * offer count and the window start are stored under keys derived from the prefix. sample adds
 * offers, and getSampledValue returns the kept value and count once the window has matured. Both
 * reset and getSampledValue start a new window and clear the old data.
 */
package analytics.internal;

import android.content.SharedPreferences;
import android.util.Pair;

import com.google.android.gms.common.internal.Preconditions;

import java.util.UUID;

public final class PreferenceSampler
{

    public final String prefix;
    public final long interval;
    public final SharedPreferencesStore store;

    /**
     * Returns 0 when no window has started yet.
     */
    public final long getStartTime()
    {
        return store.getPreferences().getLong(getStartKey(), 0L);
    }

    public final String getStartKey()
    {
        return prefix + ":start";
    }

    public final String getCountKey()
    {
        return prefix + ":count";
    }

    public final String getValueKey()
    {
        return prefix + ":value";
    }

    public final Pair<String, Long> getSampledValue()
    {
        long start = getStartTime();
        long elapsed;
        // With no start time recorded, elapsed is 0, which is below interval, so null is returned.
        if (start == 0L)
        {
            elapsed = 0L;
        } else
        {
            elapsed = Math.abs(start - store.getClock().currentTimeMillis());
        }
        // With interval 1000: elapsed 500 returns null and leaves the data untouched. Elapsed 1500
        // returns the value and count and starts a new window. Elapsed 2500 is treated as stale:
        // it resets and returns null.
        if (elapsed < interval)
        {
            return null;
        }
        if (elapsed > interval * 2)
        {
            reset();
            return null;
        }
        String value = store.getPreferences().getString(getValueKey(), null);
        long count = store.getPreferences().getLong(getCountKey(), 0L);
        // Resets before returning, so each sample is handed out at most once.
        reset();
        // A missing value or a zero count yields null, even after a reset.
        if (value != null && count > 0L)
        {
            return new Pair<>(value, count);
        }
        return null;
    }

    public final void reset()
    {
        long now = store.getClock().currentTimeMillis();
        SharedPreferences.Editor editor = store.getPreferences().edit();
        editor.remove(getCountKey());
        editor.remove(getValueKey());
        editor.putLong(getStartKey(), now);
        // Uses commit, which writes synchronously, whereas sample uses apply.
        editor.commit();
    }

    // Keeps one of the offered values, each with equal chance (reservoir sampling).
    public final void sample(String value)
    {
        // The first offer with no window starts one now.
        if (getStartTime() == 0L)
        {
            reset();
        }
        if (value == null)
        {
            // Null offers are counted and stored as empty strings.
            value = "";
        }
        synchronized (this)
        {
            long count = store.getPreferences().getLong(getCountKey(), 0L);
            // The first offer in a window is always kept, with the count set to 1.
            if (count <= 0L)
            {
                SharedPreferences.Editor editor = store.getPreferences().edit();
                editor.putString(getValueKey(), value);
                editor.putLong(getCountKey(), 1L);
                editor.apply();
                return;
            }
            // Shifting out the two fixed variant bits atop a random UUID's low 64 bits and clearing
            // the sign bit gives a random value in [0, Long.MAX_VALUE]. It falls below
            // MAX/(n+1) with chance about 1/(n+1). For the third offer, the count goes from 2 to 3
            // and the new value replaces the kept one with chance 1/3.
            long random = Long.MAX_VALUE & UUID.randomUUID().getLeastSignificantBits() << 2;
            long newCount = count + 1L;
            boolean replace = random < Long.MAX_VALUE / newCount;
            SharedPreferences.Editor editor = store.getPreferences().edit();
            if (replace)
            {
                editor.putString(getValueKey(), value);
            }
            editor.putLong(getCountKey(), newCount);
            editor.apply();
        }
    }

    /**
     * Requires a non-empty prefix and a positive interval, and throws otherwise.
     */
    public PreferenceSampler(SharedPreferencesStore store, String prefix, long interval)
    {
        this.store = store;
        Preconditions.checkNotEmpty(prefix);
        Preconditions.checkArgument(interval > 0L);
        this.prefix = prefix;
        this.interval = interval;
    }
}
