package aa;

import com.carto.core.MapPos;

/**
 * A taxi line.
 */
public class RouteMapItem extends BusStationRequest {
    public RouteMapItem(int id, MapPos position, String name, String description) {
        super(id, position, name, description, "taxi", "TAXI");
    }
}
