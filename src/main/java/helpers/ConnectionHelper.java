package helpers;

import android.app.Activity;

import org.zenvevex.neshan.services.PingService;

public class ConnectionHelper {
    /**
     * Pings the server again, in the background, until it answers.
     */
    public static void checkConnection(Activity activity) {
        PingService.start(activity);
    }
}
