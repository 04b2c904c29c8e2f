/*
 * Runs deletes and updates on the connection ApiClient gives. validate acts on one place; clearAll
 * first empties the cache and the shared location preferences, then removes the personal layer's
 * places and all reports and notifications. SQL errors are printed and not passed on, so callers
 * never learn of a failure.
 */
package db;

import android.content.Context;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import api.ApiClient;
import components.LocationStore;
import places.Place;

/**
 * Changes to the stored places of the local database, and the removal of the user's local data.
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
            // For an invalid place, its metadata rows go before its points row, so no details are
            // left for an id that no longer exists.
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

    /**
     * Empties the app's cache folder.
     */
    public void clearCache() {
        File[] files = context.getCacheDir().listFiles();
        // listFiles gives null when the folder cannot be listed, and the empty array then makes
        // this loop a no-op.
        for (File file : files == null ? new File[0] : files)
            file.delete();
    }

    /**
     * The user's own data goes: the cache, the personal places, the reports, the notifications and
     * the players' locations.
     */
    public void clearAll() {
        clearCache();
        context.getSharedPreferences(LocationStore.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        try {
            Connection connection = ApiClient.getConnection(context);
            // Order matters: the first statement finds the personal places through points, so it
            // must run while those rows still exist; swapped, it would match nothing and leave
            // their metadata behind.
            for (String sql : new String[]{"DELETE FROM metadata WHERE point_id IN (SELECT id FROM points WHERE layer_id = ?)", "DELETE FROM points WHERE layer_id = ?"}) {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setInt(1, Place.PERSONAL);
                    statement.executeUpdate();
                }
            }
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM reports");
                statement.executeUpdate("DELETE FROM notifications");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
