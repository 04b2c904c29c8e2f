package utils;

import com.carto.core.MapPos;

public class GeoUtils {
    /**
     * The straight distance between two positions, in their own units.
     */
    public static double distance(MapPos a, MapPos b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
}
