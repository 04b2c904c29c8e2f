/*
 * Reads places from the local spatial database and writes the user's own ones. load and findNear
 * add a WHERE clause to the shared SELECT, which joins each point to its layer and pulls title and
 * address out of the metadata tables, then hand the SQL and its parameters to first, which turns
 * the first row into a Place. The permission checks compare the stored creator with
 * SettingsManager's current user id and level. A Place keeps its values in memory; update copies
 * back only title, address, verification and editor.
 */
package places;

import android.app.Activity;
import android.content.Context;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import account.SettingsManager;
import api.ApiClient;
import helpers.AccountUtils;

/**
 * A stored place of the local database, with its title, address, icon (its layer's style, else
 * its layer's type), who added and edited it, and whether it is verified. Type 20000 is the
 * user's own (personal) places.
 */
public class Place {
    public static final int PERSONAL = 20000;
    /**
     * Title and address come from metadata rows whose dictionary fieldName is 'title' or
     * 'address'; a point without such a row gets null for it.
     */
    private static final String SELECT = "SELECT points.*, ST_X(points.GEOMETRY) AS x, ST_Y(points.GEOMETRY) AS y, COALESCE(layers.style, layers.`table`) AS icon,"
            + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'title') AS title,"
            + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'address') AS address"
            + " FROM points JOIN layers ON layers.id = points.layer_id";
    private int id, type, creatorId, editorId, remoteId;
    private String title, subtitle, iconName, creatorName, editorName;
    private boolean unverified;
    private MapPos location;

    private Place(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so a missing creator, editor or remote id reads as 0.
        id = rs.getInt("id");
        type = rs.getInt("layer_id");
        title = rs.getString("title");
        subtitle = rs.getString("address");
        iconName = rs.getString("icon");
        creatorId = rs.getInt("creator_id");
        creatorName = rs.getString("creator_name");
        editorId = rs.getInt("editor_id");
        editorName = rs.getString("editor_name");
        remoteId = rs.getInt("remote_id");
        // Any verified value other than 0 counts as verified; NULL reads as 0 and so as
        // unverified.
        unverified = rs.getInt("verified") == 0;
        location = new MapPos(rs.getDouble("x"), rs.getDouble("y"));
    }

    /**
     * The stored place with this id, or null.
     */
    public static Place load(Context context, int id) {
        return first(context, SELECT + " WHERE points.id = ?", statement -> statement.setInt(1, id));
    }

    /**
     * The stored place nearest to the position, within 30 m, or null.
     */
    public static Place findNear(Context context, MapPos pos) {
        // Both ST_MakePoint calls take the same position: the loop sets parameters 1 and 2, then 3
        // and 4, to x and y. Ordering by distance lets first return the nearest.
        return first(context, SELECT + " WHERE ST_Distance(points.GEOMETRY, ST_MakePoint(?, ?)) <= 30 ORDER BY ST_Distance(points.GEOMETRY, ST_MakePoint(?, ?))", statement -> {
            for (int i = 1; i <= 3; i += 2) {
                statement.setDouble(i, pos.getX());
                statement.setDouble(i + 1, pos.getY());
            }
        });
    }

    private interface Parameters {
        void set(PreparedStatement statement) throws SQLException;
    }

    private static Place first(Context context, String sql, Parameters parameters) {
        // The statement and result set are closed on leaving; the connection from ApiClient is not
        // closed here.
        try (PreparedStatement statement = ApiClient.getConnection(context).prepareStatement(sql)) {
            parameters.set(statement);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row is read, so the query's order decides which place comes back.
                return rs.next() ? new Place(rs) : null;
            }
        } catch (SQLException e) {
            // A database error gives null, the same as no match.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the position as one of the user's own places, with the title.
     */
    public static void savePersonal(Context context, String title, MapPos pos) {
        try {
            Connection connection = ApiClient.getConnection(context);
            int id;
            // The new point id is one more than the largest stored, or 1 in an empty table.
            try (ResultSet rs = connection.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM points")) {
                rs.next();
                id = rs.getInt(1);
            }
            // The point is stored as verified, owned by the current user, in layer PERSONAL, with
            // its position in SRID 3857; its title goes into a metadata row for the same id.
            try (PreparedStatement point = connection.prepareStatement("INSERT INTO points (id, layer_id, verified, creator_id, GEOMETRY) VALUES (?, ?, 1, ?, ST_SetSRID(ST_MakePoint(?, ?), 3857))");
                 PreparedStatement meta = connection.prepareStatement("INSERT INTO metadata (id, point_id, dic_id, value) VALUES ((SELECT COALESCE(MAX(id), 0) + 1 FROM metadata), ?, 1, ?)")) {
                point.setInt(1, id);
                point.setInt(2, PERSONAL);
                point.setInt(3, SettingsManager.getInstance(context).getUserId());
                point.setDouble(4, pos.getX());
                point.setDouble(5, pos.getY());
                point.executeUpdate();
                meta.setInt(1, id);
                meta.setString(2, title);
                meta.executeUpdate();
            }
        } catch (SQLException e) {
            // Errors are only printed; the caller is not told whether the place was saved.
            e.printStackTrace();
        }
    }

    /**
     * Reads the place again from the database.
     */
    public void update(Activity activity, int sheetState) {
        // Reloaded by id; if the point is gone or the read fails, this place keeps its old values.
        Place place = load(activity, id);
        if (place != null) {
            title = place.title;
            subtitle = place.subtitle;
            unverified = place.unverified;
            editorId = place.editorId;
            editorName = place.editorName;
        }
    }

    /**
     * Users can take part in checking places that others added.
     */
    public boolean canValidate(Context context) {
        // True for every place the current user did not create.
        return creatorId != SettingsManager.getInstance(context).getUserId();
    }

    public boolean hasValidatePermission(Context context) {
        // Depends only on the user's level, not on the place.
        return SettingsManager.getInstance(context).getUserLevel() >= 3;
    }

    public boolean canEdit(Context context) {
        // Needs a signed-in user who is either of level 2 or more or the place's creator.
        return AccountUtils.isLoggedIn(context) && (SettingsManager.getInstance(context).getUserLevel() >= 2 || creatorId == SettingsManager.getInstance(context).getUserId());
    }

    /**
     * Problems are reported to the server, so only places it knows can be reported.
     */
    public boolean canReport() {
        // A null remote_id reads as 0, so such places cannot be reported.
        return remoteId > 0;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconName() {
        return iconName;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public int getEditorId() {
        return editorId;
    }

    public String getEditorName() {
        return editorName;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public boolean isUnverified() {
        return unverified;
    }

    public MapPos getLocation() {
        return location;
    }
}
