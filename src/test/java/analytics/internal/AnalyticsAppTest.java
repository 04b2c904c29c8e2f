/*
 * Robolectric tests of the analytics host: configuration reads, main-process detection, id list
 * caching, the logging of warnings and worker failures, the preference sampler's fairness and
 * DelayedTask's scheduling flag. Most tests use AnalyticsApp.instance, the app-wide host, with its
 * logger's sink swapped so that every message lands in the logged queue. ConfigKeys values are
 * static and outlive a test, so they are reset after each one.
 */
package analytics.internal;

import analytics.LogSink;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppTest {
    /**
     * A thread-safe queue, because the worker-thread test adds to it from another thread while the
     * test thread polls.
     */
    private final BlockingQueue<String> logged = new LinkedBlockingQueue<>();
    private AnalyticsApp host;

    /**
     * A sink that keeps what the logger hands it.
     */
    private LogSink sink() {
        return new LogSink() {
            public int getLogLevel() { return Log.VERBOSE; }
            public void verbose(String s) { logged.add(s); }
            public void info(String s) { logged.add(s); }
            public void warn(String s) { logged.add(s); }
        };
    }

    @Before
    public void getTheHost() {
        // Called before instance is read, so that the application exists first.
        RuntimeEnvironment.getApplication();
        host = AnalyticsApp.instance;
        // The sink reports VERBOSE, the lowest level, and records every message it receives.
        host.getLogger().sink = sink();
    }

    @After
    public void restoreTheSettings() {
        // Restored to the values the first test expects, since the next test sees whatever this
        // one set.
        ConfigKeys.maxQueueSize.value = 2000;
        ConfigKeys.idList.value = "";
    }

    @Test
    public void theSettingsAreReadAnewOnEachCall() {
        assertEquals(2000, AnalyticsConfig.getMaxQueueSize());
        assertEquals(1800000L, AnalyticsConfig.getDispatchInterval());
        assertFalse(AnalyticsConfig.isSamplingEnabled());
        // Nothing is cached: the next call sees the new value at once.
        ConfigKeys.maxQueueSize.value = 50;
        assertEquals(50, AnalyticsConfig.getMaxQueueSize());
    }

    @Test
    public void theAppRunsInItsMainProcess() {
        assertTrue(host.getConfig().isMainProcess());
        assertNull(logged.poll());
    }

    @Test
    public void theIdListIsParsedAgainOnlyWhenItChanges() {
        ConfigKeys.idList.value = "1,x,3";
        Set<Integer> ids = host.getConfig().getIdSet();
        // The non-number "x" is skipped, so "1,x,3" gives {1, 3}.
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), ids);
        // While the text is unchanged the same Set object comes back, with no fresh parse. The new
        // text "4" is parsed again.
        assertSame(ids, host.getConfig().getIdSet());
        ConfigKeys.idList.value = "4";
        assertEquals(new HashSet<>(Arrays.asList(4)), host.getConfig().getIdSet());
    }

    @Test
    public void withoutApplicationInfoTheProcessCountsAsMainAndTheErrorIsLoggedOnce() {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() { return this; }

            @Override
            public ApplicationInfo getApplicationInfo() { return null; }
        };
        AnalyticsApp other = new AnalyticsApp(context);
        other.getLogger().sink = sink();
        // Both calls count the process as main, and the second adds no message, so the outcome is
        // kept after the first check.
        assertTrue(other.getConfig().isMainProcess());
        assertTrue(other.getConfig().isMainProcess());
        assertEquals(Arrays.asList("My process not in the list of running processes"), Arrays.asList(logged.toArray()));
    }

    @Test
    public void theLoggersOwnWarningIsRecordedOnceWithoutComingBack() {
        host.getLogger().logWarningDetail("Queue full", 3, true);
        // The detail is the message, a colon, then the values joined by a comma, and it reaches
        // the sink exactly once.
        assertEquals(Arrays.asList("Queue full: 3, true"), Arrays.asList(logged.toArray()));
        PreferenceSampler sampler = host.getLogger().sampler;
        // The same text is also stored under the sampler's value key in the host's preferences.
        assertEquals("Queue full: 3, true", host.getSettings().getPreferences().getString(sampler.getValueKey(), null));
    }

    @Test
    public void aFailedJobOnTheWorkerThreadIsLogged() throws InterruptedException {
        host.getTaskScheduler().executor.execute(() -> {
            throw new IllegalStateException("boom");
        });
        // The job fails on the scheduler's worker thread, so the test waits up to 10 s for the log
        // line: a prefix plus the exception's toString.
        assertEquals("Job execution failed: java.lang.IllegalStateException: boom", logged.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void eachOfThreeOffersIsKeptAThirdOfTheTime() {
        PreferenceSampler sampler = new PreferenceSampler(host.getSettings(), "test", 1000L);
        SharedPreferences preferences = host.getSettings().getPreferences();
        int[] kept = new int[3];
        // Each offer is kept with chance one third, so over 900 trials a count has a standard
        // deviation of about 14 (the square root of 900 × 1/3 × 2/3 = 200). The bounds 230 to 370
        // lie about five deviations either side of 300.
        for (int trial = 0; trial < 900; trial++) {
            // reset clears the sampler so that each trial offers three fresh values and stores the
            // one kept.
            sampler.reset();
            for (int offer = 0; offer < 3; offer++)
                sampler.sample(String.valueOf(offer));
            kept[Integer.parseInt(preferences.getString(sampler.getValueKey(), null))]++;
        }
        // Each offer is kept about 300 times of 900.
        for (int count : kept)
            assertTrue(Arrays.toString(kept), count > 230 && count < 370);
    }

    @Test
    public void aDelayedTaskRunsOnlyIfStillScheduledAndSeesItselfCleared() {
        // One-element arrays let the anonymous task change counts that the test reads afterwards.
        boolean[] scheduledWhileRunning = new boolean[1];
        int[] runs = new int[1];
        DelayedTask task = new DelayedTask(host) {
            @Override
            public void run() {
                runs[0]++;
                scheduledWhileRunning[0] = isScheduled();
            }
        };
        task.schedule(100);
        // Moving the main looper 100 ms on runs the task once. Inside run, isScheduled is already
        // false, so the flag is cleared before run starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, runs[0]);
        assertFalse(scheduledWhileRunning[0]);
        task.schedule(100);
        // Cleared after it was posted, as by a cancel on another thread.
        task.clearScheduled();
        // The task was still posted, but with its flag cleared it does not run, so the count stays
        // at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, runs[0]);
    }
}
