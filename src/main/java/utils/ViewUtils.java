package utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import android.content.Context;

public class ViewUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the view up by the distance and back, over the duration in ms.
     */
    public static void animateView(View view, int duration, int distance) {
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
            return new BitmapDrawable(Resources.getSystem(), bitmap);
        }
    }

    /**
     * Sets the typeface on every text in the group.
     */
    public static void applyFont(ViewGroup group, Typeface typeface) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                ((TextView) child).setTypeface(typeface);
            else if (child instanceof ViewGroup)
                applyFont((ViewGroup) child, typeface);
        }
    }

    /**
     * Fades the view in over the duration in ms.
     */
    public static void animateExpand(View view, int duration) {
        view.setAlpha(0);
        view.animate().alpha(1).setDuration(duration);
    }

    public static void expand(View view, int duration, Runnable onEnd) {
        view.setVisibility(View.VISIBLE);
        animateExpand(view, duration);
        view.animate().withEndAction(onEnd);
    }

    /**
     * Fades the view out; onEnd then hides it.
     */
    public static void collapse(View view, int duration, Runnable onEnd) {
        view.animate().alpha(0).setDuration(duration).withEndAction(() -> {
            view.setAlpha(1);
            onEnd.run();
        });
    }
}
