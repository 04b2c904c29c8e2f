/*
 * Holds an icon and an animation resource so the same animation can be replayed; each start loads
 * the animation anew and starts it on the icon.
 */
package ra;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Plays an animation resource on an icon.
 */
public class IconAnimator {
    private final Context context;
    private final ImageView icon;
    private final int animRes;

    public IconAnimator(Context context, ImageView icon, int animRes) {
        this.context = context;
        this.icon = icon;
        this.animRes = animRes;
    }

    public void start() {
        icon.startAnimation(AnimationUtils.loadAnimation(context, animRes));
    }
}
