/*
 * Decides which screen guide to run and plays it over the activity's window. checkForHandlingGuide
 * picks a guide from the activity or one of its fragments, using the shown-once flag. show claims
 * the single running slot, waits the model's delay on the main thread, then adds an Overlay to the
 * decor view. showStep walks the steps by index, skipping those whose view isn't found, and each
 * tap on the overlay advances. RUNNING_GUIDES is the shared slot, freed when the steps run out or
 * the overlay leaves its window.
 */
package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatRoutingFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatSearchFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.GuideClass;
import org.zenvevex.neshan.tools.guide.availableGuides.LayersActivityGuide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

import java.util.ArrayList;
import java.util.List;

import guidetargets.GuideStepTarget;
import utils.ViewUtils;

/**
 * Runs the screens' guides: a screen's guide shows once, after its delay, one step at a time. A
 * step dims the screen but for its view and explains it; a tap moves to the next step.
 */
public class Guide {
    /**
     * The guide showing now; one at a time.
     */
    public static final List<GuideClass> RUNNING_GUIDES = new ArrayList<>();
    /**
     * One shared instance; the class keeps no per-instance fields, all state lives in
     * RUNNING_GUIDES and the preferences.
     */
    private static final Guide instance = new Guide();

    public static Guide getInstance() {
        return instance;
    }

    /**
     * Flags live in the "guides" preferences under the screen's class name and read false until
     * set.
     */
    public static boolean showedGuideOnce(Context context, String key) {
        return context.getSharedPreferences("guides", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setShowedGuideOnce(Context context, String key) {
        context.getSharedPreferences("guides", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }

    /**
     * The guides show again from their start.
     */
    public static void resetGuide(Context context) {
        // Clearing the whole file drops every flag at once, so each screen's guide is offered
        // again on its next check.
        context.getSharedPreferences("guides", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void checkForHandlingGuide(Fragment fragment) {
        // The guide is chosen by the fragment's class; fragments of other classes, or whose flag
        // is set, get nothing.
        if (fragment instanceof SearchFloatFragment && !showedGuideOnce(fragment.getContext(), SearchFloatFragment.class.getName()))
            show(fragment.getActivity(), fragment, new FloatSearchFragmentGuide(fragment));
        else if (fragment instanceof RoutingFloatFragment && !showedGuideOnce(fragment.getContext(), RoutingFloatFragment.class.getName()))
            show(fragment.getActivity(), fragment, new FloatRoutingFragmentGuide(fragment));
    }

    /**
     * The activity's guide, or that of its screen on top.
     */
    public void checkForHandlingGuide(Activity activity) {
        if (activity instanceof LayersActivity && !showedGuideOnce(activity, LayersActivity.class.getName())) {
            show(activity, null, new LayersActivityGuide(activity));
        } else if (activity instanceof FragmentActivity) {
            // Walks from the last fragment back, so the most recently added search or routing
            // fragment decides; the loop stops at the first match even if that one's guide was
            // already shown.
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i) instanceof SearchFloatFragment || fragments.get(i) instanceof RoutingFloatFragment) {
                    checkForHandlingGuide(fragments.get(i));
                    return;
                }
            }
        }
    }

    private void show(Activity activity, Fragment fragment, GuideClass guide) {
        GuideModel model = guide.getGuideModel();
        // A guide with no model or no steps never runs, and while another guide holds the slot a
        // new one is dropped, not queued.
        if (activity == null || model == null || guide.getGuideSteps().isEmpty() || !RUNNING_GUIDES.isEmpty())
            return;
        // Claimed before the delay, so a second check during the wait is refused as well.
        RUNNING_GUIDES.add(guide);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The screen may have closed during the delay; then the slot is freed and nothing is
            // drawn.
            if (activity.isFinishing() || fragment != null && !fragment.isAdded()) {
                RUNNING_GUIDES.remove(guide);
                return;
            }
            if (model.getChangeListener() != null)
                model.getChangeListener().onStarted();
            Overlay overlay = new Overlay(activity, guide);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay);
            showStep(activity, guide, overlay, 0);
        }, model.getDelay());
    }

    private void showStep(Activity activity, GuideClass guide, Overlay overlay, int index) {
        // Past the last step the overlay is removed and the slot freed; also reached when all
        // remaining steps are skipped.
        if (index == guide.getGuideSteps().size()) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            RUNNING_GUIDES.remove(guide);
            if (guide.getGuideModel().getChangeListener() != null)
                guide.getGuideModel().getChangeListener().onEnded();
            return;
        }
        GuideStepModel step = guide.getGuideSteps().get(index);
        View view = activity.findViewById(step.viewId);
        // A step whose view is absent from the activity is passed over without calling its
        // listener.
        if (view == null) {
            showStep(activity, guide, overlay, index + 1);
            return;
        }
        int[] location = new int[2];
        // The rectangle is in window pixels, the space of the decor view that holds the overlay,
        // so the hole lines up with the view.
        view.getLocationInWindow(location);
        GuideStepTarget target = new GuideStepTarget(step, new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));
        overlay.show(target);
        if (step.getOnChangeListener() != null)
            step.getOnChangeListener().onStarted(target);
        // Each step replaces the previous listener, so a tap anywhere on the overlay ends this
        // step and shows the next.
        overlay.setOnClickListener(v -> {
            if (step.getOnChangeListener() != null)
                step.getOnChangeListener().onEnded(target);
            showStep(activity, guide, overlay, index + 1);
        });
    }

    /**
     * The dimmed screen with a hole over the step's view, and the step's texts beside it.
     */
    public static class Overlay extends FrameLayout {
        /**
         * Paint whose CLEAR mode erases the dim color wherever the hole is drawn.
         */
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final LinearLayout texts;
        public final TextView title, description;
        private final GuideClass guide;
        /**
         * Null until the first step is shown; onDraw then only dims.
         */
        private GuideStepTarget target;

        Overlay(Context context, GuideClass guide) {
            super(context);
            this.guide = guide;
            // A FrameLayout skips onDraw unless told it draws.
            setWillNotDraw(false);
            // A software layer gives the view its own bitmap, so CLEAR erases only the dim color
            // and the screen below shows through the hole.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            int padding = ViewUtils.dpToPx(context, 24);
            texts.setPadding(padding, padding, padding, padding);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            description = new TextView(context);
            for (TextView text : new TextView[]{title, description}) {
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.RIGHT);
                texts.addView(text);
            }
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void show(GuideStepTarget target) {
            this.target = target;
            title.setText(target.step.title);
            description.setText(target.step.description);
            // Texts go to the half away from the target: on a 2000 px tall screen a view centred
            // at y 600 is in the top half, so the texts sit at the bottom.
            boolean below = target.bounds.centerY() < getResources().getDisplayMetrics().heightPixels / 2f;
            ((LayoutParams) texts.getLayoutParams()).gravity = below ? Gravity.BOTTOM : Gravity.TOP;
            texts.requestLayout();
            invalidate();
        }

        /**
         * A guide whose screen goes away no longer runs.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Frees the slot if the overlay goes with its activity before the last step; removing
            // a guide not in the list does nothing.
            RUNNING_GUIDES.remove(guide);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xb3000000);
            if (target == null)
                return;
            RectF bounds = target.bounds;
            // The step radius is in dp; for a circle it is the hole's radius from the view's
            // centre whatever the view's size, and for a rectangle it rounds the corners of the
            // view's bounds.
            float radius = ViewUtils.dpToPx(getContext(), target.step.radius);
            if (target.step.shape == GuideStepModel.SHAPE_TYPE.Circle)
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, clear);
            else
                canvas.drawRoundRect(bounds, radius, radius, clear);
        }
    }
}
