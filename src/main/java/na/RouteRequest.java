/*
 * Parses the link's encoded scheme-specific part by hand. Text before the first '?' is the path,
 * and the rest is split on '&' into key=value pairs that are decoded one by one. Coordinates come
 * from a leading lat,lng matched by LAT_LNG and are projected into the map projection; names are
 * the text inside parentheses. All fields are set before the constructor posts the callback.
 */
package na;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.carto.core.MapPos;

import config.Settings;

import org.zenvevex.carto.map.android.view.MapView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A place or a route that another app asks for. A link with daddr (and optionally saddr), each
 * "lat,lng(name)", asks for a route; any other link, such as geo:lat,lng or geo:0,0?q=lat,lng(name),
 * asks for a place, with the point's id in an optional id parameter. The callback gets the request
 * on the UI thread.
 */
public class RouteRequest {
    /**
     * Matches a signed decimal latitude and longitude at the start, with spaces allowed around the
     * comma: "35.7, 51.4(Home)" gives 35.7 and 51.4.
     */
    private static final Pattern LAT_LNG = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)");
    /**
     * Greedy, so the name runs from the first '(' to the last ')'.
     */
    private static final Pattern NAME = Pattern.compile("\\((.*)\\)");

    public enum RouteRequestType {
        direction,
        point
    }

    public interface Callback {
        void onRouteRequest(RouteRequest request);
    }

    public RouteRequestType type = RouteRequestType.point;
    public MapPos position;
    public MapPos origin;
    public String destinationName;
    public String originName;
    public int pointId;

    public RouteRequest(Activity activity, Intent intent, Callback callback) {
        // Splitting the still-encoded text keeps an escaped '?' or '&' inside a value from cutting
        // it. With no data the part is empty, and the request stays a point with a null position.
        String part = intent.getData() == null ? "" : intent.getData().getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String path = Uri.decode(query >= 0 ? part.substring(0, query) : part);
        Map<String, String> params = new HashMap<>();
        if (query >= 0) {
            for (String pair : part.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                // Pairs with no '=' or an empty key are dropped; a repeated key keeps its last
                // value.
                if (equals > 0)
                    params.put(pair.substring(0, equals), Uri.decode(pair.substring(equals + 1)));
            }
        }
        if (params.containsKey("daddr")) {
            type = RouteRequestType.direction;
            position = toMapPos(params.get("daddr"));
            destinationName = name(params.get("daddr"));
            if (params.containsKey("saddr")) {
                origin = toMapPos(params.get("saddr"));
                originName = name(params.get("saddr"));
            }
        } else {
            // For geo:0,0?q=35.7,51.4(Cafe), the q value gives the position and name. For
            // geo:0,0?q=cafe, with no coordinates in q, the path's 0,0 is projected instead and
            // the name is null.
            String place = params.containsKey("q") ? params.get("q") : path;
            MapPos placePosition = toMapPos(place);
            position = placePosition != null ? placePosition : toMapPos(path);
            destinationName = name(place);
            try {
                // A missing id makes parseInt(null) throw NumberFormatException as well, so both
                // absent and malformed ids give 0.
                pointId = Integer.parseInt(params.get("id"));
            } catch (NumberFormatException e) {
                pointId = 0;
            }
        }
        activity.runOnUiThread(() -> callback.onRouteRequest(this));
    }

    private static MapPos toMapPos(String latLng) {
        Matcher matcher = LAT_LNG.matcher(latLng);
        if (!matcher.find())
            return null;
        // Group 2, the longitude, becomes x, and group 1, the latitude, becomes y before
        // projecting.
        return MapView.projection.fromWgs84(new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1))));
    }

    private static String name(String latLng) {
        Matcher matcher = NAME.matcher(latLng);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Whether the place is in the area the map covers, Settings.AREA.
     */
    public static boolean isInArea(MapPos pos) {
        if (pos == null)
            return false;
        MapPos lonLat = MapView.projection.toWgs84(pos);
        double[] area = Settings.AREA;
        // Settings.AREA is read as minimum longitude, minimum latitude, maximum longitude and
        // maximum latitude in degrees, with the bounds included.
        return lonLat.getX() >= area[0] && lonLat.getY() >= area[1] && lonLat.getX() <= area[2] && lonLat.getY() <= area[3];
    }

    public boolean isInRange() {
        return isInArea(position);
    }

    /**
     * The destination and, when the request gives one, the origin are in the area.
     */
    public boolean isRouteInRange() {
        return isInArea(position) && (origin == null || isInArea(origin));
    }
}
