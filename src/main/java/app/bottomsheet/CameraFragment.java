package app.bottomsheet;

import com.carto.core.MapPos;

import sheetbase.BaseBottomSheet;

/**
 * The sheet of a traffic camera.
 */
public class CameraFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 240;

    public int getCameraId() {
        return 0;
    }

    public void reload() {
    }

    public void setCamera(int id, String title, MapPos pos) {
    }
}
