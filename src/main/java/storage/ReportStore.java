/*
 * Counts the error reports stored for one place. It runs a parameterised COUNT query on the
 * connection that ApiClient gives for the context.
 */
package storage;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import api.ApiClient;

/**
 * The errors reported on places, kept in the local database.
 */
public class ReportStore {
    private final Context context;

    public ReportStore(Context context) {
        this.context = context;
    }

    public int countReports(int pointId) {
        try (PreparedStatement statement = ApiClient.getConnection(context).prepareStatement("SELECT COUNT(*) FROM reports WHERE point_id = ?")) {
            statement.setInt(1, pointId);
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT(*) returns one row; the 0 covers an empty result. A database error also
                // gives 0, so callers see no difference between an error and no reports.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
