package utils;

import android.graphics.Bitmap;

public class BitmapUtils {
    public static com.carto.graphics.Bitmap toCartoBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new com.carto.graphics.Bitmap(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }
}
