package db;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import api.ApiClient;

/**
 * Changes to the stored places of the local database.
 */
public class LocalDataCleaner {
    private final Context context;

    public LocalDataCleaner(Context context) {
        this.context = context;
    }

    /**
     * A valid place is marked verified; one that is not is removed with its details.
     */
    public void validate(int id, boolean valid) {
        try {
            Connection connection = ApiClient.getConnection(context);
            String[] statements = valid ? new String[]{"UPDATE points SET verified = 1 WHERE id = ?"}
                    : new String[]{"DELETE FROM metadata WHERE point_id = ?", "DELETE FROM points WHERE id = ?"};
            for (String sql : statements) {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setInt(1, id);
                    statement.executeUpdate();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
