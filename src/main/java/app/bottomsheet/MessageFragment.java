package app.bottomsheet;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a message.
 */
public class MessageFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 120;

    public void setMessage(String message) {
    }
}
