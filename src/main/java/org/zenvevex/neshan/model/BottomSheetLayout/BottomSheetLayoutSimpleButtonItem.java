/*
 * Immutable; the icon is a drawable resource id, and nothing here runs the action.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A row of a sheet: an icon and a text that runs the action.
 */
public class BottomSheetLayoutSimpleButtonItem {
    public final String title;
    public final int iconRes;
    public final Runnable action;

    public BottomSheetLayoutSimpleButtonItem(String title, int iconRes, Runnable action) {
        this.title = title;
        this.iconRes = iconRes;
        this.action = action;
    }
}
