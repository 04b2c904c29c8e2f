/*
 * Shows a traffic camera in a bottom sheet. setCamera is reached from the arguments or called
 * directly. It resets the sheet, stores the position and title in sheetData, adds a fixed-height
 * image view, recentres the map and then calls reload. reload depends on the cameraId and
 * imageView that setCamera set, so setCamera must run first; after that reload can be called again
 * to refresh the same view.
 */
package app.bottomsheet;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.carto.core.MapPos;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import org.zenvevex.neshan.yazd.R;

import config.Settings;
import sheetbase.BaseBottomSheet;
import utils.ImageLoader;
import utils.ViewUtils;

/**
 * The sheet of a traffic camera: its name and its latest picture from the server.
 */
public class CameraFragment extends BaseBottomSheet {
    public static int PEEK_SIZE = 240;
    public int cameraId;
    public ImageView imageView;

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();
        // The bundle carries cam_id, title, and x and y as map coordinates; an absent key yields
        // 0, or null for the title, from the Bundle getters.
        setCamera(getArguments().getInt("cam_id"), getArguments().getString("title"), new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y")));
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCamera(int id, String title, MapPos pos) {
        // Runs before anything is added, so the title, icon and new image view are built on a
        // reset sheet.
        resetSheet();
        cameraId = id;
        sheetData.put("pos", pos);
        sheetData.put("title", title);
        setSheetTitle(title, R.color.theme_color, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_camera), null, 1f);
        imageView = new ImageView(getContext());
        // The image view spans the sheet's width and is 140 dp high, converted to pixels for the
        // layout params.
        addContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 140)));
        applyContent();
        // Keeps the current zoom and only recentres the map on the camera.
        getMapView().moveTo(pos, getMapView().getZoom(), 0.5f);
        reload();
    }

    /**
     * Loads the camera's picture afresh, past the memory cache.
     */
    public void reload() {
        showLoading();
        // MemoryPolicy.NO_CACHE skips the in-memory cache, so each reload fetches the picture from
        // the server again instead of reusing the last frame.
        ImageLoader.with(getContext()).load(Settings.SERVER_URL + "camera/" + cameraId + "/image").memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                hideLoading();
            }

            @Override
            public void onError() {
                // The loading indicator is hidden on both paths; on failure a header warning is
                // shown and the view keeps whatever it held before.
                hideLoading();
                setHeaderWarning("تصویر دوربین در دسترس نیست", R.color.warning, R.color.shine_yellow);
            }
        });
    }
}
