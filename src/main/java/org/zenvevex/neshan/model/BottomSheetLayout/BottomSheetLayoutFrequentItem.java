/*
 * An immutable triple; the icon is a drawable resource id and the action is held as given, to be
 * run by the view.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A quick item of a sheet, shown as an icon over its title.
 */
public class BottomSheetLayoutFrequentItem {
    public final String title;
    public final int iconRes;
    public final Runnable action;

    public BottomSheetLayoutFrequentItem(String title, int iconRes, Runnable action) {
        this.title = title;
        this.iconRes = iconRes;
        this.action = action;
    }
}
