package app.bottomsheet;

import sheetbase.BaseBottomSheet;

/**
 * The measuring sheet.
 */
public class MeasureFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 120;
}
