/*
 * Wraps Picasso to put images into views. loadAvatar resolves the user id on the calling thread,
 * then posts the view update to the main thread, where views must be touched.
 */
package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import account.SettingsManager;
import config.Settings;

/**
 * Loads images from addresses into views.
 */
public class ImageLoader {
    public static Picasso with(Context context) {
        return Picasso.with(context);
    }

    /**
     * A user's picture from the server, the placeholder until it comes or when there is none. A
     * user id of -1 is the signed-in user. It may be called from any thread.
     */
    public static void loadAvatar(Context context, ImageView view, int userId, int placeholderRes) {
        // -1 is replaced by the stored user id before posting, so the settings are read on the
        // caller's thread.
        int id = userId == -1 ? SettingsManager.getInstance(context).getUserId() : userId;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any id of 0 or less, whether passed in or read from settings, shows only the
            // placeholder and makes no request.
            if (id > 0)
                with(context).load(Settings.SERVER_URL + "avatar/" + id).placeholder(placeholderRes).into(view);
            else
                view.setImageResource(placeholderRes);
        });
    }
}
