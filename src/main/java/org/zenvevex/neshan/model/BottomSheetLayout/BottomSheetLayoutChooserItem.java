/*
 * An immutable triple of title, colour resource and action, read by whatever builds the chooser.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * One answer of a sheet's chooser, in its colour.
 */
public class BottomSheetLayoutChooserItem {
    public final String title;
    public final int colorRes;
    public final Runnable action;

    public BottomSheetLayoutChooserItem(String title, int colorRes, Runnable action) {
        this.title = title;
        this.colorRes = colorRes;
        this.action = action;
    }
}
