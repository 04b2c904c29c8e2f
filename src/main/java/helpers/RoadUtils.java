/*
 * Maps a road's highway tag to a display word and builds an icon name from the tag; findPlace only
 * forwards to Place.findNear.
 */
package helpers;

import android.app.Activity;

import com.carto.core.MapPos;

import places.Place;

/**
 * Names and icons of road types, and the stored place at a position.
 */
public class RoadUtils {
    /**
     * The stored place within 30 m of the position, or null; it reads the database, so it runs off
     * the UI thread.
     */
    public static Place findPlace(Activity activity, MapPos pos) {
        return Place.findNear(activity, pos);
    }

    public static String getTypeName(String highway) {
        if (highway == null)
            return "معبر";
        switch (highway) {
            case "motorway":
            case "trunk":
                return "بزرگراه";
            case "residential":
            case "service":
                return "کوچه";
            case "footway":
            case "pedestrian":
                return "پیاده\u200cرو";
            default:
                return "خیابان";
        }
    }

    public static String getIconName(String highway) {
        return "road_" + highway;
    }
}
