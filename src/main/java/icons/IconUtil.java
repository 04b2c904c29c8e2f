/*
 * Maps an item type to how it looks, and reads one stored point. Icons and titles are found by a
 * resource name built from the type, ic_<type> and type_<type>; getIdentifier returns 0 when no
 * such resource exists. Line and area styles come from a #rrggbb string, and getItem queries the
 * local database through the connection that ApiClient hands out.
 */
package icons;

import android.app.Activity;
import android.graphics.Bitmap;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;

import graphics.ImageUtils;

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
        // The two subqueries pick the point's title and address from its metadata rows by field
        // name; each is null when the point has no such row. ST_CENTROID gives one x,y for
        // whatever geometry the point row holds.
        try (PreparedStatement statement = ApiClient.getConnection(context).prepareStatement(
                "SELECT points.id, ST_X(ST_CENTROID(points.GEOMETRY)) AS x, ST_Y(ST_CENTROID(points.GEOMETRY)) AS y, layers.`table` AS type,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'title') AS title,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'address') AS address"
                        + " FROM points JOIN layers ON layers.id = points.layer_id WHERE points.id = ?")) {
            statement.setInt(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row is read; with none, the method falls through to the null at
                // the end. The type is the layer's table name, and every item made here is marked
                // "POI".
                if (rs.next())
                    return new BusStationRequest(rs.getInt("id"), new MapPos(rs.getDouble("x"), rs.getDouble("y")),
                            rs.getString("title"), rs.getString("address"), rs.getString("type"), "POI");
            }
        } catch (SQLException e) {
            // A database error is printed and ends in the same null as an unknown id.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The drawable ic_&lt;type&gt;, or the plain marker for types without one.
     */
    public static Drawable getIcon(Context context, String type) {
        // A type such as "park" with no ic_park drawable gets id 0 here, and so the plain marker.
        int id = context.getResources().getIdentifier("ic_" + type, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id != 0 ? id : R.drawable.ic_marker);
    }

    public static Bitmap getIconBitmap(Activity activity, String name) {
        return ImageUtils.drawableToBitmap(getIcon(activity, name));
    }

    /**
     * The line in the style's colour (#rrggbb), wider when highlighted.
     */
    public static LineStyle lineStyle(String style, boolean highlight) {
        LineStyleBuilder builder = new LineStyleBuilder();
        // parseColor throws IllegalArgumentException for a string it cannot parse, so the style
        // must be a valid colour.
        builder.setColor(new Color(android.graphics.Color.parseColor(style)));
        builder.setWidth(highlight ? 8 : 4);
        return builder.buildStyle();
    }

    /**
     * The area in the style's colour, half seen through unless highlighted.
     */
    public static PolygonStyle polygonStyle(String style, boolean highlight) {
        int color = android.graphics.Color.parseColor(style);
        PolygonStyleBuilder builder = new PolygonStyleBuilder();
        // Unhighlighted, the alpha byte is replaced by 0x80: #ff0000 parses to 0xffff0000 and
        // becomes 0x80ff0000, the same red at about half opacity. Highlighted, the parsed alpha
        // stays.
        builder.setColor(new Color(highlight ? color : (color & 0x00ffffff) | 0x80000000));
        return builder.buildStyle();
    }

    /**
     * The string type_&lt;type&gt;, or "" for types without one.
     */
    public static String getTypeTitle(Context context, String type) {
        int id = context.getResources().getIdentifier("type_" + type, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    /**
     * The resource of the drawable ic_&lt;type&gt;, or of the plain marker for types without one.
     */
    public static int getIconId(Context context, String type) {
        // Same lookup as getIcon, but returns the id itself for callers that need a resource
        // number, such as the event icon that PoiDataSource passes on.
        int id = context.getResources().getIdentifier("ic_" + type, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.ic_marker;
    }
}
