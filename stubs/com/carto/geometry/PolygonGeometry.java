/* Stand-in for the Carto mobile map SDK (not served): a polygon's positions. */
package com.carto.geometry;

import com.carto.core.MapPosVector;

public class PolygonGeometry extends Geometry {
    public PolygonGeometry(MapPosVector poses) {
        super(poses);
    }
}
