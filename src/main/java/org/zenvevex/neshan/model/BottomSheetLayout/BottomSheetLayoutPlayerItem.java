/*
 * Four values fixed at construction: a label and a name to show, a drawable resource id and the
 * action, which this class never runs itself.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A row naming a user, with a label and an icon; the action opens the user.
 */
public class BottomSheetLayoutPlayerItem {
    public final String label;
    public final String name;
    public final int rightDrawableResId;
    public final Runnable action;

    public BottomSheetLayoutPlayerItem(String label, String name, int rightDrawableResId, Runnable action) {
        this.label = label;
        this.name = name;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
