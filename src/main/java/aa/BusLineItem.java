package aa;

import com.carto.core.MapPos;

/**
 * A bus line, at one of its stations.
 */
public class BusLineItem extends BusStationRequest {
    private final String lineName;

    public BusLineItem(int id, MapPos position, String name, String description, String lineName) {
        super(id, position, name, description, "bus", "BUS");
        this.lineName = lineName;
    }

    public String getLineName() {
        return lineName;
    }
}
