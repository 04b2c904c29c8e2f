/*
 * Opens the app's screens. Almost all go through one InfoActivity: intent puts the screen's name
 * under InfoActivity.SCREEN, adds the caller's extras as name and value pairs, and open starts it.
 * Settings and the layers list have their own activities, sign-in runs through LoginFlow, and
 * checkConnection hands off to PingService.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.carto.core.MapPos;

import host.BottomSheetHost;

import org.zenvevex.neshan.activities.LayersActivity;

import account.SettingsManager;

import app.lanverel.ReviewPoint;
import app.lanverel.RoadError;

import java.util.ArrayList;

import services.LoginFlow;

import org.zenvevex.neshan.activities.InfoActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.services.PingService;

public class ConnectionHelper {
    /**
     * Pings the server again, in the background, until it answers.
     */
    public static void checkConnection(Activity activity) {
        PingService.start(activity);
    }

    public static void startAddPlace(Context context, int mode, double x, double y, int poiId, int layerId, float zoom, float rotation, double focusX, double focusY) {
        // Every number here reaches InfoActivity as text, so the screen must parse it back; for
        // example, zoom 15.5f becomes "15.5" and poiId 12 becomes "12".
        open(context, "add_place", "mode", mode, "x", x, "y", y, "poi_id", poiId, "layer_id", layerId, "zoom", zoom, "rotation", rotation, "focus_x", focusX, "focus_y", focusY);
    }

    public static void openEditor(Context context, int mode, double x, double y, int poiId, int layerId, float zoom, float rotation, double focusX, double focusY) {
        open(context, "editor", "mode", mode, "x", x, "y", y, "poi_id", poiId, "layer_id", layerId, "zoom", zoom, "rotation", rotation, "focus_x", focusX, "focus_y", focusY);
    }

    public static void openAt(Context context, MapPos pos) {
        open(context, "open_at", "x", pos.getX(), "y", pos.getY());
    }

    public static void requestValidation(BottomSheetHost host, int poiId) {
        // host must also be a Context, or the cast throws ClassCastException.
        open((Context) host, "validation", "poi_id", poiId);
    }

    public static void openReport(Activity activity, int poiId, String title) {
        open(activity, "report", "poi_id", poiId, "title", title);
    }

    /**
     * Opens the screen with what it is handed, as name and value pairs.
     */
    static void open(Context context, String screen, Object... extras) {
        context.startActivity(intent(context, screen, extras));
    }

    /**
     * Lists go as they are, other values as text.
     */
    static Intent intent(Context context, String screen, Object... extras) {
        Intent intent = new Intent(context, InfoActivity.class).putExtra(InfoActivity.SCREEN, screen);
        // Extras must come in pairs of a String name and a value; an odd count makes extras[i + 1]
        // run past the end and throw.
        for (int i = 0; i < extras.length; i += 2) {
            // An ArrayList goes in as a Serializable extra, so its elements must be serializable
            // too; a null value is not an ArrayList and becomes the text "null".
            if (extras[i + 1] instanceof ArrayList)
                intent.putExtra((String) extras[i], (ArrayList<?>) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], String.valueOf(extras[i + 1]));
        }
        return intent;
    }

    /**
     * The sign-in; a new account restarts the app.
     */
    public static void openLogin(Activity activity) {
        new LoginFlow(activity, () -> AppUtils.restartApp(activity)).show();
    }

    public static void openProfile(Activity activity) {
        AccountUtils.openProfile(activity, SettingsManager.getInstance(activity).getUserId());
    }

    public static void openSettings(Activity activity, boolean advanced) {
        // "advanced" goes in as a real boolean extra here, unlike the text extras of the
        // InfoActivity screens.
        activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("advanced", advanced));
    }

    /**
     * context must be an Activity; the result comes back to its onActivityResult with requestCode,
     * and the history screen gets no extras.
     */
    public static void openHistory(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(intent(context, "history"), requestCode);
    }

    public static void openLeaderBoard(Context context) {
        open(context, "leaderboard");
    }

    public static void openFeedback(Context context) {
        open(context, "feedback");
    }

    public static void openNotifications(Context context) {
        open(context, "notifications");
    }

    public static void openInfo(Context context) {
        open(context, "info");
    }

    /**
     * The offline layers; the chosen one is handed back to the map.
     */
    public static void openLayers(Context context) {
        ((Activity) context).startActivityForResult(new Intent(context, LayersActivity.class), LayersActivity.REQUEST);
    }

    public static void startPointReview(Context context, ArrayList<ReviewPoint> points, double x, double y) {
        // The list of points is passed whole as one extra, while x and y become text.
        open(context, "point_review", "points", points, "x", x, "y", y);
    }

    public static void startRoadErrorReview(Context context, ArrayList<RoadError> roadErrors, double x, double y) {
        open(context, "road_error_review", "road_errors", roadErrors, "x", x, "y", y);
    }

    public static void startValidation(Context context, ArrayList<Integer> ids) {
        // ids goes through the list branch of intent, unlike requestValidation, which sends a
        // single poi_id as text to the same screen.
        open(context, "validation", "ids", ids);
    }
}
