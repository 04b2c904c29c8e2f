/*
 * Static helpers around the Android platform: network and server checks, the location permission,
 * clipboard, sharing, installed packages, the stored token, opening system settings and restarting
 * the main screen. Each works on the Activity or Context it is given and keeps no state of its
 * own.
 */
package helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.yazd.R;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * This request code is passed to requestPermissions, and the activity's permission result
     * callback receives it back to tell this request apart.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 7001;

    /**
     * Pings the server off the UI thread and waits at most 3 s for the answer.
     */
    public static boolean isServerReachable(Activity activity) {
        FutureTask<Boolean> ping = new FutureTask<>(PingService::ping);
        // The ping runs on its own thread so this method can wait for it with a timeout, but the
        // caller still blocks for up to 3 s.
        new Thread(ping).start();
        try {
            return ping.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null network info means there is no active network at all.
        return network != null && network.isConnected();
    }

    public static void openNetworkSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Without the location permission this asks for it and returns false.
     */
    public static boolean checkLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The answer arrives later through the activity's callback, so false here means "not yet",
        // and the caller must try again once the permission is granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        return false;
    }

    public static void copyToClipboard(Activity activity, String text, String label) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
        // The toast shows the copied text itself, not the label.
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareText(Activity activity, String text, String title) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title));
    }

    /**
     * The signed-in user's token for the server, or "" without one.
     */
    public static String getToken(Context context) {
        // The token lives under "token" in the private preferences file "account".
        return context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", "");
    }

    /**
     * Opens the system's location settings, where the user turns location on.
     */
    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Opens the main screen afresh, closing the others.
     */
    public static void restartApp(Activity activity) {
        // makeRestartActivityTask clears the task and starts MainActivity2 as its new root, and
        // finish then closes the calling activity too.
        activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, MainActivity2.class)));
        activity.finish();
    }

    /**
     * Offers the app's address to other apps.
     */
    public static void shareApp(Context context) {
        // The server address is inserted into the share_app_text format string.
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, config.Settings.SERVER_URL)), context.getString(R.string.share)));
    }

    /**
     * The volume keys set the guidance's loudness while the screen shows.
     */
    public static void useMediaVolumeKeys(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
