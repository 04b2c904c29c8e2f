package icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import aa.BusStationRequest;

import api.ApiClient;

import com.carto.core.MapPos;

import org.zenvevex.neshan.yazd.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IconUtil {
    /**
     * The stored point with this id, its layer's table as type, or null when there is none.
     */
    public static BusStationRequest getItem(Context context, int id) {
        try (PreparedStatement statement = ApiClient.getConnection(context).prepareStatement(
                "SELECT points.id, ST_X(ST_CENTROID(points.GEOMETRY)) AS x, ST_Y(ST_CENTROID(points.GEOMETRY)) AS y, layers.`table` AS type,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'title') AS title,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'address') AS address"
                        + " FROM points JOIN layers ON layers.id = points.layer_id WHERE points.id = ?")) {
            statement.setInt(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next())
                    return new BusStationRequest(rs.getInt("id"), new MapPos(rs.getDouble("x"), rs.getDouble("y")),
                            rs.getString("title"), rs.getString("address"), rs.getString("type"), "POI");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The drawable ic_&lt;type&gt;, or the plain marker for types without one.
     */
    public static Drawable getTypeIcon(Context context, String type) {
        int id = context.getResources().getIdentifier("ic_" + type, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id != 0 ? id : R.drawable.ic_marker);
    }

    /**
     * The string type_&lt;type&gt;, or "" for types without one.
     */
    public static String getTypeTitle(Context context, String type) {
        int id = context.getResources().getIdentifier("type_" + type, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
