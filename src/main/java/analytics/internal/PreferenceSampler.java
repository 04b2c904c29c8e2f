package analytics.internal;

import android.content.SharedPreferences;
import android.util.Pair;

import java.util.UUID;

/**
 * Keeps one sampled string and a count of offers in shared preferences, under keys built from the
 * prefix. They are reported at most once per interval window.
 */
public final class PreferenceSampler
{

    public final String prefix;
    public final long interval;
    public final SharedPreferencesStore store;

    public final long getStartTime()
    {
        return SharedPreferencesStore.getPreferences(store).getLong(getStartKey(), 0L);
    }

    public final String getStartKey()
    {
        String s = prefix;
        // The capacity is the prefix length plus the six-character suffix; prefix "abc" gives
        // "abc:start".
        return (new StringBuilder(String.valueOf(s).length() + 6)).append(s).append(":start").toString();
    }

    public final String getCountKey()
    {
        String s = prefix;
        return (new StringBuilder(String.valueOf(s).length() + 6)).append(s).append(":count").toString();
    }

    public final String getValueKey()
    {
        String s = prefix;
        return (new StringBuilder(String.valueOf(s).length() + 6)).append(s).append(":value").toString();
    }

    /**
     * Returns the kept value and offer count once at least interval ms have passed since the
     * window start, then starts a new window. With interval 1000: at 999 ms it returns null, at
     * 1500 the pair, and past 2000 it discards the data and returns null. A start of 0 counts as
     * no time elapsed.
     */
    public final Pair<String, Long> getSampledValue()
    {
        long l3 = getStartTime();
        long l1;
        if (l3 == 0L)
        {
            l1 = 0L;
        } else
        {
            // abs() makes a clock that moved backwards still count as elapsed time.
            l1 = Math.abs(l3 - store.getClock().currentTimeMillis());
        }
        if (l1 < interval)
        {
            return null;
        }
        if (l1 > interval << 1)
        {
            reset();
            return null;
        }
        String s = SharedPreferencesStore.getPreferences(store).getString(getValueKey(), null);
        long l2 = SharedPreferencesStore.getPreferences(store).getLong(getCountKey(), 0L);
        // The window resets before returning, so the same sample is never reported twice.
        reset();
        if (s != null && l2 > 0L)
        {
            return new Pair<>(s, l2);
        }
        return null;
    }

    public final void reset()
    {
        long l1 = store.getClock().currentTimeMillis();
        SharedPreferences.Editor editor = SharedPreferencesStore.getPreferences(store).edit();
        editor.remove(getCountKey());
        editor.remove(getValueKey());
        editor.putLong(getStartKey(), l1);
        editor.commit();
    }

    // Keeps one of the offered values, each with equal chance (reservoir sampling).
    public final void sample(String s)
    {
        // The first offer after a fresh store opens the window.
        if (getStartTime() == 0L)
        {
            reset();
        }
        if (s == null)
        {
            s = "";
        }
        synchronized (this)
        {
            long l = SharedPreferencesStore.getPreferences(store).getLong(getCountKey(), 0L);
            if (l <= 0L)
            {
                SharedPreferences.Editor editor = SharedPreferencesStore.getPreferences(store).edit();
                editor.putString(getValueKey(), s);
                editor.putLong(getCountKey(), 1L);
                editor.apply();
                return;
            }
            // Shifting out the two fixed variant bits atop a random UUID's low 64 bits and clearing
            // the sign bit gives a random value in [0, Long.MAX_VALUE]. It falls below
            // MAX/(n+1) with chance about 1/(n+1). For the third offer, the count goes from 2 to 3
            // and the new value replaces the kept one with chance 1/3.
            long l1 = 0x7fffffffffffffffL & UUID.randomUUID().getLeastSignificantBits() << 2;
            long l2 = l + 1L;
            boolean flag = l1 < Long.MAX_VALUE / l2;
            SharedPreferences.Editor editor = SharedPreferencesStore.getPreferences(store).edit();
            if (flag)
            {
                editor.putString(getValueKey(), s);
            }
            editor.putLong(getCountKey(), l2);
            editor.apply();
        }
    }

    /**
     * The prefix must be non-empty and the interval positive, otherwise the preconditions throw.
     */
    public PreferenceSampler(SharedPreferencesStore sharedpreferencesstore, String s, long l)
    {
        store = sharedpreferencesstore;
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(s);
        com.google.android.gms.common.internal.Preconditions.checkArgument(l > 0L);
        prefix = s;
        interval = l;
    }

    /**
     * The marker argument is ignored.
     */
    public PreferenceSampler(SharedPreferencesStore sharedpreferencesstore, String s, long l, SamplerMarker marker)
    {
        this(sharedpreferencesstore, s, l);
    }
}
