/*
 * Builds the whole layer in the constructor. It looks for the imported GeoJSON file and, if the
 * file is absent, reads the database rows stored under the same id. Otherwise it parses the
 * features array and adds each geometry in one colour. File, JSON, SQL and runtime errors are
 * printed, and the layer keeps whatever elements were added before the failure.
 */
package ba;

import android.app.Activity;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.zenvevex.carto.map.android.view.MapView;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import api.ApiClient;
import ra.MapLayerUtils;

/**
 * The features of a file the user imported, files/layers/&lt;fileId&gt;.geojson: points, lines and
 * polygons (outer ring) in longitude and latitude. Without a file, the stored places and polygons
 * of the database layer of that id (an offline layer). A broken file gives an empty layer.
 */
public class UserLayer extends LocalVectorDataSource {
    /**
     * ARGB with alpha 0xcc, that is 204/255 or about 80%. Polygons mask it with 0x66ffffff, giving
     * alpha 0x44, that is 68/255 or about 27%.
     */
    private static final int COLOR = 0xcc7b1fa2;

    public UserLayer(Activity activity, int fileId) {
        super(MapView.projection);
        try {
            // Relative to the app's private files directory, for example layers/7.geojson for id
            // 7.
            File file = new File(activity.getFilesDir(), "layers/" + fileId + ".geojson");
            if (!file.exists()) {
                addStoredPlaces(activity, fileId);
                return;
            }
            JSONArray features;
            try (Scanner scanner = new Scanner(file, "UTF-8")) {
                // The \A delimiter makes the whole file a single token. An empty file makes next()
                // throw NoSuchElementException, a RuntimeException caught below, which leaves the
                // layer empty.
                features = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("features");
            }
            // Features are added in order; one that throws ends the loop but keeps those already
            // added.
            for (int i = 0; i < features.length(); i++)
                addGeometry(features.getJSONObject(i).getJSONObject("geometry"));
        } catch (IOException | RuntimeException | JSONException | SQLException e) {
            e.printStackTrace();
        }
    }

    private void addGeometry(JSONObject geometry) throws JSONException {
        // Read before the switch, so a geometry without a coordinates array throws JSONException
        // even when its type is one that isn't drawn.
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        // Only Point, LineString and Polygon are drawn; any other type is skipped without error.
        switch (geometry.getString("type")) {
            case "Point":
                PointStyleBuilder pointStyle = new PointStyleBuilder();
                pointStyle.setColor(new Color(COLOR));
                add(new Point(toMapPos(coordinates), pointStyle.buildStyle()));
                break;
            case "LineString":
                LineStyleBuilder lineStyle = new LineStyleBuilder();
                lineStyle.setColor(new Color(COLOR));
                add(new Line(toMapPoses(coordinates), lineStyle.buildStyle()));
                break;
            case "Polygon":
                PolygonStyleBuilder polygonStyle = new PolygonStyleBuilder();
                polygonStyle.setColor(new Color(COLOR & 0x66ffffff));
                // Only ring 0, the outer ring, is used; any later rings are ignored.
                add(new Polygon(toMapPoses(coordinates.getJSONArray(0)), polygonStyle.buildStyle()));
                break;
        }
    }

    private void addStoredPlaces(Activity activity, int layerId) throws SQLException {
        PointStyleBuilder pointStyle = new PointStyleBuilder();
        pointStyle.setColor(new Color(COLOR));
        // These x and y values are used as map positions as stored, with no WGS84 conversion.
        try (PreparedStatement statement = ApiClient.getConnection(activity).prepareStatement("SELECT ST_X(GEOMETRY) AS x, ST_Y(GEOMETRY) AS y FROM points WHERE layer_id = ?")) {
            statement.setInt(1, layerId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next())
                    add(new Point(new MapPos(rs.getDouble("x"), rs.getDouble("y")), pointStyle.buildStyle()));
            }
        }
        // The connection is wrapped so the result set unwraps to SpatialResultSet and getGeometry
        // can read the polygons.
        try (PreparedStatement statement = SFSUtilities.wrapConnection(ApiClient.getConnection(activity)).prepareStatement("SELECT GEOMETRY FROM polygons WHERE layer_id = ?")) {
            statement.setInt(1, layerId);
            try (SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class)) {
                while (rs.next()) {
                    MapPosVector poses = new MapPosVector();
                    // Each vertex of the stored geometry becomes a map position as stored, in the
                    // order the geometry lists them.
                    for (Coordinate coordinate : rs.getGeometry("GEOMETRY").getCoordinates())
                        poses.add(new MapPos(coordinate.x, coordinate.y));
                    add(MapLayerUtils.createPolygon(COLOR & 0x66ffffff, poses));
                }
            }
        }
    }

    private static MapPos toMapPos(JSONArray lonLat) throws JSONException {
        // GeoJSON lists longitude first, so index 0 is x. Any third value, such as altitude, is
        // ignored, and fromWgs84 converts degrees to the map projection.
        return MapView.projection.fromWgs84(new MapPos(lonLat.getDouble(0), lonLat.getDouble(1)));
    }

    private static MapPosVector toMapPoses(JSONArray positions) throws JSONException {
        // For example, [[lon1, lat1], [lon2, lat2]] becomes two projected positions in the same
        // order.
        MapPosVector poses = new MapPosVector();
        for (int i = 0; i < positions.length(); i++)
            poses.add(toMapPos(positions.getJSONArray(i)));
        return poses;
    }
}
