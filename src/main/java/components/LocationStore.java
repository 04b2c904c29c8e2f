/*
 * Keeps one store per process over a private preferences file, mapping each player id, as text, to
 * that player's location JSON. setLocation writes the raw string and getLocation parses it back;
 * getLocationTime reduces it to its time.
 */
package components;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The players' last locations, as the server gives them (time in milliseconds, lng and lat in
 * degrees, accuracy in metres), kept in the preferences "locations" by player id.
 */
public class LocationStore {
    public static final String PREFERENCES = "locations";
    private static LocationStore instance;
    private final SharedPreferences preferences;
    private final long sessionStart = System.currentTimeMillis();

    private LocationStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized LocationStore getInstance(Context context) {
        // Keeping the application context lets the single instance outlive the activity that first
        // asked for it, and sessionStart is therefore fixed at the first call.
        if (instance == null)
            instance = new LocationStore(context.getApplicationContext());
        return instance;
    }

    /**
     * When this run of the app began.
     */
    public long getSessionStart() {
        return sessionStart;
    }

    public void setLocation(int playerId, String location) {
        // commit writes before returning, so a read right after sees the new value.
        preferences.edit().putString(String.valueOf(playerId), location).commit();
    }

    /**
     * The player's last location, or null when there is none.
     */
    public JSONObject getLocation(int playerId) throws JSONException {
        String location = preferences.getString(String.valueOf(playerId), null);
        return location == null ? null : new JSONObject(location);
    }

    public long getLocationTime(int playerId) {
        try {
            JSONObject location = getLocation(playerId);
            // A missing entry, unparsable text or a missing "time" all give 0.
            return location == null ? 0 : location.optLong("time");
        } catch (JSONException e) {
            return 0;
        }
    }
}
