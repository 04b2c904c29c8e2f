/*
 * Shows nearby search results in a bottom-sheet page, in one of two ways chosen by the action
 * string passed through the arguments bundle. showResults is the entry point: "CATEGORY" and
 * "PUBLIC_TRANSPORT" bucket the items by type into ResultGroup objects shown as expandable rows,
 * while "DISTANCE" and "ROAD" keep only the higher-scored items (filterTopScored) and show them as
 * flat rows. createView must have run so the list, progress and empty views exist, and initContent
 * must have read the action, before showResults is called. Row taps hand the chosen item or group
 * to the host activity's map fragment.
 */
package app.bottomsheet2;

import aa.BusLineItem;
import aa.BusStationRequest;
import aa.ExtraMapItem;
import aa.RouteMapItem;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import base.BaseFragment;
import o9.ItemListAdapter;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import utils.FontUtils;
import utils.StringUtils;
import utils.ViewUtils;

import icons.IconUtil;

/**
 * A fragment whose list content is filled in only when the host calls showResults; until then only
 * the progress bar shows.
 */
public class NearbyResultsFragment extends BaseFragment {
    /**
     * Read from the arguments in initContent; showResults switches on it, and a switch on a null
     * String throws, so it must be set first.
     */
    public String action;

    public ListView resultsList;
    public ProgressBar progressBar;
    public View emptyView;

    /**
     * Builds the fragment with its mode in the arguments rather than a constructor, so the value
     * is restored by initContent after the system re-creates the fragment.
     */
    public static NearbyResultsFragment newInstance(String action) {
        NearbyResultsFragment fragment = new NearbyResultsFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read back in initContent.
        bundle.putString("action", action);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's own layout parameters are not applied against a
        // container here.
        View view = inflater.inflate(R.layout.float_nearby_fragment_page, null);
        resultsList = view.findViewById(R.id.lvMain);
        progressBar = view.findViewById(R.id.pbMain);
        emptyView = view.findViewById(R.id.vDataNotFind);

        return view;
    }

    @Override
    public void initContent() {
        // getArguments() is only non-null when the fragment was made through newInstance.
        action = getArguments().getString("action");
    }

    /**
     * Buckets items by getType() in first-seen order, taking each bucket's title and icon from the
     * class of the first item of that type. Example: types bus, metro, bus give two groups, bus
     * with 2 items then metro with 1. An item that is none of the three known classes still gets a
     * group, with null title and icon.
     */
    public final List<ResultGroup> groupByTransport(List<BusStationRequest> items) {
        List<ResultGroup> result = new ArrayList<>();

        for(BusStationRequest item : items) {
            // The first item always starts a group, since there is nothing to compare against yet.
            if(result.size() == 0) {
                ResultGroup group = new ResultGroup();
                if(item instanceof ExtraMapItem) {
                    group.title = getContext().getString(R.string.metro);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                }
                else if(item instanceof BusLineItem) {
                    group.title = getContext().getString(R.string.bus);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                }
                else if(item instanceof RouteMapItem) {
                    group.title = getContext().getString(R.string.taxi);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                }
                // type is the grouping key; the later equals calls on it assume getType() never
                // returns null for the first item of a group.
                group.type = item.getType();
                group.items.add(item);
                result.add(group);
            }
            else {
                // Scans every existing group; since each type opens only one group, at most one
                // group matches.
                boolean grouped = false;
                for(int i = 0; i < result.size(); i++)
                    if(result.get(i).type.equals(item.getType())) {
                        result.get(i).items.add(item);
                        grouped = true;
                    }

                // No group had this type, so a new one is opened with the same class-based title
                // and icon as above.
                if(!grouped) {
                    ResultGroup group = new ResultGroup();
                    if(item instanceof ExtraMapItem) {
                        group.title = getContext().getString(R.string.metro);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                    }
                    else if(item instanceof BusLineItem) {
                        group.title = getContext().getString(R.string.bus);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                    }
                    else if(item instanceof RouteMapItem) {
                        group.title = getContext().getString(R.string.taxi);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                    }
                    group.type = item.getType();
                    group.items.add(item);
                    result.add(group);
                }
            }
        }

        return result;
    }

    /**
     * Same bucketing by getType() as groupByTransport, but leaves title and icon unset; the
     * category adapter derives both from the type through IconUtil instead.
     */
    public final List<ResultGroup> groupByCategory(List<BusStationRequest> items) {
        List<ResultGroup> result = new ArrayList<>();

        for(BusStationRequest item : items) {
            if(result.size() == 0) {
                ResultGroup group = new ResultGroup();
                group.type = item.getType();
                group.items.add(item);
                result.add(group);
            }
            else {
                boolean grouped = false;
                for(int i = 0; i < result.size(); i++)
                    if(result.get(i).type.equals(item.getType())) {
                        result.get(i).items.add(item);
                        grouped = true;
                    }

                if(!grouped) {
                    ResultGroup group = new ResultGroup();
                    group.type = item.getType();
                    group.items.add(item);
                    result.add(group);
                }
            }
        }

        return result;
    }

    /**
     * Replaces the spinner with either an adapter built for the current action or the empty view;
     * title is passed on when a group's show button hands its items to the map fragment.
     */
    public void showResults(List<BusStationRequest> data, String title) {
        // Results may arrive after the fragment is detached, when getContext() and the views can
        // no longer be used.
        if(!isAttached()) return;

        progressBar.setVisibility(View.GONE);

        // An empty list skips all adapters and shows emptyView instead.
        if(data.size() > 0) {
            List<ResultGroup> groupData = null;
            List<BusStationRequest> listData = null;
            // Exactly one of groupData or listData is filled for a known action; any other action
            // leaves both null, so no adapter is set and the empty view is not shown either.
            switch (action) {
                case "CATEGORY":
                    groupData = groupByCategory(data);
                    break;
                case "PUBLIC_TRANSPORT":
                    groupData = groupByTransport(data);
                    break;
                case "DISTANCE":
                    listData = filterTopScored(data);
                    break;
                case "ROAD":
                    listData = filterTopScored(data);
                    break;
            }

            if(groupData != null) {
                // Adapter for the grouped modes; each row is a header that expands to show child
                // rows for the group's items.
                resultsList.setAdapter(new ItemListAdapter<ResultGroup>(groupData) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final View view;
                        // Mode flags are read per row from the fragment's action field.
                        final boolean isTransport = action.equals("PUBLIC_TRANSPORT");
                        final boolean isCategory = action.equals("CATEGORY");

                        // Recycled row views are reused, so every visible property below is set on
                        // each call instead of relying on the inflated defaults.
                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            view = inflater.inflate(R.layout.float_nearby_fragment_page_expander, parent, false);
                            FontUtils.applyFont(getContext(), (ViewGroup) view);
                        } else {
                            view = convertView;
                        }

                        // The expanded flag and cached child views live on the group, not the row,
                        // so a recycled row restores the right state.
                        final ResultGroup item = getItems().get(position);

                        View vHeader = view.findViewById(R.id.vHeader);
                        TextView tvTitle = view.findViewById(R.id.tvTitle);
                        ImageView ivIcon = view.findViewById(R.id.ivIcon);
                        final ProgressBar rowProgressBar = view.findViewById(R.id.pbLoadData);
                        TextView tvShow = view.findViewById(R.id.tvShow);
                        final View separator = view.findViewById(R.id.vSeparator);
                        final LinearLayout llChild = view.findViewById(R.id.llChild);

                        // Only category mode shows the show button, tinted with the theme color;
                        // in transport mode it is hidden.
                        if(isCategory)
                            tvShow.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        else
                            tvShow.setVisibility(View.GONE);

                        // Index 2 is the end-side compound drawable; this tint assumes the row
                        // layout gives tvTitle one there.
                        Drawable[] drawables = tvTitle.getCompoundDrawables();
                        drawables[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // Transport groups use fixed titles for the "bus" and "busstations" types,
                        // with icons looked up by type; other transport groups fall back to the
                        // title and icon set in groupByTransport.
                        if(isTransport) {
                            if(item.type.equals("bus")) {
                                tvTitle.setText("خطوط اتوبوس");
                                ivIcon.setImageDrawable(IconUtil.getIcon(getContext(), item.type));
                            }
                            else if(item.type.equals("busstations")) {
                                tvTitle.setText("ایستگاه های اتوبوس");
                                ivIcon.setImageDrawable(IconUtil.getIcon(getContext(), item.type));
                            }
                            else {
                                tvTitle.setText(item.title);
                                ivIcon.setImageDrawable(item.icon);
                            }
                        } else {
                            tvTitle.setText(IconUtil.getTypeTitle(getContext(), item.type));
                            ivIcon.setImageDrawable(IconUtil.getIcon(getContext(), item.type));
                        }

                        // Passes the whole group's items to the map fragment's item list, under
                        // the title given to showResults.
                        tvShow.setOnClickListener((v)->onSearchClick(item, title, v));

                        // Collapsed groups drop their child views so they do not linger in a
                        // recycled row; expanded ones re-attach them from the cache.
                        if(!item.expanded) {
                            llChild.removeAllViews();
                            llChild.setVisibility(View.GONE);
                            separator.setVisibility(View.GONE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        } else {
                            llChild.setVisibility(View.VISIBLE);
                            // addChildViews first clears the container, so calling it on a
                            // recycled row does not duplicate children.
                            addChildViews(item, llChild);
                            ViewUtils.fadeIn(llChild, 200);
                            separator.setVisibility(View.VISIBLE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                        }

                        // setCompoundDrawablesWithIntrinsicBounds above swapped in a new arrow, so
                        // the tint must be applied again to the new drawable.
                        drawables = tvTitle.getCompoundDrawables();
                        drawables[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // Toggles the group: expanding builds or re-attaches children and fades
                        // them in, collapsing fades them out and clears the row only when the fade
                        // ends.
                        vHeader.setOnClickListener((v)->{
                            if(!item.expanded) {
                                item.expanded = true;
                                llChild.setVisibility(View.VISIBLE);
                                // Children are added only if the container is empty, which avoids
                                // rebuilding when the row already holds them.
                                if(llChild.getChildCount() == 0) {
                                    // The row spinner is shown only for groups with more than 5
                                    // items; it is hidden by the fadeIn end callback.
                                    if(item.items.size() > 5)
                                        rowProgressBar.setVisibility(View.VISIBLE);
                                    addChildViews(item, llChild);
                                }
                                ViewUtils.fadeIn(llChild, 200, ()->hideProgress(rowProgressBar));
                                separator.setVisibility(View.VISIBLE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                            } else {
                                item.expanded = false;
                                // collapseGroup runs as the fade-out callback, so views are
                                // removed after the animation rather than cutting it short.
                                ViewUtils.fadeOut(llChild, 200, ()->collapseGroup(llChild, separator, tvTitle));
                            }

                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                        });

                        return view;
                    }

                    // Fills llChild with one child row per item in the group, caching the rows in
                    // group.childViews so later expansions reuse them.
                    public final void addChildViews(ResultGroup group, LinearLayout llChild) {
                        // A View can have only one parent, so cached rows must be detached from
                        // this container before they are added again.
                        llChild.removeAllViews();

                        // Child rows are built once and reused on later expansions
                        if (group.childViews.size() == 0) {
                            for (int i = 0; i < group.items.size(); i++) {
                                final BusStationRequest busStationRequest = group.items.get(i);
                                View view = LayoutInflater.from(getContext())
                                        .inflate(R.layout.float_nearby_fragment_page_expander_child, null);

                                FontUtils.applyFont(getContext(), (ViewGroup) view);

                                TextView tvTitle = view.findViewById(R.id.tvTitle);
                                TextView tvDescription = view.findViewById(R.id.tvDescription);
                                TextView tvDistance = view.findViewById(R.id.tvDistance);
                                TextView tvTransparentWarning = view.findViewById(R.id.tvTransparentWarning);
                                View vSeparator = view.findViewById(R.id.vIcon);

                                // Base height in dp of the row's side bar; it grows to 64 with a
                                // description and by 12 more with a warning, so 52, 64, 76 are
                                // possible.
                                int sepHeight = 52;

                                tvTitle.setText(busStationRequest.getName());

                                // A null description, or one that trims to either of two fixed
                                // values, shows as blank text and keeps the 52 dp height.
                                String description = busStationRequest.getDescription();
                                if (description == null)
                                    tvDescription.setText("");
                                else if (description.trim().compareTo("مشهد") == 0 || description.trim().compareTo("مشهد مقدس") == 0)
                                    tvDescription.setText("");
                                else {
                                    tvDescription.setText(description.trim());
                                    tvDescription.setVisibility(View.VISIBLE);
                                    sepHeight = 64;
                                }

                                // Highway and street categories, and the "mahalat" type, show no
                                // distance; getCategory() may be null here, which equals()
                                // handles.
                                if ("highway".equals(busStationRequest.getCategory())) {
                                    tvDistance.setText("");
                                } else if ("street".equals(busStationRequest.getCategory())) {
                                    tvDistance.setText("");
                                } else if ("mahalat".equals(busStationRequest.getType())) {
                                    tvDistance.setText("");
                                } else {
                                    // Distances are treated as meters; 0, or 3000000 and above,
                                    // are shown as the Here string.
                                    double d = busStationRequest.getDistance();
                                    // Example: d = 30.2 rounds up to 31, which is 50 or less, so
                                    // the AroundHere string shows; a negative d such as -5 hides
                                    // the distance.
                                    if (d != 0 && d < 3000000) {
                                        int distance = (int) Math.ceil(d);
                                        if (distance > 50) {
                                            // Round up to the next multiple of 50 meters
                                            distance--;
                                            // Example: d = 123.4 gives 124, then 123, then 123 -
                                            // 23 + 50 = 150; an exact 150 stays 150, because the
                                            // decrement first takes it to 149.
                                            distance = distance - (distance % 50) + 50;
                                            tvDistance.setText(String.format("%s م", String.valueOf(distance)));
                                        } else if (distance > -1)
                                            tvDistance.setText(getContext().getString(R.string.AroundHere));
                                        else
                                            tvDistance.setVisibility(View.GONE);
                                    } else {
                                        tvDistance.setText(getContext().getString(R.string.Here));
                                    }
                                }

                                // Unlike the flat list, child rows show the warning text without
                                // an icon on the distance.
                                if (busStationRequest.hasTransparencyWarning()) {
                                    tvTransparentWarning.setVisibility(View.VISIBLE);
                                    sepHeight += 12;
                                }

                                // dpToPx converts the dp height so the bar matches the row height
                                // chosen by description and warning.
                                vSeparator.getLayoutParams().height = ViewUtils.dpToPx(getContext(), sepHeight);
                                vSeparator.requestLayout();

                                // The tag exposes the row's item to any code that only holds the
                                // view.
                                view.setTag(busStationRequest);
                                view.setOnClickListener((v)->onChildClick(busStationRequest, v));

                                llChild.addView(view);
                                group.childViews.add(view);
                            }
                        } else {
                            // Cached rows keep their text and listeners, so nothing is rebound on
                            // re-expansion.
                            for (View v : group.childViews)
                                llChild.addView(v);
                        }
                    }

                    // Puts the row back into the collapsed look: empty container, hidden
                    // separator, down arrow re-tinted.
                    private void collapseGroup(LinearLayout llChild, View separator, TextView tvTitle) {
                        llChild.removeAllViews();
                        llChild.setVisibility(View.GONE);
                        separator.setVisibility(View.GONE);
                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    // The casts assume the host activity is MainActivity2.
                    private void onSearchClick(ResultGroup item, String title, View v) {
                        ((MainActivity2)getActivity()).getFloatMapFragment().showItemList(item.items, title);
                    }

                    // Runs after the fade-in so the spinner covers the time the children take to
                    // appear.
                    private void hideProgress(ProgressBar progressBar) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Clears pin and POI layers first so only the chosen item is drawn.
                    private void onChildClick(BusStationRequest item, View v) {
                        ((MainActivity2) getActivity()).getFloatMapFragment().clearPinLayers();
                        ((MainActivity2) getActivity()).getFloatMapFragment().clearPoiLayer();
                        // Bus and bus-station items go through the activity's intent handling as a
                        // "SELECT_POI" action carrying the item, instead of straight to the map.
                        if (item.getType().equals("bus") || item.getType().equals("busstations")) {
                            Intent result = new Intent();
                            result.setAction("SELECT_POI");
                            result.putExtra("poiNode", item);
                            ((MainActivity2) getActivity()).handleIntent(result);
                        } else {
                            // Items of the three known classes are drawn as they are; any other
                            // item is first looked up by id through IconUtil.getItem.
                            if (item instanceof ExtraMapItem
                                    || item instanceof BusLineItem
                                    || item instanceof RouteMapItem
                                    )
                                ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(item);
                            else
                                ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(IconUtil.getItem(getContext(), item.getId()));
                        }
                    }
                });
            } else if (listData != null) {
                // Adapter for the flat modes; one row per kept item, with the same distance and
                // height rules as the child rows but toggling visibility explicitly for recycled
                // rows.
                resultsList.setAdapter(new ItemListAdapter<BusStationRequest>(listData) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final View view;

                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            view = inflater.inflate(R.layout.float_nearby_fragment_page_row, parent, false);
                            FontUtils.applyFont(getContext(), (ViewGroup) view);
                        } else {
                            view = convertView;
                        }

                        final BusStationRequest item = getItems().get(position);

                        TextView tvTitle = view.findViewById(R.id.tvTitle);
                        TextView tvDescription = view.findViewById(R.id.tvDescription);
                        TextView tvDistance = view.findViewById(R.id.tvDistance);
                        TextView tvTransparentWarning = view.findViewById(R.id.tvTransparentWarning);
                        ImageView ivIcon = view.findViewById(R.id.ivIcon);
                        View vSeparator = view.findViewById(R.id.vIcon);

                        // Same 52 / 64 / +12 dp scheme as the child rows.
                        int sepHeight = 52;

                        tvTitle.setText(item.getName());

                        // The description shows only if non-empty and not one of the two fixed
                        // values that are hidden.
                        if (StringUtils.isNotEmpty(item.getDescription()) &&
                                item.getDescription().trim().compareTo("مشهد") != 0 &&
                                item.getDescription().trim().compareTo("مشهد مقدس") != 0) {
                            tvDescription.setText(item.getDescription().trim());
                            tvDescription.setVisibility(View.VISIBLE);
                            sepHeight = 64;
                        } else {
                            tvDescription.setVisibility(View.GONE);
                        }

                        ivIcon.setImageDrawable(IconUtil.getIcon(getContext(), item.getType()));

                        // Cleared when the row should show no distance at all, which skips both
                        // the rounded value and the Here fallback.
                        boolean showDistance = true;
                        if (StringUtils.isNotEmpty(item.getCategory())) {
                            if ("highway".equals(item.getCategory())) {
                                tvDistance.setVisibility(View.GONE);
                                showDistance = false;
                            } else if ("street".equals(item.getCategory())) {
                                tvDistance.setVisibility(View.GONE);
                                showDistance = false;
                            } else if ("mahalat".equals(item.getType())) {
                                tvDistance.setVisibility(View.GONE);
                                showDistance = false;
                            }
                        } else {
                            // An empty category also hides the distance here, while the child-row
                            // path still shows it.
                            tvDistance.setVisibility(View.GONE);
                            showDistance = false;
                        }

                        double d;
                        // The assignment inside the condition reads getDistance() once; the 0 and
                        // 3000000 bounds match the child-row path.
                        if (showDistance && ((d = item.getDistance()) != 0) && (d < 3000000)) {
                            int distance = (int) Math.ceil(d);

                            if (distance > 50) {
                                // Round up to the next multiple of 50 meters
                                distance--;
                                // Same round-up step as the child rows, e.g. 51 gives 50, then 50
                                // - 0 + 50 = 100.
                                distance = distance - (distance % 50) + 50;
                                tvDistance.setText(String.format("%s م", String.valueOf(distance)));
                                tvDistance.setVisibility(View.VISIBLE);
                            } else if (distance > -1) {
                                tvDistance.setText(getContext().getString(R.string.AroundHere));
                                tvDistance.setVisibility(View.VISIBLE);
                            } else
                                tvDistance.setVisibility(View.GONE);

                        }
                        else if(showDistance) {
                            // Reached for a distance of 0 or 3000000 and above while distance
                            // display is still on.
                            tvDistance.setText(getContext().getString(R.string.Here));
                            tvDistance.setVisibility(View.VISIBLE);
                        }

                        // A warning adds an icon at the end of the distance text and 12 dp to the
                        // bar; the else branch clears both so recycled rows lose them.
                        if (item.hasTransparencyWarning()) {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                            tvTransparentWarning.setVisibility(View.VISIBLE);
                            sepHeight += 12;
                        }
                        else {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tvTransparentWarning.setVisibility(View.GONE);
                        }

                        vSeparator.getLayoutParams().height = ViewUtils.dpToPx(getContext(), sepHeight);
                        vSeparator.requestLayout();

                        // Rebound on every call so a recycled row opens its current item, not the
                        // one it first showed.
                        view.setOnClickListener((v)->onRowClick(item, v));

                        return view;
                    }

                    // Complete items go straight to the map; incomplete ones are re-fetched by id
                    // through IconUtil.getItem first.
                    private void onRowClick(BusStationRequest item, View v) {
                        if (item.isComplete())
                            ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(item);
                        else
                            ((MainActivity2) getActivity()).getFloatMapFragment().showItemOnMap(IconUtil.getItem(getContext(), item.getId()));
                    }
                });
            }
        }
        else {
            // The progress bar was already hidden above, so the page now shows only this view.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Keeps only the items scoring at least half of the best score
    public final List<BusStationRequest> filterTopScored(List<BusStationRequest> items) {
        // If no score is above 0, the input list itself is returned, not a copy; an empty input
        // leaves maxScore at -1 and returns the same empty list.
        List<BusStationRequest> result = items;
        float maxScore = -1;
        for(BusStationRequest item : items)
            if(item.getScore() > maxScore)
                maxScore = item.getScore();

        // Example: scores 10, 6, 4 give a max of 10 and a threshold of 5, keeping 10 and 6 in
        // their original order.
        if(maxScore > 0) {
            result = new ArrayList<>();
            // Items exactly at half the top score are kept, since the test below is >=.
            maxScore = maxScore / 2;
            for(BusStationRequest item : items) {
                if(item.getScore() >= maxScore) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Re-shows the activity's search view when this page goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The search screen is shown again only once isAttached() holds.
        if(!isAttached())
            return;

        ((MainActivity2)getActivity()).setSearchVisible(true);
    }

    @Override
    public void applyIconTints() {

    }

    /**
     * One group of results in the expandable list. The expanded flag and childViews cache outlive
     * any single row view.
     */
    public class ResultGroup {
        /**
         * Grouping key taken from the first item's getType(); compared with equals in both
         * grouping methods and the transport title checks.
         */
        public String type;
        /**
         * Set only by groupByTransport, and only for the three known item classes.
         */
        public String title;
        public Drawable icon;
        /**
         * Survives row recycling, so scrolling a group off screen and back keeps it open or
         * closed.
         */
        public boolean expanded = false;
        public List<BusStationRequest> items = new ArrayList<>();
        /**
         * Filled once by addChildViews and then reused, so each item's child row is inflated and
         * bound only one time for the life of this group.
         */
        public List<View> childViews = new ArrayList<>();
    }
}
