/*
 * Holds the road attributes returned for a position.
 */
package app.lanverel;

import android.content.Context;

import utils.StringUtils;

/**
 * The road at a position, as the server gives it. bridge and tunnel are 1 when the road is one.
 */
public class Road {
    /**
     * Boxed, so bridge and tunnel can be null when the server omits them.
     */
    public Integer bridge;
    public Integer tunnel;
    public String highway;
    public String name;

    /**
     * Decided by name alone, using StringUtils.isNotEmpty.
     */
    public boolean hasName(Context context) {
        return StringUtils.isNotEmpty(name);
    }
}
