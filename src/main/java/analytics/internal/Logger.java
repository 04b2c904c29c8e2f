package analytics.internal;

import analytics.HitBuilder;
import analytics.SessionTracker;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import util.Clock;

/**
 * Base for components that log and reach the host's other components. Every getter below delegates
 * to the host, which the constructor requires to be non-null.
 */
public class Logger {

    public final AnalyticsApp host;

    public Logger(AnalyticsApp analyticsapp) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(analyticsapp);
        host = analyticsapp;
    }

    /**
     * Joins the message and up to three values, skipping any that format as empty. For example
     * ("Send", null, 5, "x") gives "Send: 5, x", and (null, 5, null, null) gives "5" with no
     * leading separator.
     */
    public static String formatMessage(String message, Object msg, Object v2, Object v3)
    {
        Object obj = message;
        if (message == null)
        {
            obj = "";
        }
        String s = toLogString(msg);
        String s1 = toLogString(v2);
        String s2 = toLogString(v3);
        StringBuilder stringbuilder = new StringBuilder();
        String dityText = "";
        if (!TextUtils.isEmpty(((CharSequence) (obj))))
        {
            stringbuilder.append(((String) (obj)));
            // The separator is written only before a later non-empty part, so the output never
            // ends with ": " or ", ".
            dityText = ": ";
        }
        if (!TextUtils.isEmpty(s))
        {
            stringbuilder.append(dityText);
            stringbuilder.append(s);
            dityText = ", ";
        }
        if (!TextUtils.isEmpty(s1))
        {
            stringbuilder.append(dityText);
            stringbuilder.append(s1);
            dityText = ", ";
        }
        if (!TextUtils.isEmpty(s2))
        {
            stringbuilder.append(dityText);
            stringbuilder.append(s2);
        }
        return stringbuilder.toString();
    }

    public static boolean isLoggable()
    {
        // Level 2 is Log.VERBOSE, so this is true only when the configured tag is enabled at
        // verbose.
        return Log.isLoggable(ConfigKeys.tag.get(), 2);
    }

    /**
     * A null value becomes an empty string, which formatMessage then drops along with its
     * separator.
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
        if (obj instanceof Throwable)
        {
            return ((Throwable)obj).toString();
        } else
        {
            return obj.toString();
        }
    }

    /**
     * Levels passed to log use android.util.Log values: 2 verbose, 3 debug, 4 info, 5 warn, 6
     * error.
     */
    public final void logDebug(String s, Object obj, Object obj1, Object obj2)
    {
        log(3, s, obj, obj1, obj2);
    }

    public final void logDebugDetail(String s, Object obj, Object obj1)
    {
        log(3, s, obj, obj1, null);
    }

    public final void logDebugValue(String s, Object obj)
    {
        log(3, s, obj, null, null);
    }

    public final void logError(String s, Object obj)
    {
        log(6, s, obj, null, null);
    }

    public final void logErrorDetail(String s, Object obj, Object obj1)
    {
        log(6, s, obj, obj1, null);
    }

    public final void logErrorMessage(String s)
    {
        log(6, s, null, null, null);
    }

    public final void logInfo(String s, Object obj)
    {
        log(4, s, obj, null, null);
    }

    public final void logWarning(String s, Object obj, Object obj1, Object obj2)
    {
        log(5, s, obj, obj1, obj2);
    }

    public final void logWarningDetail(String s, Object obj, Object obj1)
    {
        log(5, s, obj, obj1, null);
    }

    public final void logWarningSimple(String s, Object obj)
    {
        log(5, s, obj, null, null);
    }

    public final void logWarningMessage(String s)
    {
        log(5, s, null, null, null);
    }

    public final void logVerbose(String s, Object obj)
    {
        log(2, s, obj, null, null);
    }

    public final void logVerboseDetail(String s, Object obj, Object obj1)
    {
        log(2, s, obj, obj1, null);
    }

    public final void logDebugMessage(String s)
    {
        log(3, s, null, null, null);
    }

    public final void logVerboseMessage(String s)
    {
        log(2, s, null, null, null);
    }

    public final void logInfoMessage(String s)
    {
        log(4, s, null, null, null);
    }

    public final AnalyticsApp getHost()
    {
        return host;
    }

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

    /**
     * Prints to logcat under the configured tag when that level is enabled. When the host has a
     * logger, warnings and errors (level 5 and up) are also recorded there. They are recorded
     * whether or not logcat printed them, and with the raw arguments rather than the formatted
     * text.
     */
    public final void log(int i, String s, Object obj, Object obj1, Object obj2)
    {
        AnalyticsApp analyticsapp = getHost();
        IAnalyticsLogger analyticslogger = null;
        if (analyticsapp != null)
        {
            analyticslogger = analyticsapp.getLogger();
        }
        if (analyticslogger != null)
        {
            String s1 = ConfigKeys.tag.get();
            if (Log.isLoggable(s1, i))
            {
                Log.println(i, s1, formatMessage(s, obj, obj1, obj2));
            }
            // Warnings and errors are also handed to the logger component.
            if (i >= 5)
            {
                analyticslogger.record(i, s, obj, obj1, obj2);
            }
            // Returning here keeps the message from being printed a second time by the path below.
            return;
        }
        // With no logger, only the logcat line is written, and warnings and errors are recorded
        // nowhere else.
        String s2 = ConfigKeys.tag.get();
        if (Log.isLoggable(s2, i))
        {
            Log.println(i, s2, formatMessage(s, obj, obj1, obj2));
        }
    }

}
