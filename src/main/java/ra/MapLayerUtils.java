/*
 * Helpers for the Carto map view: swapping the base tile layer, building filled polygons and
 * circle outlines, and setting the map style, which applyStyle also records in MainActivity2's
 * MapStyle so the activity knows the current key.
 */
package ra;

import android.app.Activity;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.graphics.Color;
import com.carto.layers.Layers;
import com.carto.layers.RasterTileLayer;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.core.LayerItem;

public class MapLayerUtils {
    /**
     * The base map's tiles go at the bottom of the map, in place of the base layer shown before.
     */
    public static void setBaseLayer(Activity activity, MapView mapView, LayerItem item) {
        // Tiles are requested for zoom levels 0 to 19 from the item's URL.
        RasterTileLayer layer = new RasterTileLayer(new HTTPTileDataSource(0, 19, item.getUrl()));
        Layers layers = mapView.getLayers();
        // Only a raster tile layer at index 0 counts as the earlier base; anything else there
        // stays, and the new layer goes beneath it.
        if (layers.count() > 0 && layers.get(0) instanceof RasterTileLayer)
            layers.set(0, layer);
        else
            layers.insert(0, layer);
    }

    public static Polygon createPolygon(int argb, MapPosVector poses) {
        PolygonStyleBuilder styleBuilder = new PolygonStyleBuilder();
        // The int is handed to Carto's Color as a packed ARGB value.
        styleBuilder.setColor(new Color(argb));
        return new Polygon(poses, styleBuilder.buildStyle());
    }

    /**
     * A circle of radius metres on the ground around center, as 36 map positions. Web Mercator
     * stretches lengths by 1 / cos(latitude), so the radius in map units is stretched too.
     */
    public static MapPosVector createCircle(MapPos center, int radius) {
        // Example: at latitude 60° the cosine is 0.5, so a 100 m radius becomes 200 map units.
        double mapRadius = radius / Math.cos(Math.toRadians(MapView.projection.toWgs84(center).getY()));
        MapPosVector poses = new MapPosVector();
        // One point every 10 degrees, starting due east of the centre and turning
        // counterclockwise.
        for (int i = 0; i < 36; i++) {
            double angle = Math.toRadians(i * 10);
            poses.add(new MapPos(center.getX() + mapRadius * Math.cos(angle), center.getY() + mapRadius * Math.sin(angle)));
        }
        return poses;
    }

    /**
     * A map style, by its key: "default", or the navigator's "navigatorDark" (night) and
     * "navigatorLight" (day).
     */
    public static class MapStyle {
        public String key = "default";
    }

    /**
     * Draws the map in the style of the key, which becomes the activity's map style. The stand-in
     * map shows the style as its background; p3 and p4 change nothing on it.
     */
    public static void applyStyle(Activity activity, MapView mapView, String key, boolean p3, boolean p4) {
        // Any key other than the two navigator keys gets the default colour; the activity must be
        // a MainActivity2.
        mapView.setBackgroundColor("navigatorDark".equals(key) ? 0xff263238 : "navigatorLight".equals(key) ? 0xfffafafa : 0xfff2efe9);
        ((MainActivity2) activity).getMapStyle().key = key;
    }

    /**
     * Applies the style again, as after a change of day and night.
     */
    public static void reloadStyle(Activity activity, MapView mapView, String key, boolean p3, boolean p4) {
        // Nothing beyond applyStyle is redone.
        applyStyle(activity, mapView, key, p3, p4);
    }
}
