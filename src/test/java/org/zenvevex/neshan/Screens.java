/*
 * Static helpers that the Robolectric screen tests import. idle and waitFor advance the paused
 * main looper in 16 ms frames. settle watches the JVM's other threads and drains what they post.
 * touch sends a timed press to a map. The rest read the guide store, started activities, bottom
 * sheets and view trees. Every helper that idles assumes the choreographer was paused by the
 * calling test.
 */
package org.zenvevex.neshan;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.bottomsheet2.FloatBottomSheetFragment;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.ui.MapView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.tools.guide.Guide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sheetbase.BaseBottomSheet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: the main looper run frame by frame (the tests pause the
 * choreographer, so that animations take their time), waiting for the server's and the
 * database's threads, and the texts shown.
 */
public class Screens {
    /**
     * Advances the main looper one 16 ms frame at a time until at least millis has passed, so the
     * total rounds up to a multiple of 16: idle(100) runs 7 frames (112 ms) and idle(0) runs none.
     */
    public static void idle(long millis) {
        for (long time = 0; time < millis; time += 16)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /**
     * Idles until the condition holds, for at most about 6 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time for other threads, then runs one frame of looper
        // time; 300 rounds make the 6 s. The condition is checked once more after the loop, so a
        // timeout fails with an assertion instead of returning quietly.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(16);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits, for at most about 10 s, until no thread is running the app's code, a call or a task
     * any more, and runs what they handed the main thread. A test ends with this: an answer that
     * reached the main looper while Robolectric set up the next test would run before that test
     * has an application, and fail it.
     */
    public static void settle() throws InterruptedException {
        // Three quiet rounds in a row end the wait, and any busy round resets the count to 0. The
        // cap of 500 rounds of 20 ms (about 10 s) ends it without failing.
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            Thread.sleep(20);
            // Work already posted to the main looper counts as busy.
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            // Only other threads that are running or blocked are looked at; waiting or sleeping
            // threads never count, whatever their stack.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                if (thread.getKey() != Thread.currentThread() && (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED))
                    for (StackTraceElement frame : thread.getValue())
                        busy |= isWork(frame.getClassName());
            quiet = busy ? 0 : quiet + 1;
            // Each round runs one frame, so results handed to the main thread get run, and they
            // may start more work for later rounds to see.
            idle(16);
        }
    }

    /**
     * Per-class-name results of isWork, so the file lookup happens once per name.
     */
    private static final Map<String, Boolean> WORK = new HashMap<>();

    /** Whether the frame is the app's own code, an AsyncTask, or a server call. */
    private static boolean isWork(String className) {
        // A class counts as the app's own when its compiled file exists under target/classes,
        // relative to the working directory. Nested classes match as well, since their $ names are
        // kept in the path.
        return WORK.computeIfAbsent(className, name -> name.startsWith("android.os.AsyncTask") || name.startsWith("okhttp3.RealCall") || name.startsWith("retrofit2.")
                || new File("target/classes/" + name.replace('.', '/') + ".class").exists());
    }

    /**
     * Presses the map at the position for the time, lets go, and waits out the double-tap time.
     */
    public static void touch(MapView mapView, MapPos pos, long pressMillis) {
        // The press lands on the position's screen point under the current camera.
        ScreenPos onScreen = mapView.mapToScreen(pos);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, onScreen.getX(), onScreen.getY(), 0));
        idle(pressMillis);
        // The up event keeps the down's time as its down time and takes the current uptime as its
        // event time, so the press lasts pressMillis rounded up to 16 ms frames. Idling 400 ms
        // afterwards waits out the double-tap time.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, onScreen.getX(), onScreen.getY(), 0));
        idle(400);
    }

    /**
     * Marks the search screen's guide, which holds the search back while it shows, as seen.
     */
    public static void markSearchGuideSeen() {
        // Stored under the fragment's class name, the same kind of key GuideTest uses for the
        // routing screen.
        Guide.setShowedGuideOnce(RuntimeEnvironment.getApplication(), SearchFloatFragment.class.getName());
    }

    /**
     * The next activity the app started, taken off the list, or null.
     */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The activity's bottom sheet fragment, or null.
     */
    public static FloatBottomSheetFragment sheet(FragmentActivity activity) {
        // Found by the tag that is its own class name.
        return (FloatBottomSheetFragment) activity.getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
    }

    /**
     * The sheet shown in the activity's bottom sheet fragment, or null.
     */
    public static BaseBottomSheet inner(FragmentActivity activity) {
        // sheet() is looked up twice; the cast to BaseBottomSheet throws if the inner fragment is
        // of another type.
        return sheet(activity) == null ? null : (BaseBottomSheet) sheet(activity).getBottomSheet().getInnerFragment();
    }

    /**
     * The texts of the shown text views under the view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be shown, so a hidden subtree adds nothing,
        // though it is still walked. The order is depth first, with a parent before its children.
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * The text view under the view with the text, or null.
     */
    public static TextView find(View view, String text) {
        // Unlike texts, hidden views match too; the text must be exactly equal, and the first
        // match in depth-first order is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
