/*
 * Lays out child views, normally the chips its TagAdapter builds, from left to right in rows that
 * wrap when the next child would pass the available width. onMeasure and onLayout walk the
 * children with the same wrapping rule, the first to total the height and the second to place
 * them, so the two must stay in step. setAdapter replaces every child with one view per adapter
 * item.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;

import java.util.List;

import utils.ViewUtils;

/**
 * Tag chips in rows, each row filled before the next begins. It tells its listener each time it
 * has been measured.
 */
public class LabelLayout extends ViewGroup {
    private OnMeasureFinishListener onMeasureFinishListener;

    public interface OnMeasureFinishListener {
        void onMeasureFinished(LabelLayout layout);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        // Children are built anew on each call and never recycled, so calling again rebuilds every
        // chip.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++)
            addView(adapter.getView(i, null, this));
    }

    public void setOnMeasureFinishListener(OnMeasureFinishListener listener) {
        onMeasureFinishListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit every child stays in the first row.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child may be at most as wide as the row and as tall as it likes.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The x > 0 test puts a child wider than the row alone on its own row instead of
            // leaving an empty row. Example: width 300 and chips of 120, 120 and 100 take x to 120
            // then 240, and 240 + 100 > 300 starts a second row.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is the finished rows plus the last one; with no children it is 0.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y + rowHeight);
        // Called on every measure pass, and Android may measure several times per layout.
        if (onMeasureFinishListener != null)
            onMeasureFinishListener.onMeasureFinished(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Wraps against the laid-out width r - l, so the rows match onMeasure's only while
            // that equals the measured width.
            if (x > 0 && x + child.getMeasuredWidth() > r - l) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // Positions are relative to this layout.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    /**
     * A chip per tag: its title on its colour.
     */
    public static class TagAdapter extends BaseAdapter {
        private final Context context;
        private final List<TagItem> tags;

        public TagAdapter(Context context, List<TagItem> tags) {
            this.context = context;
            this.tags = tags;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public TagItem getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Always builds a new chip; convertView is ignored.
            TextView chip = new TextView(context);
            chip.setText(getItem(position).title);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTextColor(Color.WHITE);
            // 6 dp of vertical and 12 dp of horizontal padding, with a 12 dp corner radius.
            int padding = ViewUtils.dpToPx(context, 6);
            chip.setPadding(padding * 2, padding, padding * 2, padding);
            GradientDrawable background = new GradientDrawable();
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot read,
            // so every tag's color must be parseable.
            background.setColor(Color.parseColor(getItem(position).color));
            background.setCornerRadius(padding * 2);
            chip.setBackground(background);
            return chip;
        }
    }
}
