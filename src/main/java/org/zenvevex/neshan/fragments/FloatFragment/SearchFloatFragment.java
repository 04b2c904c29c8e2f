/*
 * Takes a typed keyword, searches the local items on a worker thread and shows the outcome back on
 * the UI thread. Nothing found gives a toast, one item goes straight to the map fragment, and
 * several go to the map and into the list under the bar, whose rows map by position onto results.
 * The options button hands the typed keyword, or null when it is empty, to the activity's nearby
 * screen at the map focus. Tapping the title or receiving a CLOSE_SEARCH intent runs closeSearch,
 * which empties the field, title, list and the map's POI layer.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import aa.BusStationRequest;

import base.BaseFragment;

import icons.IconUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.queryParser.ParseException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.yazd.R;

import search.PlaceSearcher;

import utils.StringUtils;

/**
 * The search bar over the map. A keyword search looks through the local items (PlaceSearcher):
 * one result opens its sheet; more are drawn on the map, titled in the bar and listed below it.
 * The options button opens the nearby screen for the keyword, or for the map's position.
 * CLOSE_SEARCH ends the list.
 */
public class SearchFloatFragment extends BaseFragment {
    /**
     * False while the guide shows the bar; searches wait for it.
     */
    public boolean searchEnabled = true;
    public EditText searchField;
    public ImageButton optionButton;
    public TextView listTitle;
    public ListView resultList;
    /**
     * Replaced only when a search finds several items, in the same order as the row names, so a
     * tapped row's position indexes it.
     */
    public List<BusStationRequest> results = new ArrayList<>();

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_search_fragment, null);
        searchField = view.findViewById(R.id.vSearchField);
        optionButton = view.findViewById(R.id.vAdditionalOption);
        listTitle = view.findViewById(R.id.tvListTitle);
        resultList = view.findViewById(R.id.lvResults);
        return view;
    }

    @Override
    public void bindListeners() {
        // Any editor action, whatever its id, runs the search with the trimmed text; returning
        // true consumes it, so the keyboard's default action does not follow.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            search(searchField.getText().toString().trim());
            return true;
        });
        optionButton.setOnClickListener(v -> openNearby());
        // The host must be MainActivity2; the casts here and below would fail otherwise.
        getView().findViewById(R.id.ibGraveSearch).setOnClickListener(v -> ((MainActivity2) getActivity()).openGraveSearch());
        listTitle.setOnClickListener(v -> closeSearch());
        // Relies on results still matching the adapter's rows, since showResults sets both
        // together.
        resultList.setOnItemClickListener((parent, view, position, id) -> ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(results.get(position)));
    }

    @Override
    public void initContent() {
        Guide.getInstance().checkForHandlingGuide(this);
    }

    /**
     * Searches all item types on a worker thread; a query Lucene can't read finds nothing.
     */
    public void search(String keyword) {
        // Does nothing while the guide holds the bar or when the trimmed keyword is empty.
        if (!searchEnabled || !StringUtils.isNotEmpty(keyword))
            return;
        // The keyboard is dropped at once, before the result arrives.
        hideKeyboard();
        // Taken here on the UI thread and captured, so neither the worker nor the posted callback
        // calls getActivity() after the fragment may have been detached.
        Activity activity = getActivity();
        new Thread(() -> {
            List<BusStationRequest> found;
            try {
                found = new PlaceSearcher(activity).search(keyword, Arrays.asList(0, 1, 2, 3));
            } catch (IOException | ParseException e) {
                // A read or parse failure is shown as an empty result, which gives the
                // nothing-found toast.
                found = new ArrayList<>();
            }
            // Copied into an effectively final local so the lambda can capture it.
            List<BusStationRequest> result = found;
            // The views are touched only from the UI thread, through the activity's queue.
            activity.runOnUiThread(() -> showResults(keyword, result));
        }).start();
    }

    private void showResults(String keyword, List<BusStationRequest> found) {
        // The search may finish after the fragment has left its activity; then the result is
        // dropped.
        if (!isAttached())
            return;
        if (found.isEmpty()) {
            Toast.makeText(getContext(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
        } else if (found.size() == 1) {
            ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(found.get(0));
        } else {
            ((MainActivity2) getActivity()).getFloatMapFragment().showItemList(found, keyword);
            // Stored together with the adapter below, so a row's position picks the same item.
            results = found;
            List<String> names = new ArrayList<>();
            for (BusStationRequest item : found)
                names.add(item.getName());
            // Rows show only the names, in found order.
            resultList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
            resultList.setVisibility(View.VISIBLE);
        }
    }

    private void openNearby() {
        String keyword = searchField.getText().toString().trim();
        ((MainActivity2) getActivity()).openNearby(((MainActivity2) getActivity()).getMapView().getFocusPos(), StringUtils.isNotEmpty(keyword) ? keyword : null, false);
    }

    /**
     * Titles the items the map lists, in the colour, with their type's icon; the list below shows
     * only a search's own results.
     */
    public void showListTitle(String title, String type, int colorRes) {
        // Clearing the adapter also keeps setResultsVisible from showing old search rows under a
        // title set by the map.
        resultList.setAdapter(null);
        listTitle.setText(title);
        listTitle.setBackgroundColor(getResources().getColor(colorRes));
        listTitle.setCompoundDrawablesWithIntrinsicBounds(IconUtil.getIcon(getContext(), type), null, null, null);
        listTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the results listed below the bar.
     */
    public void setResultsVisible(boolean visible) {
        if (!visible)
            hideKeyboard();
        // The list is shown only when a search has left an adapter; after showListTitle or
        // closeSearch it stays gone.
        resultList.setVisibility(visible && resultList.getAdapter() != null ? View.VISIBLE : View.GONE);
    }

    public void closeSearch() {
        hideKeyboard();
        // Emptying the field makes the options button next open the nearby screen for the map
        // position, not the old keyword.
        searchField.setText("");
        listTitle.setVisibility(View.GONE);
        resultList.setAdapter(null);
        resultList.setVisibility(View.GONE);
        ((MainActivity2) getActivity()).getFloatMapFragment().clearPoiLayer();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public boolean handleIntent(Intent intent, Runnable callback) {
        // Only CLOSE_SEARCH is consumed here; every other intent goes to the base class.
        if ("CLOSE_SEARCH".equals(intent.getAction())) {
            closeSearch();
            return true;
        }
        return super.handleIntent(intent, callback);
    }
}
