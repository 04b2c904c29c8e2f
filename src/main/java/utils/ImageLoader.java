package utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Loads images from addresses into views.
 */
public class ImageLoader {
    public static Picasso with(Context context) {
        return Picasso.with(context);
    }
}
