/*
 * Helpers for map and UI bitmaps. They turn an Android bitmap into a Carto bitmap, and draw round
 * markers, one-line text and rotated images onto new ARGB_8888 bitmaps. They also write a bitmap
 * to a PNG file or to a JPEG Base64 string. Each method stands alone and returns a new bitmap or
 * output.
 */
package utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public class BitmapUtils {
    public static com.carto.graphics.Bitmap toCartoBitmap(Bitmap bitmap) {
        // Pixels are copied with the width as the row stride, so the array holds width times
        // height ARGB ints in row order. For example, a 40x40 bitmap gives 1600 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new com.carto.graphics.Bitmap(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /**
     * A round marker in the colour, with the icon tinted in the middle.
     */
    public static Bitmap createMarker(Context context, Bitmap icon, int iconColorRes, int color) {
        int size = ViewUtils.dpToPx(context, 40);
        Bitmap marker = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The circle's radius is half the side, so it touches all four edges of the square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_ATOP keeps the icon's alpha but takes the colour from the filter, so the icon's
        // shape is drawn in iconColorRes. The filter is set after the circle is drawn, so the
        // circle keeps its own colour.
        paint.setColorFilter(new PorterDuffColorFilter(context.getColor(iconColorRes), PorterDuff.Mode.SRC_ATOP));
        // Insetting by a quarter on each side fits the icon into the middle half. For a size of
        // 120, the icon box runs from 30 to 90.
        int inset = size / 4;
        canvas.drawBitmap(icon, null, new Rect(inset, inset, size - inset, size - inset), paint);
        return marker;
    }

    public static Bitmap createMarkerFromRes(Context context, Bitmap icon, int iconColorRes, int colorRes) {
        return createMarker(context, icon, iconColorRes, context.getColor(colorRes));
    }

    /**
     * Stores the bitmap as dir/name.png.
     */
    public static void saveBitmap(Bitmap bitmap, String dir, String name) throws IOException {
        // The result of mkdirs is not checked. If the folder cannot be made, opening the stream
        // throws an IOException.
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String toBase64(Context context, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent areas do not survive. NO_WRAP gives one line
        // with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The text in one line, in the size in px, the colour and the typeface, on a transparent bitmap.
     */
    public static Bitmap textToBitmap(String text, float size, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(typeface);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width is the measured advance and the height is the span from ascent to descent.
        // Both are rounded up and kept at least 1, so an empty string still gives a valid 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))), Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent)), Bitmap.Config.ARGB_8888);
        // ascent is negative, so drawing at -ascent puts the baseline just far enough down for the
        // glyph tops to fit.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * The bitmap turned clockwise by the degrees about its middle, in a bitmap of its size.
     */
    public static Bitmap rotate(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        // Rotating about the centre inside a canvas of the same size clips whatever turns outside
        // it. For example, a 100x50 bitmap turned 90 degrees loses its two ends.
        matrix.postRotate(degree, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG smooths the resampled pixels of the rotated image.
        new Canvas(rotated).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return rotated;
    }
}
