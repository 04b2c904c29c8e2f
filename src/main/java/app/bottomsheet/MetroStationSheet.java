/*
 * Shows a metro station sheet. updateStation or onLoadArguments call loadStation, which reads the
 * METRO_STATIONS row into station and renders it with showStation. loadStation then runs loadLine,
 * which joins the station with its METRO_LINES row to build infoItem. showStation builds the
 * header, the timing and price shortcuts, optional tag labels, and an action button that draws
 * infoItem on the map. Tag labels are measured after layout, and onTagsMeasured resizes the
 * content once per station, guarded by layoutMeasured.
 */
package app.bottomsheet;

import aa.ExtraMapItem;
import utils.StringUtils;
import utils.ViewUtils;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import org.locationtech.jts.geom.Geometry;

import api.ApiClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;
import org.zenvevex.neshan.widget.LabelLayout;
import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseBottomSheet;

public class MetroStationSheet extends BaseBottomSheet {
    /**
     * Last row read by loadStation. If it is null or lacks a title or position, showStation closes
     * the sheet.
     */
    public BottomSheetLayoutMetroStationItem station;
    /**
     * Built by loadLine after showStation has run; the action button reads it only when tapped, so
     * the later load is still picked up.
     */
    public ExtraMapItem infoItem;

    /**
     * Guards the one-time resize in onTagsMeasured; updateStation clears it so a new station's
     * tags are measured again.
     */
    public boolean layoutMeasured = false;

    private void showInfoOnMap() {
        getMapFragment().showItemOnMap(infoItem);
    }

    private void onTagsMeasured(LabelLayout llMain) {
        if (!layoutMeasured) {
            // A zero height means measuring isn't finished, so the flag stays false and a later
            // callback can still resize.
            if (llMain.getMeasuredHeight() != 0) {
                layoutMeasured = true;
                // The measured pixel height is converted to dp before it becomes the content
                // height.
                setContentHeight(ViewUtils.pxToDp(getContext(), llMain.getMeasuredHeight()));
                refreshLayout();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isMapReady()) {
            getMapFragment().clearPoiLayer();
        }
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);

        if (station != null) {
            if (station.pos != null) {
                // State 0 keeps the current zoom and moves the center to the station. State 1 pans
                // with an offset of peekHeight minus 56 dp, converted to pixels.
                if (newState == 0) {
                    ((MainActivity2) getActivity()).getMapView().moveTo(station.pos, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
                } else if (newState == 1) {
                    panToPosition(station.pos, ViewUtils.dpToPx(getContext(), peekHeight - 56), true);
                }
            }
        }
    }

    public void updateStation(int stationId) {
        resetSheet();
        // Cleared before loading so the tag view of the new station can resize the sheet again.
        layoutMeasured = false;

        loadStation(stationId);
    }

    public final void loadStation(int stationId) {
        try {
            Connection connection =
                    SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));
            PreparedStatement statement =
                    connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?");
            statement.setInt(1, stationId);
            ResultSet rs = statement.executeQuery();

            SpatialResultSet sr = rs.unwrap(SpatialResultSet.class);
            // If several rows match, the last one wins; if none match, station is not replaced.
            while (sr.next()) {
                station = new BottomSheetLayoutMetroStationItem(sr);
            }

            sr.close();
            statement.close();
            connection.close();

            // showStation runs whether or not a row was read, and it closes the sheet itself when
            // station is unusable. loadLine needs station's line number and id, hence the null
            // check.
            showStation();

            if (station != null)
                loadLine();
        } catch (SQLException se) {
            //Handle errors for JDBC
            se.printStackTrace();
        }
    }

    public int getStationId() {
        // Requires a loaded station, since it reads station.id directly.
        return station.id;
    }

    public final void loadLine() {
        try {
            Connection connection =
                    SFSUtilities.wrapConnection(ApiClient.getConnection(getActivity()));

            // The row of this station on its line: its title and point label infoItem.
            PreparedStatement statement = connection.prepareStatement("SELECT" +
                    " ML.LINENUMBER, ML.ORIGIN, ML.DESTINATION, " +
                    "Ml.GEOMETRY as line, " +
                    "ml.COLOR, " +
                    "ml.TITLE, " +
                    "MS.TITLE as station, " +
                    "Ms.GEOMETRY as point " +
                    "FROM METRO_STATIONS ms " +
                    "JOIN METRO_LINES ml on (ms.LINENUMBER = ml.LINENUMBER) " +
                    "WHERE ML.LINENUMBER = ?1 AND MS.ID = ?2");
            // The join is bound to both the line number and the station id, so it returns only
            // this station's row on its own line.
            statement.setInt(1, station.lineNumber);
            statement.setInt(2, station.id);

            ResultSet rs = statement.executeQuery();

            int lineNumber;

            SpatialResultSet sr = rs.unwrap(SpatialResultSet.class);

            // Only the first row is used; with none, infoItem keeps its previous value.
            if (sr.next()) {
                lineNumber = sr.getInt("LINENUMBER");
                String title = String.format(Locale.US, "%s %s-%s",
                        sr.getString("title"),
                        sr.getString("origin"),
                        sr.getString("DESTINATION"));

                String stationName = "ایستگاه " + sr.getString("station");

                Geometry geom = sr.getGeometry("point");
                Geometry lineGeometry = sr.getGeometry("line");

                // The stored color text is parsed into an ARGB int for the map item.
                int color = Color.parseColor(sr.getString("color"));

                infoItem = new ExtraMapItem(
                        lineNumber,
                        geom,
                        lineGeometry,
                        title,
                        stationName,
                        "metro",
                        "METRO",
                        color
                );
            }

            sr.close();
            statement.close();
            connection.close();
        } catch (SQLException se) {
            //Handle errors for JDBC
            se.printStackTrace();
        }
    }

    public final void showStation() {
        if (isSheetClosing()) {
            closeSheet();
            return;
        }

        if (station == null || station.title == null || station.pos == null) {
            closeSheet();
            return;
        }

        prepareContent();

        setSheetTitle(station.title, R.color.theme_color, R.color.white);
        setSheetSubtitle(station.titleEn, R.color.text, R.color.white);
        setSheetDescription("خط: " + station.lineNumber, R.color.text, R.color.white);

        setSheetIcon(getResources().getDrawable(R.drawable.ic_metro), null, 1.f);

        List<BottomSheetLayoutFrequentItem> frequentItems = new ArrayList<>();
        // Each non-empty field adds a shortcut and stores its raw text in sheetData, under
        // timeList or priceList.
        if (StringUtils.isNotEmpty(station.timing)) {
            frequentItems.add(frequentItemMap.get("metro_timing"));
            sheetData.put("timeList", station.timing);
        }
        if (StringUtils.isNotEmpty(station.price)) {
            frequentItems.add(frequentItemMap.get("metro_price"));
            sheetData.put("priceList", station.price);
        }

        // When there are shortcuts, the peek height goes out in an ADD_PEEK_INDEX action, followed
        // by SHOW_HELPER. When there are none, the map instead zooms to the station at 17.5 with a
        // 56 offset.
        if (frequentItems.size() > 0) {
            setFrequentItems(frequentItems);

            Intent peekIntent = new Intent("ADD_PEEK_INDEX");
            peekIntent.putExtra("peek", peekHeight);
            sendAction(peekIntent);
            sendAction(new Intent("SHOW_HELPER"));
        } else {
            zoomToPosition(station.pos, 56, 17.5f, true);
        }

        sheetData.put("pos", station.pos);
        sheetData.put("title", station.title);

        if (StringUtils.isNotEmpty(station.tag)) {
            // A tag text that fails to parse is printed, and the sheet renders without tags.
            try {
                View v = createTagView(station.tag);
                if (v != null)
                    addContentView(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        applyContent();

        refreshLayout();

        // The smaller icon is used when the shortcut row is shown.
        int iconResourceId = frequentItems.size() > 0 ? R.drawable.ic_metro_white_18dp : R.drawable.ic_metro_white_24dp;

        setActionButton("نمایش خط", iconResourceId, () -> showInfoOnMap());
    }

    public final View createTagView(String tag) throws JSONException {
        // tag holds JSON array text; an empty parsed list returns null, so showStation adds no
        // view.
        JSONArray json = new JSONArray(tag);
        List<TagItem> tags = TagItem.parseJson(json);

        if (tags.size() > 0) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.bsl_tag_viewer, null);

            LabelLayout llMain = view.findViewById(R.id.llMain);
            llMain.setAdapter(new LabelLayout.TagAdapter(getContext(), tags));
            // Measuring finishes after layout, so the resize happens in this callback rather than
            // here.
            llMain.setOnMeasureFinishListener(this::onTagsMeasured);

            return view;
        } else
            return null;
    }

    @Override
    public void onLoadArguments() {
        super.onLoadArguments();

        // The station id comes from the "stationId" argument; layoutMeasured starts false on a
        // fresh instance.
        loadStation(getArguments().getInt("stationId"));
    }
}
