/*
 * Root object of the analytics component: it holds the application context, a clock and every
 * sub-part, and hands them out through getters. Plain stores are created by field initializers,
 * which run before the constructor body. The initializable parts are then built and initialized in
 * a fixed order: settings, logger, task scheduler. Parts receive the host in their constructor and
 * reach one another through it.
 */
package analytics.internal;

import analytics.HitBuilder;
import analytics.SessionTracker;
import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;

/**
 * The component's host, created once by the application. It builds and initializes its parts in
 * order; the logger is set only once it is initialized, so getLogger() is null until then.
 */
public final class AnalyticsApp
{

    public static volatile AnalyticsApp instance;

    public final Context context;
    public final Clock clock;
    public final AnalyticsConfig config;
    public final SharedPreferencesStore settings;
    public volatile IAnalyticsLogger logger;
    public final TaskScheduler taskScheduler;
    public final SettingsStore storage = new SettingsStore();
    public final AnalyticsStore analyticsStore = new AnalyticsStore();
    public final EventStore eventStore = new EventStore();
    public final PreferenceStore preferenceStore = new PreferenceStore();
    public final SessionStore sessionStore = new SessionStore();
    public final EventReporter eventReporter = new EventReporter();
    public final SessionTracker sessionTracker = new SessionTracker();
    public final HitBuilder hitBuilder = new HitBuilder();

    public AnalyticsApp(Context context)
    {
        this.context = new ContextHolder(context).getAppContext();
        clock = DefaultClock.getInstance();
        config = new AnalyticsConfig(this);
        settings = new SharedPreferencesStore(this);
        // Settings are initialized before the logger because the logger's onInitialize builds its
        // sampler over getSettings().
        settings.initialize();
        IAnalyticsLogger newLogger = new IAnalyticsLogger(this);
        newLogger.initialize();
        // Published only after initialize returns, so a thread reading the volatile field never
        // sees a logger without its sampler.
        logger = newLogger;
        taskScheduler = new TaskScheduler(this);
        // The scheduler comes last; its threads get an UncaughtExceptionLogger built from this
        // host, whose logger is already set.
        taskScheduler.initialize();
    }

    public final Context getContext()
    {
        return context;
    }

    public final Clock getClock()
    {
        return clock;
    }

    public final AnalyticsConfig getConfig()
    {
        return config;
    }

    public final SharedPreferencesStore getSettings()
    {
        return settings;
    }

    public final IAnalyticsLogger getLogger()
    {
        return logger;
    }

    public final IAnalyticsLogger requireLogger()
    {
        // Throws NullPointerException while the logger is unset, where getLogger would return
        // null.
        Preconditions.checkNotNull(logger);
        return logger;
    }

    public final TaskScheduler getTaskScheduler()
    {
        return taskScheduler;
    }

    public final SettingsStore getStorage()
    {
        return storage;
    }

    public final AnalyticsStore getAnalyticsStore()
    {
        return analyticsStore;
    }

    public final EventStore getEventStore()
    {
        return eventStore;
    }

    public final PreferenceStore getPreferenceStore()
    {
        return preferenceStore;
    }

    public final SessionStore getSessionStore()
    {
        return sessionStore;
    }

    public final EventReporter getEventReporter()
    {
        return eventReporter;
    }

    public final SessionTracker getSessionTracker()
    {
        return sessionTracker;
    }

    public final HitBuilder getHitBuilder()
    {
        return hitBuilder;
    }
}
