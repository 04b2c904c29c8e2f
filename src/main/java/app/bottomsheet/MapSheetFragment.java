/*
 * Shows a map bottom sheet for one chosen point, or for a road preview, and fills it in as lookup
 * results arrive. showPoint first builds the shared sheet (quick items, action menu and a
 * coordinate button) through showPointSheet. It then calls showSelectedPoint, which starts a
 * ReverseGeocodeThread; that thread posts a road lookup result and a local place lookup result to
 * ResultHandler, which passes them on to showRoad or showPlace. The sheetData entries "pos" and
 * "title", written there, are later read by the action items, routing and sharing. In preview
 * mode, showRoadPreview builds the same sheet without the add-place action and without any lookup,
 * and onSheetStateChanged uses previewZoom.
 */
package app.bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.yazd.R;

import app.lanverel.Road;
import places.Place;
import sheetbase.BaseBottomSheet;
import utils.BitmapUtils;
import utils.StringUtils;
import utils.ViewUtils;
import helpers.AppUtils;
import helpers.ConnectionHelper;
import helpers.RoadUtils;
import icons.IconUtil;
import config.Settings;
import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapSheetFragment extends BaseBottomSheet {

    /**
     * Last road passed to showRoad, holding the display name that showRoad rewrote.
     */
    public Road road;

    /**
     * Set to true by showRoadPreview, and nothing here sets it back to false. It hides the
     * add-place action and makes onSheetStateChanged zoom to previewZoom.
     */
    public boolean isPreviewMode = false;
    public float previewZoom = 0;
    /**
     * Replaced on each showSelectedPoint, so every new point starts with roadHandled false.
     */
    public ResultHandler resultHandler;
    public View addPlaceSeparator;
    /**
     * WGS84 position for which a panorama was last requested; onMapPosChanged ignores a change to
     * exactly this spot.
     */
    public MapPos panoramaPos;

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep a destroyed
     * fragment alive; messages for a collected fragment are dropped.
     */
    public static class ResultHandler extends Handler {
        public WeakReference<MapSheetFragment> ownerRef;
        // once a road result has arrived, later place results are ignored
        public boolean roadHandled = false;

        public ResultHandler(MapSheetFragment owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Any message hides loading, even when obj is null. A Place is shown only until a Road has
         * arrived. If the road comes first, a later place is dropped; if the place comes first,
         * the road title then overwrites it.
         */
        @Override
        public void handleMessage(Message message) {
            MapSheetFragment owner = ownerRef.get();
            if (owner == null) return;
            owner.hideLoading();
            if (message.obj instanceof Place && !roadHandled)
                owner.showPlace((Place) message.obj);
            else if (message.obj instanceof Road) {
                roadHandled = true;
                owner.showRoad((Road) message.obj);
            }

        }
    }

    /**
     * Copies the normalized form of the same text that labels the coordinate button.
     */
    private void copyPosition(MapPos pos) {
        AppUtils.copyToClipboard(getActivity(), StringUtils.normalize(StringUtils.formatPosition(pos)), "موقعیت");
    }

    /**
     * Sends the point, two -1 values, and the map's current zoom, rotation and focus, in the same
     * way as openAddPlace but for an explicit position.
     */
    private void addPlaceAt(MapPos pos) {
        MapView map = getMapView();
        ConnectionHelper.startAddPlace(
                getContext(),
                1,
                pos.getX(),
                pos.getY(),
                -1, -1,
                map.getZoom(),
                map.getMapRotation(),
                map.getFocusPos().getX(),
                map.getFocusPos().getY()
        );
    }

    /**
     * Reads "pos" from sheetData, so showPointSheet must have stored it first.
     */
    private void measureDistance() {
        ((MainActivity2) getActivity()).startMeasuring((MapPos) sheetData.get("pos"));
    }

    private void startRoutingToPoint(MapPos pos) {
        ((MainActivity2) getActivity()).startRouting(null, null, pos, getPlaceTitle(), false, true, true);
    }

    /**
     * State 0 moves the map to the stored point over 0.5 s, keeping the current zoom, or using
     * previewZoom in preview mode. State 1 pans the point by peekHeight - 56 dp so it stays
     * visible above the sheet; a peekHeight of 200 gives a 144 dp offset. Nothing happens until
     * "pos" is set.
     */
    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        if (!isPreviewMode) {
            if (newState == 0) {
                if (sheetData.get("pos") != null) {
                    ((MainActivity2) getActivity()).getMapView().moveTo((MapPos) sheetData.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
                }
            } else if (newState == 1) {
                if (sheetData.get("pos") != null)
                    panToPosition((MapPos) sheetData.get("pos"), ViewUtils.dpToPx(getContext(), BaseBottomSheet.peekHeight - 56), true);
            }
        } else {
            if (newState == 0) {
                if (sheetData.get("pos") != null) {
                    ((MainActivity2) getActivity()).getMapView().moveTo((MapPos) sheetData.get("pos"), previewZoom, .5f);
                }
            } else if (newState == 1) {
                if (sheetData.get("pos") != null)
                    panToPosition((MapPos) sheetData.get("pos"), ViewUtils.dpToPx(getContext(), BaseBottomSheet.peekHeight - 56), true);
            }
        }

    }


    /**
     * Cases 0 to 4 match the ids given to the ActionPopupItem entries in showPointSheet.
     */
    @Override
    public void onActionItemSelected(int position) {

        super.onActionItemSelected(position);
        switch (position) {
            case 0:
                showNearby();
                break;
            case 1:
                saveToPersonalPlaces();
                break;
            case 2:
                openAddPlace();
                break;
            case 3:
                sharePosition();
                break;
            case 4:
                measureDistance();
                break;
            case 5:
                ConnectionHelper.openAt(getContext(), (MapPos) sheetData.get("pos"));
        }
    }

    public final void openAddPlace() {
        MapPos pos = (MapPos) sheetData.get("pos");
        MapView map = getMapView();
        ConnectionHelper.startAddPlace(
                getContext(),
                1,
                pos.getX(),
                pos.getY(),
                -1, -1,
                map.getZoom(),
                map.getMapRotation(),
                map.getFocusPos().getX(),
                map.getFocusPos().getY()
        );
    }

    /**
     * Inner class, so it reaches the fragment's resultHandler field and activity. The field is
     * read when each message is sent.
     */
    public class ReverseGeocodeThread extends Thread {

        public MapPos mapPos;

        public ReverseGeocodeThread(MapPos pos) {
            mapPos = pos;
        }

        @Override
        public void run() {

            // enqueue returns at once, so findPlace below runs without waiting for the road
            // response. The two messages can therefore reach the handler in either order.
            ApiClient.getService().getRoad(mapPos.getX(), mapPos.getY())
                    .enqueue(new Callback<Road>() {
                        @Override
                        public void onFailure(Call<Road> call, Throwable throwable) {
                            // The failure path posts nothing to the handler, so loading is hidden
                            // here instead.
                            throwable.printStackTrace();
                            hideLoading();
                        }

                        @Override
                        public void onResponse(Call<Road> call, Response<Road> response) {
                            // body() is null for an unsuccessful response; the handler then only
                            // hides loading.
                            resultHandler.obtainMessage(0, response.body()).sendToTarget();
                        }
                    });

            resultHandler.obtainMessage(0, RoadUtils.findPlace(getActivity(), mapPos)).sendToTarget();
        }

    }

    /**
     * The flag is set before showPointSheet so the add-place action is left out. No lookup is
     * started, so loading is hidden straight away, and the sheet is told it cannot expand.
     */
    public final void showRoadPreview(MapPos pos, String title, String iconName, float zoom) {
        isPreviewMode = true;
        this.previewZoom = zoom;
        setLayoutMode(16);
        showPointSheet(pos);
        setSheetTitle(title, R.color.theme_color, R.color.white);
        setSheetIcon(IconUtil.getIcon(getContext(), iconName), null, 1f);
        sendAction(new Intent("CAN_NOT_EXPAND"));
        hideLoading();
        setActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> startRoutingToPoint(pos));
    }

    /**
     * Converts the position to WGS84 and compares it exactly with panoramaPos. A match means the
     * change came from the panorama spot, and the current sheet is kept; any other position resets
     * the sheet and shows the new point.
     */
    public void onMapPosChanged(MapPos mapPos) {
        MapPos wgs84 = org.zenvevex.carto.map.android.view.MapView.projection.toWgs84(mapPos);
        if (panoramaPos != null && wgs84.getX() == panoramaPos.getX() && wgs84.getY() == panoramaPos.getY()) {
            return;
        }
        hidePanorama();
        resetSheet();
        showPoint(mapPos);
    }

    public void resetAndShowRoad(MapPos pos, String title, String iconName, float zoom) {
        hidePanorama();
        resetSheet();
        showRoadPreview(pos, title, iconName, zoom);
    }

    /**
     * Looks up cacheDir/icons/<name>.png first. On a miss it reads the asset, falling back to
     * icons/marker.png if it is absent, and saves the decoded bitmap under the requested name. A
     * name with no asset is therefore served the marker from the cache on later calls.
     */
    public final Drawable loadIcon(String fileName) throws IOException {
        String cachePath = getActivity().getCacheDir() + "/icons/";
        File file = new File(cachePath + fileName + ".png");
        if (!file.exists()) {
            InputStream inputStream;
            try {
                inputStream = getActivity().getAssets().open("icons/" + fileName + ".png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                inputStream = getActivity().getAssets().open("icons/marker.png");
            }
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapUtils.saveBitmap(image, cachePath, fileName);
            return new BitmapDrawable(getResources(), image);
        } else {
            return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(cachePath + fileName + ".png"));
        }
    }

    /**
     * If the sheet is closing, it is only closed, and "pos" is not updated. The messaging-app
     * quick item comes first when that package is installed. Action items are appended to the
     * existing list, so callers reset the sheet before reusing it.
     */
    public final void showPointSheet(MapPos pos) {
        if (isSheetClosing()) {
            closeSheet();
            return;
        }
        ((MainActivity2) getActivity()).getFloatMapFragment().resetRouteLineAt(pos);
        sheetData.put("pos", pos);
        List<BottomSheetLayoutFrequentItem> list = new ArrayList<>();
        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger"))
            list.add(frequentItemMap.get("telegram"));
        list.add(frequentItemMap.get("share"));
        list.add(frequentItemMap.get("personal"));
        setFrequentItems(list);
        actionItems.add(new ActionPopupItem(0, "این دوروبرها"));
        actionItems.add(new ActionPopupItem(1, "ذخیره در مکان\u200cهای شخصی"));
        if (!isPreviewMode) actionItems.add(new ActionPopupItem(2, "اضافه کردن مکان"));
        actionItems.add(new ActionPopupItem(3, "اشتراک گذاری"));
        actionItems.add(new ActionPopupItem(4, "اندازه\u200cگیری"));
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(pos), R.drawable.ic_gps_fixed_white_18dp, () -> copyPosition(pos)), true);
        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger"))
            enableTelegramShare();
        setLayoutMode(8);
        refreshActions();
        refreshLayout();
    }

    /**
     * Pans to the point at the current zoom, then adds the add-place and measuring buttons. The
     * panorama is requested only when a panorama setting is present, and its WGS84 position is
     * recorded for onMapPosChanged.
     */
    public final void showSelectedPoint(MapPos pos) {
        ((MainActivity2) getActivity()).getFloatMapFragment().resetRouteLineAt(pos);
        ((MainActivity2) getActivity()).getMapView().moveTo(pos, ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
        setSheetTitle("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setSheetIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1f);
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp, () -> addPlaceAt(pos)), true);
        addPlaceSeparator = addSeparator(true);
        addPlaceSeparator.setVisibility(View.GONE);
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem("اندازه\u200cگیری", R.drawable.ic_straighten_white_18dp, this::measureDistance), true);
        addPlaceSeparator.setVisibility(View.VISIBLE);
        setLayoutMode(17);
        if(StringUtils.isNotEmpty(Settings.panoramaSetting)) {
            Intent intent = new Intent("SHOW_PANORAMA");
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());
            sendAction(intent);
            panoramaPos = org.zenvevex.carto.map.android.view.MapView.projection.toWgs84(pos);
        }

        refreshLayout();
        // The new handler is created before the thread starts, so both results of this lookup
        // reach a handler whose roadHandled is false.
        resultHandler = new ResultHandler(this);
        showLoading();
        setActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> startRoutingToPoint(pos));
        new ReverseGeocodeThread(pos).start();
    }

    /**
     * Runs only while attached. A blank or null title becomes the default point label, and the
     * title is stored in sheetData for sharing. An IOException while loading the icon falls back
     * to the marker drawable, and any other exception is printed and skipped.
     */
    public final void showPlace(Place place) {
        if (isAttached()) {
            try {
                if (place.getTitle() == null || place.getTitle().trim().length() == 0) {
                    place.setTitle("نقطه انتخاب شده");
                }
                setSheetTitle(place.getTitle(), R.color.theme_color, R.color.white);
                sheetData.put("title", place.getTitle());
                try {
                    setSheetIcon(loadIcon(place.getIconName()), null, 1f);
                } catch (IOException e) {
                    setSheetIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1f);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A road preview needs a non-empty title and type and a zoom above 0. A missing zoom reads as
     * 0 and so falls through to showPoint; missing coordinates read as 0.0.
     */
    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        MapPos pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        String title = getArguments().getString("title");
        String type = getArguments().getString("type");
        float zoom = getArguments().getFloat("zoom");
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(type) && zoom > 0) {
            showRoadPreview(pos, title, type, zoom);
        } else {
            showPoint(pos);
        }
    }

    /**
     * Skipped when detached, when road is null or when there is no context.
     */
    public final void showRoad(Road road) {
        final Context context;
        if (isAttached() && road != null && (context = getContext()) != null) {

            try {
                this.road = road;

                final String type;
                // A bridge flag takes precedence over a tunnel flag, and both take precedence over
                // the highway type name.
                if (this.road.bridge != null && this.road.bridge == 1) {
                    type = "پل";
                } else if (this.road.tunnel != null && this.road.tunnel == 1) {
                    type = "تونل";
                } else {
                    type = RoadUtils.getTypeName(this.road.highway);
                }
                // A nameless road is titled with its type plus a fixed suffix, with layout mode 32.
                if (!this.road.hasName(context)) {
                    this.road.name = type + " بدون نام";
                    setLayoutMode(32);
                } else {
                    // Replaces Arabic yeh (U+064A) with Persian yeh (U+06CC). The type is then
                    // prefixed unless the name already contains it or one of the listed keywords,
                    // so a name N of type T becomes "T N".
                    String name = this.road.name.replace("\u064a", "\u06cc");
                    if (!name.contains("میدان") && !name.contains(type) && !name.contains("بلوار") && !name.contains("بولوار"))
                        name = type + " " + name;
                    this.road.name = name;
                }
                setSheetTitle(this.road.name, R.color.theme_color, R.color.white);
                sheetData.put("title", this.road.name);
                // A name containing the first keyword gets the "square" icon; any other name gets
                // the icon for its highway type.
                if (!this.road.name.contains("میدان"))
                    setSheetIcon(IconUtil.getIcon(context, RoadUtils.getIconName(this.road.highway)), null, 1f);
                else
                    setSheetIcon(IconUtil.getIcon(context, "square"), null, 1f);


                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sheet, including "pos", is built before the selected-point view and its lookup start,
     * and the sheet is then allowed to expand again.
     */
    public final void showPoint(MapPos pos) {
        showPointSheet(pos);
        showSelectedPoint(pos);
        sendAction(new Intent("CAN_EXPAND"));
    }


    /**
     * The shared text is an optional title line followed by a map query URL with latitude (Y)
     * before longitude (X). A point that converts to x=51.4, y=35.7 gives "q=35.7,51.4".
     */
    public void sharePosition() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        StringBuilder buffer = new StringBuilder();
        if (sheetData.get("title") != null) {
            buffer.append(sheetData.get("title")).append('\n');
        }
        MapPos toWgs = org.zenvevex.carto.map.android.view.MapView.projection.toWgs84((MapPos) sheetData.get("pos"));
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                buffer.append("http://maps.google.com/maps?")
                        .append("q=").append(toWgs.getY()).append(",").append(toWgs.getX())
                        .toString()
        );
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    /**
     * The panorama intent and the action menu dismissal are sent only while attached.
     */
    @Override
    public void hidePanorama() {
        super.hidePanorama();
        if (isAttached()) {
            sendAction(new Intent("HIDE_PANORAMA"));
            if (getActionMenu() != null)
                getActionMenu().dismiss();

        }
        // Cleared even when isAttached() is false, so a later position change is never mistaken for
        // the panorama spot.
        panoramaPos = null;
    }

}
