/*
 * Static helpers around the navigation service: they take the main activity out of navigation,
 * name the service class, and tell from saved navigator data whether a navigation is under way.
 */
package y9;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.services.NavigatorService;

import utils.StringUtils;

public class NavigationHelper {
    /**
     * Leaves navigation, so that the map shows what a request asks for.
     */
    public static void reset(Activity activity) {
        ((MainActivity2) activity).navigationState = 0;
    }

    public static Class<?> getServiceClass() {
        return NavigatorService.class;
    }

    /**
     * A navigation runs from its start until it is stopped: while a route to follow is kept.
     */
    public static boolean isServiceRunning(Context context) {
        NavigatorDataSaverHandler dataSaver = new NavigatorDataSaverHandler(context);
        // Running is judged from saved state, not by asking the system: it needs a non-blank route
        // and an index of 0 or more.
        return StringUtils.isNotEmpty(dataSaver.getRoute()) && dataSaver.getIndex() > -1;
    }

    /**
     * Ends the navigation and its service.
     */
    public static void stopService(Context context) {
        // The saved data is cleared before the stop request, which targets the class that
        // getServiceClass names.
        new NavigatorDataSaverHandler(context).clear();
        context.stopService(new Intent(context, getServiceClass()));
    }
}
