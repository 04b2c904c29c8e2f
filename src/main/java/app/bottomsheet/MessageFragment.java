/*
 * Shows a message in a sheet with a fixed title and an info icon; each setMessage call starts from
 * resetSheet before filling the sheet.
 */
package app.bottomsheet;

import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a message.
 */
public class MessageFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 120;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        setMessage(getArguments().getString("message"));
    }

    public void setMessage(String message) {
        resetSheet();
        setSheetTitle("پیام", R.color.theme_color, R.color.white);
        setSheetDescription(message, R.color.text, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), R.color.theme_color, 1f);
        applyContent();
    }
}
