/*
 * Shows a sheet for a map POI chosen by id from a named layer. showPoi or onLoadArguments set
 * poiId, layerName and position, then startIconLoad fetches the icon on a new thread and posts it
 * back to the UI thread. There, showPoiSheet reads the POI's details from
 * PoiDataSource.detailsById, builds the header, shortcuts, position button and info rows, and
 * highlights the element. highlightElement restyles the element with that id, and unhighlighting
 * also clears the id and layer name. Both fields are static, so every instance shares them.
 */
package app.bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import helpers.AppUtils;

import com.carto.core.MapPos;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import icons.IconUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ba.MapManager;
import layer.PoiDataSource;

import app.lanverel.MetaEntry;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;
import utils.FontUtils;
import utils.StringUtils;
import utils.ViewUtils;

public class PoiSheet extends BaseBottomSheet {
    public MapPos position;
    /**
     * Static, so they are shared across instances and readable from the static highlightElement;
     * both become null once the element is unhighlighted.
     */
    public static String poiId, layerName;

    /**
     * Makes the ADD_PEEK_INDEX action go out only on this instance's first render.
     */
    public boolean firstShow = true;

    public static void highlightElement(Context context, boolean highlight) {
        try {
            VectorLayer poiLayer = MapManager.getInstance((MainActivity2) context).getLayerManager().findLayer(layerName);
            PoiDataSource dataSource = (PoiDataSource) poiLayer.getDataSource();
            VectorElementVector allPoi = dataSource.getAll();

            VectorElement el = null;
            // Linear scan that takes the first element whose "id" metadata string equals poiId.
            for (int i = 0; i < allPoi.size(); i++) {
                VectorElement item = allPoi.get(i);
                if (item.getMetaDataElement("id").getString().equals(poiId)) {
                    el = item;
                    break;
                }
            }

            // With no match, nothing is restyled and the static id and layer name are kept.
            if (el == null)
                return;

            // Cleared only after the element has been found, so later calls no longer target this
            // POI.
            if (!highlight) {
                poiId = null;
                layerName = null;
            }

            long joinId = el.getMetaDataElement("join_id").getLong();

            // Lines and polygons are restyled from their own "style" metadata. Any other element
            // with, say, join_id 42 is matched to the element whose numeric id is 42, which is
            // restyled if it is a line or polygon. A join_id of 0 restyles nothing.
            if (el instanceof Line) {
                ((Line) el).setStyle(IconUtil.lineStyle(el.getMetaData().get("style").getString(), highlight));
            } else if (el instanceof Polygon) {
                ((Polygon) el).setStyle(IconUtil.polygonStyle(el.getMetaData().get("style").getString(), highlight));
            } else if (joinId != 0) {
                el = null;
                for (int i = 0; i < allPoi.size(); i++) {
                    VectorElement item = allPoi.get(i);
                    if (item.getMetaDataElement("id").getLong() == joinId) {
                        el = item;
                        break;
                    }
                }
                if (el != null) {
                    if (el instanceof Line) {
                        ((Line) el).setStyle(IconUtil.lineStyle(el.getMetaData().get("style").getString(), highlight));
                    } else if (el instanceof Polygon) {
                        ((Polygon) el).setStyle(IconUtil.polygonStyle(el.getMetaData().get("style").getString(), highlight));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void sharePosition() {
        AppUtils.shareText(getActivity(), StringUtils.formatPosition(position), "موقعیت");
    }

    private void applyIcon(Drawable icon) {
        showPoiSheet(icon);
    }

    private void loadIconAsync(String url) {
        Drawable icon;
        try {
            // Runs on the thread started by startIconLoad; on IOException the bundled marker
            // drawable is used instead.
            icon = ViewUtils.loadDrawable(url);
        } catch (IOException e) {
            e.printStackTrace();
            icon = getResources().getDrawable(R.drawable.ic_marker);
        }
        Drawable finalIcon = icon;
        ((MainActivity2) getContext()).runOnUiThread(() -> applyIcon(finalIcon));
    }

    @Override
    public void onPause() {
        // Unhighlights before pausing, which also clears poiId, so later state changes no longer
        // move the map.
        highlightElement(getContext(), false);

        super.onPause();
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);

        // State 0 recenters at the current zoom; state 1 pans with peekHeight minus 56 dp,
        // converted to pixels.
        if (poiId != null && position != null) {
            if (newState == 0) {
                ((MainActivity2) getActivity()).getMapView().moveTo(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
            } else if (newState == 1) {
                panToPosition(position, ViewUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    public final void addInfoRows(List<String> infoRows) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < infoRows.size(); i++) {
            View rowView = LayoutInflater.from(getContext())
                    .inflate(R.layout.row_bottom_sheet_detail_info, null, false);

            TextView text = rowView.findViewById(R.id.description_text_view);
            ImageView imageView = rowView.findViewById(R.id.icon_image_view);

            String info = infoRows.get(i);
            List<String> links = StringUtils.extractLinks(info);
            // Each link is wrapped in an anchor before Html.fromHtml, in place and once: the next
            // link is looked for after the last anchor. LinkMovementMethod makes the anchors
            // tappable.
            int from = 0;
            for (String link : links) {
                // Example: a 5-character link found at index 3 becomes a 25-character anchor, so
                // the search resumes at 28, past the inserted markup.
                int at = info.indexOf(link, from);
                String anchor = "<a href='" + link + "'>" + link + "</a>";
                info = info.substring(0, at) + anchor + info.substring(at + link.length());
                from = at + anchor.length();
            }

            text.setClickable(true);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setText(Html.fromHtml(info));
            text.setTypeface(FontUtils.getInstance(getContext()).getRegularTypeface());

            imageView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            container.addView(rowView);
        }

        // All rows share one vertical container, which is added as a single full-width content
        // view.
        addContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void showPoi(String id, String poiLayerName, String icon, MapPos pos) {
        // Must run before poiId and layerName are replaced; otherwise the previous element would
        // stay highlighted.
        highlightElement(getContext(), false);
        resetSheet();
        poiId = id;
        layerName = poiLayerName;
        position = pos;
        startIconLoad(icon);
    }

    public String getPoiId() {
        return poiId;
    }

    public final void showPoiSheet(Drawable icon) {
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        if (poiId == null) {
            closeSheet();
            return;
        }

        // If this id has no details, the sheet closes.
        List<MetaEntry> detailMap = PoiDataSource.detailsById.get(poiId);
        if (detailMap == null) {
            closeSheet();
            return;
        }

        List<String> infoRows = new ArrayList<>();
        String title = "رویداد معبر", subType = "";
        for (int i = 0; i < detailMap.size(); i++) {
            MetaEntry item = detailMap.get(i);
            // Entries with an empty key or value are skipped. title and layer_name feed the
            // header, and every other entry becomes a row labeled with its display name.
            if (item.getKey() == null || item.getKey().length() == 0 ||
                    item.getValue() == null || item.getValue().length() == 0)
                continue;
            if (item.getKey().equals("title")) {
                title = item.getValue();
            } else if (item.getKey().equals("layer_name")) {
                subType = item.getValue();
            } else {
                infoRows.add(item.getName() + " : " + item.getValue());
            }
        }

        sheetData.put("pos", position);
        sheetData.put("title", title);
        sheetData.put("poi", null);
        // Highlighting happens only after details are found, so a sheet that closes leaves the map
        // styles unchanged.
        highlightElement(getContext(), true);

        resetHeader();

        setSheetTitle(title, R.color.theme_color, R.color.white);
        setSheetSubtitle(subType, R.color.theme_color, R.color.white);
        setSheetIcon(icon, null, 1.f);

        if (firstShow) {
            firstShow = false;
            Intent peekIntent = new Intent("ADD_PEEK_INDEX");
            peekIntent.putExtra("peek", peekHeight);
            sendAction(peekIntent);
        }

        List<BottomSheetLayoutFrequentItem> frequentItems = new ArrayList<>();
        // The telegram shortcut appears only when that package is installed; share is always
        // added.
        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger")) {
            frequentItems.add(frequentItemMap.get("telegram"));
        }
        frequentItems.add(frequentItemMap.get("share"));
        setFrequentItems(frequentItems);

        applyContent();

        // The button text comes from formatPosition, and tapping it shares that same text.
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(position), R.drawable.ic_gps_fixed_white_18dp, () -> sharePosition()), true);

        if (infoRows.size() > 0) {
            addInfoRows(infoRows);
        }

        setContentHeight(200);
        refreshLayout();
    }

    public final void startIconLoad(String icon) {
        new Thread(() -> loadIconAsync(icon)).start();
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        poiId = getArguments().getString("id", null);
        layerName = getArguments().getString("layer_name");
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        // Defaults to an empty icon string; the sheet is rendered only after the icon load
        // finishes.
        startIconLoad(getArguments().getString("icon", ""));
    }
}
