/*
 * Android view helpers: density unit conversion, short property and height animations, recursive
 * font setting, downloading an image into a drawable, and the keep-screen-on window flag.
 * Animations take durations in milliseconds and hand completion to a Runnable, so callers chain
 * visibility changes there. applyNavigatorWindow and restoreWindow add and clear the same flag,
 * undoing each other.
 */
package utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import android.content.Context;

public class ViewUtils {
    public static int dpToPx(Context context, float dp) {
        // 16 dp at density 2.0 gives 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        // Division by the float density keeps the fraction until Math.round: 45 px at density 2.0
        // is 22.5, rounded to 23.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the view up by the distance and back, over the duration in ms.
     */
    public static void animateView(View view, int duration, int distance) {
        // A negative translationY moves the view upward. The end action starts the return leg only
        // after the rise ends, so the whole move takes twice the duration.
        view.animate().translationY(-distance).setDuration(duration).withEndAction(() -> view.animate().translationY(0).setDuration(duration));
    }

    /**
     * The image at the address; it downloads, so it runs off the UI thread.
     */
    public static Drawable loadDrawable(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("not an image: " + url);
            // decodeStream returns null for data it cannot decode, and that is turned into an
            // IOException so callers handle one failure type. The try closes the stream in every
            // case.
            return new BitmapDrawable(Resources.getSystem(), bitmap);
        }
    }

    /**
     * Sets the typeface on every text in the group.
     */
    public static void applyFont(ViewGroup group, Typeface typeface) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // instanceof also matches TextView subclasses such as Button and EditText. Nested
            // groups are walked depth first.
            if (child instanceof TextView)
                ((TextView) child).setTypeface(typeface);
            else if (child instanceof ViewGroup)
                applyFont((ViewGroup) child, typeface);
        }
    }

    /**
     * Fades the view in over the duration in ms.
     */
    public static void fadeIn(View view, int duration) {
        // Alpha is set to 0 first, so the fade always starts from transparent even if the view was
        // partly faded.
        view.setAlpha(0);
        view.animate().alpha(1).setDuration(duration);
    }

    public static void fadeIn(View view, int duration, Runnable onEnd) {
        view.setVisibility(View.VISIBLE);
        fadeIn(view, duration);
        // view.animate() returns the view's one ViewPropertyAnimator, so this end action attaches
        // to the fade just set up. Visibility is set first so that the fade can be seen.
        view.animate().withEndAction(onEnd);
    }

    /**
     * Fades the view out; onEnd then hides it.
     */
    public static void fadeOut(View view, int duration, Runnable onEnd) {
        view.animate().alpha(0).setDuration(duration).withEndAction(() -> {
            // Alpha goes back to 1 before onEnd runs. onEnd must hide the view itself, or the view
            // reappears fully opaque.
            view.setAlpha(1);
            onEnd.run();
        });
    }

    /**
     * Opens the view from no height to the height in px over the duration in ms; onEnd runs then.
     */
    public static void expand(View view, int duration, int height, Runnable onEnd) {
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, height, duration, onEnd);
    }

    /**
     * Closes the view to no height over the duration in ms, and hides it.
     */
    public static void collapse(View view, int duration) {
        // Starts from the height currently in the layout params, so a view caught mid-expand
        // collapses from where it is.
        animateHeight(view, view.getLayoutParams().height, 0, duration, () -> view.setVisibility(View.GONE));
    }

    private static void animateHeight(View view, int from, int to, int duration, Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);
        animator.addUpdateListener(a -> {
            // Each frame writes the height into the layout params and requests layout, because
            // changing the params alone does not remeasure the view.
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after a cancel, so onEnd, such as collapse's hiding,
                // still happens.
                onEnd.run();
            }
        });
        animator.start();
    }

    /**
     * The screen stays on while navigating.
     */
    public static void applyNavigatorWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void restoreWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
