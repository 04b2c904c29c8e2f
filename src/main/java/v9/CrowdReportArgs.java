/*
 * Packs a crowd report's navigation data into a Bundle under fixed keys. A reader must use the
 * same keys and types, since getDouble on a key stored as an int returns the default.
 */
package v9;

import android.os.Bundle;

/**
 * What a crowd report sends with its type.
 */
public class CrowdReportArgs {
    /**
     * The navigator's position on the route, the device's last fix, the speed in km/h and the
     * heading.
     */
    public static Bundle create(double x, double y, double lastX, double lastY, int speed, float degree) {
        Bundle bundle = new Bundle();
        bundle.putDouble("x", x);
        bundle.putDouble("y", y);
        bundle.putDouble("lastX", lastX);
        bundle.putDouble("lastY", lastY);
        bundle.putInt("speed", speed);
        bundle.putFloat("degree", degree);
        return bundle;
    }
}
