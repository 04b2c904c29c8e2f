package aa;

import com.carto.core.MapPos;

/**
 * A metro line.
 */
public class ExtraMapItem extends BusStationRequest {
    public ExtraMapItem(int id, MapPos position, String name, String description) {
        super(id, position, name, description, "metro", "METRO");
    }
}
