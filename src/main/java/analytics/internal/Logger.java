/*
 * Base class for components bound to one AnalyticsApp host. It gives them logging and shortcut
 * accessors to the host's parts. Every log* wrapper funnels into log with a fixed level and up to
 * three values. log always writes to the platform log when the configured tag allows that level.
 * When the host has a logger, log also forwards warnings and errors to it. formatMessage builds
 * the text by joining only the non-empty pieces.
 */
package analytics.internal;

import analytics.HitBuilder;
import analytics.SessionTracker;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.Clock;

public class Logger {

    public final AnalyticsApp host;

    public Logger(AnalyticsApp host) {
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    /**
     * Joins the message and values, skipping empty pieces. The message is followed by ": " and the
     * values are separated by ", ". For example, ("Failed", 5, null, true) gives "Failed: 5,
     * true". A null or empty message with value 5 gives just "5".
     */
    public static String formatMessage(String message, Object value1, Object value2, Object value3)
    {
        String text = message;
        if (message == null)
        {
            text = "";
        }
        String text1 = toLogString(value1);
        String text2 = toLogString(value2);
        String text3 = toLogString(value3);
        StringBuilder builder = new StringBuilder();
        String separator = "";
        if (!TextUtils.isEmpty(text))
        {
            builder.append(text);
            separator = ": ";
        }
        if (!TextUtils.isEmpty(text1))
        {
            builder.append(separator);
            builder.append(text1);
            separator = ", ";
        }
        if (!TextUtils.isEmpty(text2))
        {
            builder.append(separator);
            builder.append(text2);
            separator = ", ";
        }
        if (!TextUtils.isEmpty(text3))
        {
            builder.append(separator);
            builder.append(text3);
        }
        return builder.toString();
    }

    public static boolean isLoggable()
    {
        // True only when the configured tag is enabled at verbose.
        return Log.isLoggable(ConfigKeys.tag.get(), Log.VERBOSE);
    }

    /**
     * Converts a value to log text. Null becomes an empty string, so formatMessage drops it.
     */
    public static String toLogString(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        if (obj instanceof String)
        {
            return (String)obj;
        }
        if (obj instanceof Boolean)
        {
            if (obj == Boolean.TRUE)
            {
                return "true";
            } else
            {
                return "false";
            }
        }
        return obj.toString();
    }

    /**
     * The wrappers fill unused value slots with null, which formatMessage then omits.
     */
    public final void logDebug(String message, Object value1, Object value2, Object value3)
    {
        log(Log.DEBUG, message, value1, value2, value3);
    }

    public final void logDebugDetail(String message, Object value1, Object value2)
    {
        log(Log.DEBUG, message, value1, value2, null);
    }

    public final void logDebugValue(String message, Object value1)
    {
        log(Log.DEBUG, message, value1, null, null);
    }

    public final void logError(String message, Object value1)
    {
        log(Log.ERROR, message, value1, null, null);
    }

    public final void logErrorDetail(String message, Object value1, Object value2)
    {
        log(Log.ERROR, message, value1, value2, null);
    }

    public final void logErrorMessage(String message)
    {
        log(Log.ERROR, message, null, null, null);
    }

    public final void logInfo(String message, Object value1)
    {
        log(Log.INFO, message, value1, null, null);
    }

    public final void logWarning(String message, Object value1, Object value2, Object value3)
    {
        log(Log.WARN, message, value1, value2, value3);
    }

    public final void logWarningDetail(String message, Object value1, Object value2)
    {
        log(Log.WARN, message, value1, value2, null);
    }

    public final void logWarningSimple(String message, Object value1)
    {
        log(Log.WARN, message, value1, null, null);
    }

    public final void logWarningMessage(String message)
    {
        log(Log.WARN, message, null, null, null);
    }

    public final void logVerbose(String message, Object value1)
    {
        log(Log.VERBOSE, message, value1, null, null);
    }

    public final void logVerboseDetail(String message, Object value1, Object value2)
    {
        log(Log.VERBOSE, message, value1, value2, null);
    }

    public final void logDebugMessage(String message)
    {
        log(Log.DEBUG, message, null, null, null);
    }

    public final void logVerboseMessage(String message)
    {
        log(Log.VERBOSE, message, null, null, null);
    }

    public final void logInfoMessage(String message)
    {
        log(Log.INFO, message, null, null, null);
    }

    public final AnalyticsApp getHost()
    {
        return host;
    }

    /**
     * Each accessor asks the host on every call; none is cached here.
     */
    public final SettingsStore getStorage()
    {
        return getHost().getStorage();
    }

    public final AnalyticsStore getAnalyticsStore()
    {
        return getHost().getAnalyticsStore();
    }

    public final EventStore getEventStore()
    {
        return getHost().getEventStore();
    }

    public final SharedPreferencesStore getSettings()
    {
        return getHost().getSettings();
    }

    public final PreferenceStore getPreferenceStore()
    {
        return getHost().getPreferenceStore();
    }

    public final SessionStore getSessionStore()
    {
        return getHost().getSessionStore();
    }

    public final TaskScheduler getTaskScheduler()
    {
        return getHost().getTaskScheduler();
    }

    public final EventReporter getEventReporter()
    {
        return getHost().getEventReporter();
    }

    public final Clock getClock()
    {
        return getHost().getClock();
    }

    public final IAnalyticsLogger requireLogger()
    {
        return getHost().requireLogger();
    }

    public final AnalyticsConfig getConfig()
    {
        return getHost().getConfig();
    }

    public final SessionTracker getSessionTracker()
    {
        return getHost().getSessionTracker();
    }

    public final Context getContext()
    {
        return getHost().getContext();
    }

    public final HitBuilder getHitBuilder()
    {
        return getHost().getHitBuilder();
    }

    public final void log(int level, String message, Object value1, Object value2, Object value3)
    {
        AnalyticsApp app = getHost();
        IAnalyticsLogger hostLogger = null;
        if (app != null)
        {
            hostLogger = app.getLogger();
        }
        // With a host logger present, output goes to the platform log when the tag allows it.
        // Entries at WARN and above, including ERROR, are also recorded.
        if (hostLogger != null)
        {
            String tag = ConfigKeys.tag.get();
            if (Log.isLoggable(tag, level))
            {
                Log.println(level, tag, formatMessage(message, value1, value2, value3));
            }
            // Warnings and errors are also handed to the logger component.
            if (level >= Log.WARN)
            {
                hostLogger.record(level, message, value1, value2, value3);
            }
            return;
        }
        // Without a host logger, messages go to the platform log only, and nothing is recorded.
        String tag = ConfigKeys.tag.get();
        if (Log.isLoggable(tag, level))
        {
            Log.println(level, tag, formatMessage(message, value1, value2, value3));
        }
    }

}
