package app.bottomsheet;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a metro line.
 */
public class MetroLineFragment extends BaseBottomSheet {
    public int getLineNumber() {
        return 0;
    }

    public void loadLine(int lineNumber) {
    }
}
