/*
 * An immutable description of one button: the title, optional icons on either side, its height,
 * its background and text colour resources, its gravity and the action to run on tap. Nothing is
 * resolved here; whatever builds the view reads the resources and runs the action.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * A full-width button of a sheet. Icons of 0 and a height of 0 (dp) leave them out.
 */
public class BottomSheetLayoutButtonItem {
    public final String title;
    public final int leftIconRes;
    public final int rightIconRes;
    public final int heightDp;
    public final int backgroundRes;
    public final int textColorRes;
    public final int gravity;
    public final Runnable action;

    public BottomSheetLayoutButtonItem(String title, int leftIconRes, int rightIconRes, int heightDp, int backgroundRes, int textColorRes, int gravity, Runnable action) {
        this.title = title;
        this.leftIconRes = leftIconRes;
        this.rightIconRes = rightIconRes;
        this.heightDp = heightDp;
        this.backgroundRes = backgroundRes;
        this.textColorRes = textColorRes;
        this.gravity = gravity;
        this.action = action;
    }
}
