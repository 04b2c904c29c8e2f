/* Stand-in for the Carto mobile map SDK (not served): the spherical Web Mercator projection, in metres. */
package com.carto.projections;

import com.carto.core.MapPos;

public class EPSG3857 extends Projection {
    private static final double RADIUS = 6378137.0;

    @Override
    public MapPos fromWgs84(MapPos lonLat) {
        double x = Math.toRadians(lonLat.getX()) * RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lonLat.getY()) / 2)) * RADIUS;
        return new MapPos(x, y);
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        double lon = Math.toDegrees(pos.getX() / RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / RADIUS)) - Math.PI / 2);
        return new MapPos(lon, lat);
    }
}
