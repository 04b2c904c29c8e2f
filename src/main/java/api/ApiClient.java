package api;

import android.content.Context;

import org.h2gis.functions.factory.H2GISFunctions;
import org.zenvevex.neshan.yazd.R;

import utils.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ApiClient {
    private static Connection connection;
    private static String connectionPath;

    /**
     * The local map database, H2 with the H2GIS functions, in the app's files. Its first open
     * creates the tables and their rows from res/raw/database.sql. The connection stays open and
     * is shared.
     */
    public static synchronized Connection getConnection(Context context) throws SQLException {
        File file = new File(context.getFilesDir(), "map");
        if (connection != null && !connection.isClosed() && file.getPath().equals(connectionPath))
            return connection;
        boolean created = !new File(file.getPath() + ".mv.db").exists();
        Connection opened = new org.h2.Driver().connect("jdbc:h2:" + file.getAbsolutePath(), new Properties());
        if (created) {
            H2GISFunctions.load(opened);
            try (Statement statement = opened.createStatement()) {
                statement.execute(StringUtils.readRawResource(context, R.raw.database));
            }
        }
        connection = opened;
        connectionPath = file.getPath();
        return connection;
    }
}
