package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.carto.core.MapPos;

import host.BottomSheetHost;

import org.zenvevex.neshan.activities.InfoActivity;
import org.zenvevex.neshan.services.PingService;

public class ConnectionHelper {
    /**
     * Pings the server again, in the background, until it answers.
     */
    public static void checkConnection(Activity activity) {
        PingService.start(activity);
    }

    public static void startAddPlace(Context context, int mode, double x, double y, int poiId, int layerId, float zoom, float rotation, double focusX, double focusY) {
        open(context, "add_place", "mode", mode, "x", x, "y", y, "poi_id", poiId, "layer_id", layerId, "zoom", zoom, "rotation", rotation, "focus_x", focusX, "focus_y", focusY);
    }

    public static void openEditor(Context context, int mode, double x, double y, int poiId, int layerId, float zoom, float rotation, double focusX, double focusY) {
        open(context, "editor", "mode", mode, "x", x, "y", y, "poi_id", poiId, "layer_id", layerId, "zoom", zoom, "rotation", rotation, "focus_x", focusX, "focus_y", focusY);
    }

    public static void openAt(Context context, MapPos pos) {
        open(context, "open_at", "x", pos.getX(), "y", pos.getY());
    }

    public static void requestValidation(BottomSheetHost host, int poiId) {
        open((Context) host, "validation", "poi_id", poiId);
    }

    public static void openReport(Activity activity, int poiId, String title) {
        open(activity, "report", "poi_id", poiId, "title", title);
    }

    /**
     * Opens the screen with what it is handed, as name and value pairs.
     */
    static void open(Context context, String screen, Object... extras) {
        Intent intent = new Intent(context, InfoActivity.class).putExtra(InfoActivity.SCREEN, screen);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra((String) extras[i], String.valueOf(extras[i + 1]));
        context.startActivity(intent);
    }
}
