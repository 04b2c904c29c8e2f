package y9;

import android.app.Activity;

import org.zenvevex.neshan.activities.MainActivity2;

public class NavigationHelper {
    /**
     * Leaves navigation, so that the map shows what a request asks for.
     */
    public static void reset(Activity activity) {
        ((MainActivity2) activity).navigationState = 0;
    }
}
