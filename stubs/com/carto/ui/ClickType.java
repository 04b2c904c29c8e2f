/* Stand-in for the Carto mobile map SDK (not served): the kind of a click on the map. */
package com.carto.ui;

/**
 * The SDK also has double and dual clicks; this stub has only these two.
 */
public enum ClickType {
    CLICK_TYPE_SINGLE,
    CLICK_TYPE_LONG
}
