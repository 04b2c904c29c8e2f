package org.zenvevex.neshan;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * What the screen tests share: the main looper run frame by frame (the tests pause the
 * choreographer, so that animations take their time), waiting for the server's and the
 * database's threads, and the texts shown.
 */
public class Screens {
    public static void idle(long millis) {
        for (long time = 0; time < millis; time += 16)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /**
     * Idles until the condition holds, for at most about 6 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(16);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Presses the map at the position for the time, lets go, and waits out the double-tap time.
     */
    public static void touch(View mapView, MapPos pos, long pressMillis) {
        ScreenPos onScreen = ((com.carto.ui.MapView) mapView).mapToScreen(pos);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, onScreen.getX(), onScreen.getY(), 0));
        idle(pressMillis);
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, onScreen.getX(), onScreen.getY(), 0));
        idle(400);
    }

    /**
     * The texts of the shown text views under the view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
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
