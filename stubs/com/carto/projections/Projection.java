/* Stand-in for the Carto mobile map SDK (not served): converts between WGS84 (longitude, latitude) and map units. */
package com.carto.projections;

import com.carto.core.MapPos;

public abstract class Projection {
    public abstract MapPos fromWgs84(MapPos lonLat);

    public abstract MapPos toWgs84(MapPos pos);
}
