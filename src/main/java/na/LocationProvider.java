/*
 * Converts GPS fixes from LocationManager, given as WGS84 longitude and latitude, into positions
 * in the projection passed in. It keeps the last position and hands each fix, with its position,
 * to a single listener. getInstance holds one shared provider bound to the application context,
 * and the static stop removes only that shared provider's updates; providers made with the
 * constructor are stopped by close.
 */
package na;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.carto.core.MapPos;
import com.carto.projections.Projection;

/**
 * The app's GPS fixes, with their positions in the map projection.
 */
public class LocationProvider implements LocationListener {
    private static LocationProvider instance;
    private final Context context;
    private final Projection projection;
    private final LocationManager locationManager;
    private OnLocationListener listener;
    private MapPos lastPosition;

    public interface OnLocationListener {
        boolean onLocation(Location location, MapPos position);
    }

    /**
     * A provider of its own, for a listener that needs fixes apart from the app's.
     */
    public LocationProvider(Context context, Projection projection) {
        this.context = context;
        this.projection = projection;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One provider for the application.
     */
    public static LocationProvider getInstance(Context context, Projection projection) {
        // A new instance is made only when none exists or the application context differs.
        // Otherwise the earlier projection and listener stay, and the projection argument has no
        // effect.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LocationProvider(context.getApplicationContext(), projection);
        return instance;
    }

    public void setOnLocationListener(OnLocationListener listener) {
        // A second call replaces the first listener. With null, fixes still update lastPosition
        // but reach no one.
        this.listener = listener;
    }

    /**
     * Asks for a fix every second, when the location permission is granted.
     */
    public void start() {
        // Without the permission nothing happens and nothing is reported, so start must be called
        // again once the permission is granted. Updates come every 1000 ms with no minimum
        // distance, on the main looper, so onLocationChanged runs on the UI thread.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
    }

    public static void stop() {
        if (instance != null)
            instance.locationManager.removeUpdates(instance);
    }

    /**
     * Stops this provider's fixes.
     */
    public void close() {
        locationManager.removeUpdates(this);
    }

    public boolean isEnabled() {
        // Tells only whether the GPS provider is switched on, not whether the permission is
        // granted.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The point is built as (longitude, latitude), the x,y order that fromWgs84 expects.
        MapPos position = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
        lastPosition = position;
        if (listener != null)
            listener.onLocation(location, position);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Takes the GPS's last known fix, when the location permission is granted.
     */
    public void refresh() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // The last known fix can be old or null; a found one updates lastPosition but does not
        // call the listener.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null)
            lastPosition = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
    }

    /**
     * The position of the last fix, or null before the first.
     */
    public MapPos getLastPosition() {
        return lastPosition;
    }
}
