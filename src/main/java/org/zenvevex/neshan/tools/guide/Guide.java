package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.content.Context;

/**
 * The screens' guides. Which guides were shown is kept in the preferences "guides"; only the
 * members the drawer calls are here yet.
 */
public class Guide {
    private static final Guide instance = new Guide();

    public static Guide getInstance() {
        return instance;
    }

    /**
     * Every guide shows again.
     */
    public static void resetGuide(Context context) {
        context.getSharedPreferences("guides", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void checkForHandlingGuide(Activity activity) {
        // shows the screen's guide (the guides issue)
    }
}
