/*
 * Wraps one private SharedPreferences file so that the navigation state outlives the service and
 * screen that use it. The public fields are a working copy: load() refreshes them from the file,
 * save() writes them all through one editor, and the single-value setters update a field and its
 * key together. Doubles are kept as raw long bits, and a position as two keys with X and Y
 * suffixes whose absence means null. The route, its index, the start and the sound choice live
 * only in the file and have their own accessors.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.carto.core.MapPos;

/**
 * The state of the navigation, kept in the preferences "navigator" and shared by the navigation
 * service, which writes it on every fix, and the navigator screen, which shows it again when it is
 * built anew. The getters read the kept state; load() copies it into the public fields.
 */
public class NavigatorDataSaverHandler {
    private final SharedPreferences preferences;
    /**
     * The name shown for the next manoeuvre: the following line's name, or the destination on the
     * last line; null when nothing is kept.
     */
    public String nextLocation;
    /**
     * The drawable of the next manoeuvre, -1 for none.
     */
    public int icon;
    /**
     * The position on the route, null before the first fix.
     */
    public MapPos pos;
    /**
     * The map's rotation, kept apart from markerDegree; the service derives it from the marker's
     * bearing.
     */
    public float degree;
    public float markerDegree;
    /**
     * Metres to the next manoeuvre.
     */
    public int distance;
    /**
     * Kilometres to the destination.
     */
    public double remainingDistance;
    /**
     * Seconds to the destination.
     */
    public long remainingTime;
    public int maxSpeed;
    public int speed;
    /**
     * The street the position is on.
     */
    public String location;
    /**
     * When the route was kept, in ms.
     */
    public long time;
    /**
     * The line of the route the position is on.
     */
    public int currentLineNumber;

    public NavigatorDataSaverHandler(Context context) {
        preferences = context.getSharedPreferences("navigator", Context.MODE_PRIVATE);
        // Fields start from whatever the file holds, so a screen built mid-navigation can resume
        // at once.
        load();
    }

    public void load() {
        nextLocation = preferences.getString("nextLocation", null);
        icon = preferences.getInt("icon", -1);
        pos = getPos();
        degree = getDegree();
        markerDegree = preferences.getFloat("markerDegree", 0);
        distance = preferences.getInt("distance", 0);
        // Read back from its long bits, which gives exactly the double that was saved.
        remainingDistance = Double.longBitsToDouble(preferences.getLong("remainingDistance", 0));
        remainingTime = preferences.getLong("remainingTime", 0);
        maxSpeed = preferences.getInt("maxSpeed", 0);
        speed = getSpeed();
        location = preferences.getString("location", null);
        time = getTime();
        currentLineNumber = getCurrentLineNumber();
    }

    /**
     * Keeps the public fields.
     */
    public void save() {
        // All fields go through one editor and are written together; index, route, src and
        // activeSound are not touched and keep their values.
        SharedPreferences.Editor editor = preferences.edit().putString("nextLocation", nextLocation).putInt("icon", icon).putFloat("degree", degree)
                .putFloat("markerDegree", markerDegree).putInt("distance", distance).putLong("remainingDistance", Double.doubleToLongBits(remainingDistance))
                .putLong("remainingTime", remainingTime).putInt("maxSpeed", maxSpeed).putInt("speed", speed).putString("location", location)
                .putLong("time", time).putInt("currentLineNumber", currentLineNumber);
        // apply() writes the file in the background, but the in-memory preferences update at once,
        // so a load() right after sees these values.
        putPos(editor, "pos", pos).apply();
    }

    private static SharedPreferences.Editor putPos(SharedPreferences.Editor editor, String key, MapPos pos) {
        // A null position removes both keys, so getPos reports null rather than an old position.
        if (pos == null)
            return editor.remove(key + "X").remove(key + "Y");
        // Stored as raw bits because preferences have no double type, and a float would lose the
        // precision of map coordinates.
        return editor.putLong(key + "X", Double.doubleToLongBits(pos.getX())).putLong(key + "Y", Double.doubleToLongBits(pos.getY()));
    }

    /**
     * Forgets the kept state but the sound choice, so that the next navigation starts clean.
     */
    public void clear() {
        // The sound choice is read before the editor runs; an editor's clear() is applied before
        // its puts whatever their order, so activeSound survives.
        preferences.edit().clear().putBoolean("activeSound", isActiveSound()).apply();
    }

    public boolean isActiveSound() {
        // On by default, including after clear() on a file that never held the key.
        return preferences.getBoolean("activeSound", true);
    }

    public void setActiveSound(boolean activeSound) {
        preferences.edit().putBoolean("activeSound", activeSound).apply();
    }

    public MapPos getPos() {
        // Only posX is tested, because putPos always writes or removes X and Y together.
        if (!preferences.contains("posX"))
            return null;
        return new MapPos(Double.longBitsToDouble(preferences.getLong("posX", 0)), Double.longBitsToDouble(preferences.getLong("posY", 0)));
    }

    public int getSpeed() {
        return preferences.getInt("speed", 0);
    }

    public float getDegree() {
        return preferences.getFloat("degree", 0);
    }

    /**
     * The alternative of the route that is followed, -1 for none.
     */
    public int getIndex() {
        return preferences.getInt("index", -1);
    }

    public void setIndex(int index) {
        preferences.edit().putInt("index", index).apply();
    }

    /**
     * The routing answer that is followed, as JSON, or null.
     */
    public String getRoute() {
        return preferences.getString("route", null);
    }

    public void setRoute(String route) {
        preferences.edit().putString("route", route).apply();
    }

    public long getTime() {
        return preferences.getLong("time", 0);
    }

    public void setTime(long time) {
        // Each setter updates the working field as well, so a later save() does not write back an
        // older value.
        this.time = time;
        preferences.edit().putLong("time", time).apply();
    }

    public int getCurrentLineNumber() {
        return preferences.getInt("currentLineNumber", 0);
    }

    /**
     * The start the route was asked from.
     */
    public void setSrc(MapPos src) {
        // Stored as srcX and srcY, or removed when null.
        putPos(preferences.edit(), "src", src).apply();
    }

    public void setDistance(int distance) {
        this.distance = distance;
        preferences.edit().putInt("distance", distance).apply();
    }

    public void setRemainingDistance(double remainingDistance) {
        this.remainingDistance = remainingDistance;
        preferences.edit().putLong("remainingDistance", Double.doubleToLongBits(remainingDistance)).apply();
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
        preferences.edit().putLong("remainingTime", remainingTime).apply();
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        preferences.edit().putInt("maxSpeed", maxSpeed).apply();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        preferences.edit().putInt("speed", speed).apply();
    }

    public void setLocation(String location) {
        this.location = location;
        preferences.edit().putString("location", location).apply();
    }

    public void setDegree(float degree) {
        this.degree = degree;
        preferences.edit().putFloat("degree", degree).apply();
    }
}
