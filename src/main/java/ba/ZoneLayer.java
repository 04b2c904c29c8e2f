/*
 * Builds a map data source of filled polygons for one zone. The constructor asks readPolygons for
 * the geometries stored under the layer whose `table` column matches, copies each geometry's
 * coordinates into a MapPosVector, and adds one polygon per geometry in the subclass's colour. All
 * of this is read from the local database while the object is being constructed.
 */
package ba;

import android.content.Context;

import api.ApiClient;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.zenvevex.carto.map.android.view.MapView;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ra.MapLayerUtils;

/**
 * The polygons of a zone, whose layer's `table` is the zone's name, filled with the zone's colour.
 */
public abstract class ZoneLayer extends LocalVectorDataSource {
    /**
     * getZoneColor is called here, before a subclass's own constructor body has run, so the colour
     * must not depend on the subclass's instance fields.
     */
    public ZoneLayer(Context context, String table) throws SQLException {
        super(MapView.projection);
        for (Geometry polygon : readPolygons(context, table)) {
            MapPosVector poses = new MapPosVector();
            for (Coordinate coordinate : polygon.getCoordinates())
                poses.add(new MapPos(coordinate.x, coordinate.y));
            add(MapLayerUtils.createPolygon(getZoneColor(), poses));
        }
    }

    /**
     * ARGB.
     */
    public abstract int getZoneColor();

    /**
     * The zone's polygons in the local database.
     */
    public static List<Geometry> readPolygons(Context context, String table) throws SQLException {
        List<Geometry> polygons = new ArrayList<>();
        // The query fills its numbered parameter ?1 through setString(1, …); closing the statement
        // also closes its result set.
        try (PreparedStatement statement = SFSUtilities.wrapConnection(ApiClient.getConnection(context)).prepareStatement("SELECT polygons.GEOMETRY FROM polygons JOIN layers ON layers.id = polygons.layer_id WHERE layers.`table` = ?1")) {
            statement.setString(1, table);
            SpatialResultSet zones = statement.executeQuery().unwrap(SpatialResultSet.class);
            while (zones.next())
                polygons.add(zones.getGeometry("GEOMETRY"));
        }
        // The list is empty when no layer row has that table name, and the layer then shows
        // nothing.
        return polygons;
    }
}
