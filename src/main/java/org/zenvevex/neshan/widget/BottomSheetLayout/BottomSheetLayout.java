/*
 * Positions a full-size child frame by vertical translation so only its bottom part, or all of it,
 * shows, and hosts one fragment in that frame. showSheet fills the frame and resets the state.
 * setPeekActiveIndex, expandSheet and dismissSheet move the sheet, each ending in place(). The
 * first two also call onStateChanged, which informs the slide listener and a BaseBottomSheet inner
 * fragment. Each gesture is routed once, on its down event: above the sheet it goes to the
 * dispatcher view, on it a long enough vertical drag moves the sheet one step.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import sheetbase.BaseBottomSheet;
import utils.ViewUtils;

/**
 * A sheet over the map that holds one inner fragment. It stands at one of its peek heights (in
 * dp), or expanded to the whole layout. State 0 and 1 are the peek indexes, 2 is expanded. A
 * vertical drag on the sheet steps it up or down; touches above the sheet go to the touch
 * dispatcher view, the map under it.
 */
public class BottomSheetLayout extends FrameLayout {
    public interface OnSheetSlideListener {
        void onSlide(int state, int offset);
    }

    public interface OnDismissSheetListener {
        void onDismissed();
    }

    public interface OnShowSheetListener {
        void onShown();
    }

    /**
     * Full-size frame given a generated id so fragment transactions can target it; hidden until a
     * sheet is shown.
     */
    private final FrameLayout sheetView;
    private final List<Integer> peekSizes = new ArrayList<>();
    /**
     * Kept while expanded, so collapsing returns to the peek the sheet was expanded from.
     */
    private int peekActiveIndex;
    /**
     * dispatching is set on each down event and holds for the rest of that gesture.
     */
    private boolean expanded, showing, canExpand, cancelable, locked, innerCloser, dispatching;
    private float downY;
    private Fragment innerFragment;
    private FragmentManager fragmentManager;
    private View touchDispatcherView;
    private OnSheetSlideListener slideListener;
    private OnDismissSheetListener dismissListener;
    private OnShowSheetListener showListener;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        sheetView = new FrameLayout(context);
        sheetView.setId(View.generateViewId());
        sheetView.setVisibility(GONE);
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the fragment in the sheet, in place of the one it holds, at its first peek size.
     */
    public void showSheet(FragmentManager manager, Fragment fragment, int[] sizes, boolean cancelable, boolean expandable) {
        fragmentManager = manager;
        // commitNow attaches the fragment before the state callbacks below reach it.
        manager.beginTransaction().replace(sheetView.getId(), fragment).commitNow();
        innerFragment = fragment;
        // The sizes are copied; there must be at least one, since getSheetTop reads index 0 while
        // showing.
        peekSizes.clear();
        for (int size : sizes)
            peekSizes.add(size);
        this.cancelable = cancelable;
        canExpand = expandable;
        // Lock and inner closer reset with every sheet, so set them after this call.
        locked = innerCloser = expanded = false;
        peekActiveIndex = 0;
        showing = true;
        sheetView.setVisibility(VISIBLE);
        place();
        if (showListener != null)
            showListener.onShown();
        onStateChanged();
    }

    public void dismissSheet() {
        // Repeated calls do nothing after the first.
        if (!showing)
            return;
        showing = false;
        sheetView.setVisibility(GONE);
        if (dismissListener != null)
            dismissListener.onDismissed();
        // Skipped once the manager is destroyed; commitAllowingStateLoss lets removal run after
        // the activity's state was saved.
        if (innerFragment != null && !fragmentManager.isDestroyed())
            fragmentManager.beginTransaction().remove(innerFragment).commitAllowingStateLoss();
        innerFragment = null;
    }

    public boolean isSheetShowing() {
        return showing;
    }

    public Fragment getInnerFragment() {
        return innerFragment;
    }

    public int getPeekActiveIndex() {
        return peekActiveIndex;
    }

    /**
     * The number of peek sizes.
     */
    public int getPeekSizeCount() {
        return peekSizes.size();
    }

    public void setPeekActiveIndex(int index) {
        // Out-of-range indexes are ignored and leave the state as it was.
        if (index < 0 || index >= peekSizes.size())
            return;
        peekActiveIndex = index;
        expanded = false;
        place();
        onStateChanged();
    }

    public void addPeekSize(int size) {
        // Appends without moving the sheet; it takes effect when the sheet is stepped to it.
        peekSizes.add(size);
    }

    /**
     * Replaces the size at an existing index.
     */
    public void setPeekSize(int index, int size) {
        // Indexes at or past the end are ignored; the sheet moves at once only if this is the
        // active peek and it isn't expanded.
        if (index < peekSizes.size()) {
            peekSizes.set(index, size);
            place();
        }
    }

    public void expandSheet() {
        expanded = true;
        place();
        onStateChanged();
    }

    public boolean isCollapsed() {
        return !expanded;
    }

    public int getCurrentState() {
        // Expanded reports 2 whatever the peek index, else the peek index: at peek 1 this gives 1,
        // then 2 after expandSheet.
        return expanded ? 2 : peekActiveIndex;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    /**
     * With the inner closer, a back key at the first peek closes the sheet.
     */
    public void setInnerCloser(boolean innerCloser) {
        this.innerCloser = innerCloser;
    }

    public View getTouchDispatcherView() {
        return touchDispatcherView;
    }

    public void setTouchDispatcherView(View view) {
        touchDispatcherView = view;
    }

    public void setOnSheetSlideListener(OnSheetSlideListener listener) {
        slideListener = listener;
    }

    public void setOnDismissSheetListener(OnDismissSheetListener listener) {
        dismissListener = listener;
    }

    public void setOnShowSheetListener(OnShowSheetListener listener) {
        showListener = listener;
    }

    /**
     * Back steps the sheet down: from expanded to its peek, then to the first peek.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !showing)
            return super.onKeyPreIme(keyCode, event);
        if (expanded) {
            // Back from expanded returns to the same peek index.
            setPeekActiveIndex(peekActiveIndex);
        } else if (peekActiveIndex > 0) {
            setPeekActiveIndex(peekActiveIndex - 1);
        } else if (innerCloser) {
            dismissSheet();
        } else {
            // False lets the back key go on to other handlers.
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-placed after each layout because the sheet's top depends on this layout's height.
        place();
    }

    /**
     * The top of the sheet, in this layout's pixels.
     */
    public int getSheetTop() {
        if (!showing)
            return getHeight();
        if (expanded)
            return 0;
        // E.g. a 2000 px tall layout with a 100 dp peek at density 3 gives 2000 - 300 = 1700; a
        // peek taller than the layout clamps to 0.
        return Math.max(0, getHeight() - ViewUtils.dpToPx(getContext(), peekSizes.get(peekActiveIndex)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            dispatching = event.getY() < getSheetTop();
        if (dispatching)
            return touchDispatcherView != null && touchDispatcherView.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            downY = event.getY();
        // Takes the gesture from the sheet's children once it moves more than 16 dp vertically
        // from the down point, unless locked; children keep taps and smaller moves.
        return !locked && event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > ViewUtils.dpToPx(getContext(), 16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            downY = event.getY();
        // Every event is consumed so the up arrives here, but only an up, while unlocked, moves
        // the sheet.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || locked)
            return true;
        // Positive when the finger went up: down at y 1500 and up at 1300 gives 200, over 144 px
        // at density 3, so the sheet rises one peek or expands.
        float moved = downY - event.getY();
        if (moved > ViewUtils.dpToPx(getContext(), 48)) {
            // At the last peek, or when already expanded, an upward drag expands only if expanding
            // is allowed.
            if (peekActiveIndex + 1 < peekSizes.size() && !expanded)
                setPeekActiveIndex(peekActiveIndex + 1);
            else if (canExpand)
                expandSheet();
        } else if (-moved > ViewUtils.dpToPx(getContext(), 48)) {
            // A downward drag undoes one step: expanded goes to its peek, a higher peek to the one
            // below, and the first peek closes only if cancelable.
            if (expanded)
                setPeekActiveIndex(peekActiveIndex);
            else if (peekActiveIndex > 0)
                setPeekActiveIndex(peekActiveIndex - 1);
            else if (cancelable)
                dismissSheet();
        }
        return true;
    }

    private void place() {
        // The frame is full size, so shifting it down by the top leaves exactly the sheet's height
        // on screen.
        sheetView.setTranslationY(getSheetTop());
    }

    private void onStateChanged() {
        if (slideListener != null)
            slideListener.onSlide(getCurrentState(), 0);
        if (innerFragment instanceof BaseBottomSheet)
            ((BaseBottomSheet) innerFragment).onSheetStateChanged(getCurrentState());
    }
}
