/*
 * Asks the database connection from ApiClient for unverified points near a map position and
 * returns their ids, nearest first. The caller gets a list in every case: on a SQLException the
 * trace is printed and whatever ids were read before it are returned. Only the statement and
 * result set are closed here, not the connection.
 */
package utils;

import com.carto.core.MapPos;

import org.zenvevex.neshan.activities.MainActivity2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import api.ApiClient;

/**
 * The stored places that need checking, within 1 km of a position, nearest first.
 */
public class ValidationLoader {
    public static ArrayList<Integer> load(MainActivity2 activity, MapPos position) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (PreparedStatement statement = ApiClient.getConnection(activity).prepareStatement(
                "SELECT id FROM points WHERE verified = 0 AND ST_Distance(GEOMETRY, ST_SetSRID(ST_MakePoint(?1, ?2), 3857)) <= 1000 ORDER BY ST_Distance(GEOMETRY, ST_SetSRID(ST_MakePoint(?1, ?2), 3857))")) {
            // ?1 and ?2 are numbered parameters that appear twice in the query, so binding indexes
            // 1 and 2 once fills both the distance filter and the ordering.
            statement.setDouble(1, position.getX());
            statement.setDouble(2, position.getY());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next())
                    ids.add(rs.getInt("id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ids;
    }
}
