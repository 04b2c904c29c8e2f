/*
 * Runs one COUNT query over the notifications table through ApiClient's connection and returns the
 * number. It gives 0 for an empty result or for any SQL error, which is printed.
 */
package notifications;

import android.content.Context;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import api.ApiClient;

/**
 * Counts the notifications of the local database that the user has not seen.
 */
public class NotificationCounter {
    private final Context context;

    public NotificationCounter(Context context) {
        this.context = context;
    }

    public int getUnseenCount() {
        try (Statement statement = ApiClient.getConnection(context).createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM notifications WHERE seen = FALSE")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
