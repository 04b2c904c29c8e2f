/*
 * Holds the analytics defaults as static Value holders, each a volatile cell typed by its setting
 * and set to its default.
 */
package analytics.internal;

import android.text.format.DateUtils;

/**
 * The component's settings, one typed value a key, each set to its default.
 */
public final class ConfigKeys
{

    public static final Value<Integer> maxQueueSize = new Value<>(2000);
    public static final Value<Long> sessionTimeout = new Value<>(30000L);
    public static final Value<Long> dispatchInterval = new Value<>(1800000L);
    public static final Value<Integer> maxHitsPerBatch = new Value<>(20);
    public static final Value<Integer> maxRetries = new Value<>(3);
    public static final Value<String> servicePath = new Value<>("/collect");
    public static final Value<String> trackingId = new Value<>("");
    // The window, in ms, over which the logger keeps one sampled message.
    public static final Value<Long> sampleWindow = new Value<>(DateUtils.DAY_IN_MILLIS);
    public static final Value<Boolean> samplingEnabled = new Value<>(false);
    public static final Value<String> serviceName = new Value<>("AnalyticsService");
    // Comma-separated integers.
    public static final Value<String> idList = new Value<>("");
    // The logcat tag; Log.isLoggable takes at most 23 characters.
    public static final Value<String> tag = new Value<>("Analytics");

    public static final class Value<V>
    {

        /**
         * Volatile, so a value written by one thread is seen by get on another; there is no
         * setter, so writers assign the field directly.
         */
        public volatile V value;

        public Value(V defaultValue)
        {
            value = defaultValue;
        }

        public final V get()
        {
            // Returns the current cell value, which differs from the default once something
            // assigns it.
            return value;
        }
    }
}
