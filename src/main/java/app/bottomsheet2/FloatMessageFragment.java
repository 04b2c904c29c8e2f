/*
 * Shows a floating message with an icon and a close button: createView inflates the layout and
 * keeps the three views, and bindListeners and initContent then use those fields, so they rely on
 * createView having run first. The icon and text come from the fragment arguments, and closing is
 * handed to the host activity.
 */
package app.bottomsheet2;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import base.BaseFragment;

import icons.IconUtil;

import utils.StringUtils;

public class FloatMessageFragment extends BaseFragment {

    public ImageView iconView;

    public TextView messageText;

    public ImageButton closeButton;

    @Override
    public View createView(final LayoutInflater inflater) {
        final View rootView = inflater.inflate(R.layout.float_message_fragment, null);

        iconView = rootView.findViewById(R.id.ivIcon);
        messageText = rootView.findViewById(R.id.tvMessage);
        closeButton = rootView.findViewById(R.id.ibClose);

        return rootView;
    }

    @Override
    public void bindListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    public void initContent() {
        final String iconName = getArguments().getString("iconName");
        // A non-empty iconName wins and is loaded through IconUtil with no tint. Otherwise the
        // icon is the drawable resource in resId, tinted with the color resource in colorId using
        // SRC_ATOP, which paints the color over the drawable's opaque pixels.
        if (StringUtils.isNotEmpty(iconName)) {
            iconView.setImageDrawable(IconUtil.getIcon(getActivity(), iconName));
        } else {
            iconView.setImageResource(getArguments().getInt("resId"));
            iconView.setColorFilter(getResources().getColor(getArguments().getInt("colorId")), PorterDuff.Mode.SRC_ATOP);
        }
        messageText.setText(getArguments().getString("message"));
    }

    @Override
    public void applyIconTints() { }

    /**
     * The host must be a MainActivity2 for this cast to succeed; the host does the actual closing.
     */
    private void onCloseClicked(final View view) {
        ((MainActivity2) getActivity()).closeFloatMessageFragment();
    }
}
