/*
 * Hosts one bottom sheet above the float map and sends detail requests into it. A Bundle whose
 * "BST" string names a show method goes through dispatchDetail. Each show method either updates
 * the sheet already shown, when it has the matching class, or builds a new one with SheetLauncher.
 * The sheet's slide, show and dismiss callbacks keep the helper and expand labels, the shadow and
 * the more-action fade in step with the active peek index. handleIntent lets other components
 * drive the sheet with action strings, PanoramaLoadTask fetches a nearby panorama for a
 * street-view thumbnail, and hideSheet is the shared teardown.
 */
package app.bottomsheet2;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import helpers.SheetStateHelper;

import com.carto.core.MapPos;
import com.carto.projections.Projection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.PanoramaServerResultModel;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.yazd.R;

import java.util.Objects;

import app.bottomsheet.PoiDetailFragment;
import app.bottomsheet.CapacitySheet;
import app.bottomsheet.PoiSheet;
import app.bottomsheet.MapSheetFragment;
import app.bottomsheet.TaxiLineFragment;
import app.bottomsheet.PlayerLocationFragment;
import app.bottomsheet.CameraFragment;
import app.bottomsheet.CultureEventFragment;
import app.bottomsheet.EventFragment;
import app.bottomsheet.GraveFragment;
import app.bottomsheet.MeasureFragment;
import app.bottomsheet.MetroLineFragment;
import app.bottomsheet.MetroStationSheet;
import app.bottomsheet.BusLineSheet;
import app.bottomsheet.BusLineFragment;
import app.bottomsheet.BusStationFragment;
import app.bottomsheet.MessageFragment;

import sheetbase.PointDetailFragment;
import sheetbase.BaseCapacitySheet;
import sheetbase.BaseBottomSheet;

import aa.BusStationRequest;

import utils.GeoUtils;
import utils.StringUtils;

import launcher.SheetLauncher;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import base.BaseFragment;

import config.Settings;

/**
 * Keeps the views of one sheet host and two flags. sheetDismissed is set by hideSheet and cleared
 * by onSheetShown, and onSheetSlide checks it. backPressed is set by the first back press, and it
 * also stops hideSheet from sending CLOSE_BOTTOM_SHEET.
 */
public class FloatBottomSheetFragment extends BaseFragment {
    /**
     * Every show method reads getInnerFragment from this layout to choose between updating the
     * current sheet in place and launching a new one, so this is the single owner of the inner
     * fragment.
     */
    public BottomSheetLayout bottomSheet;
    /**
     * True between hideSheet and the next onSheetShown; while it is true, slide events are ignored
     * so a closing sheet does not rewrite labels.
     */
    public boolean sheetDismissed;
    public View moreActionView;
    public ImageButton menuButton;
    public ImageButton closeButton;
    public View helperView;
    public View helperShadowView;
    public View frequentLinkView;
    public TextView expandText;
    public TextView nearbyTransportText;
    public TextView nearbyText;
    public TextView routingText;
    public View userHelperView;
    public TextView helperText;
    public TextView actionText;
    public ImageView centerScreenImage;
    public RelativeLayout streetViewLayout;
    public ImageView streetViewImage;
    public LinearLayout frequentLinkBackLayout;
    /**
     * Nothing in this class sets it back to false, so after the first back press at peek index 0,
     * later presses only return true without calling hideSheet again.
     */
    public boolean backPressed = false;

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflating with a null parent means the root element's layout_* attributes are not
        // resolved against a parent here; the host decides how the returned view is laid out.
        View root = inflater.inflate(R.layout.float_bottom_sheet_fragment, null);

        // These lookups are used later without null checks, in bindListeners, applyIconTints and
        // the slide handler, so every id must exist in float_bottom_sheet_fragment or those calls
        // throw.
        bottomSheet = root.findViewById(R.id.bslMain);
        helperView = root.findViewById(R.id.vBSLHelper);
        helperShadowView = root.findViewById(R.id.vBSLHelperShadow);
        frequentLinkView = root.findViewById(R.id.vFrequentLink);
        expandText = root.findViewById(R.id.tvExpand);
        nearbyTransportText = root.findViewById(R.id.tvNearbyTransportation);
        nearbyText = root.findViewById(R.id.tvNearby);
        routingText = root.findViewById(R.id.tvRouting);
        userHelperView = root.findViewById(R.id.vUserHelper);
        helperText = root.findViewById(R.id.tvHelper);
        actionText = root.findViewById(R.id.tvAction);
        moreActionView = root.findViewById(R.id.vMoreAction);
        menuButton = root.findViewById(R.id.ibMenu);
        closeButton = root.findViewById(R.id.ibClose);
        centerScreenImage = root.findViewById(R.id.ivCenterScreen);
        streetViewLayout = root.findViewById(R.id.rlStreetView);
        streetViewImage = root.findViewById(R.id.ivStreetView);
        frequentLinkBackLayout = root.findViewById(R.id.llFrequentLinkBack);

        return root;
    }

    @Override
    public void bindListeners() {
        // Receives a state code and an offset; onSheetSlide shows the shadow for any state but 0
        // and fades the more-action view only in state 2.
        bottomSheet.setOnSheetSlideListener(this::onSheetSlide);

        // A dismissal reported by the layout runs the same teardown as the close action, with
        // pause false, so the CLOSE_BOTTOM_SHEET action is sent unless back was pressed.
        bottomSheet.setOnDismissSheetListener(this::onSheetDismissed);

        // Showing attaches the map view as touch dispatcher and clears sheetDismissed, which
        // re-enables slide handling.
        bottomSheet.setOnShowSheetListener(this::onSheetShown);

        // Menu, nearby-transport, nearby and routing clicks all forward to the inner fragment only
        // when it is a BaseBottomSheet; with any other inner fragment, or none, the click does
        // nothing.
        menuButton.setOnClickListener(this::onMenuClick);

        closeButton.setOnClickListener(this::onCloseClick);

        // The helper text and the expand text share one toggle rule between peek index 0 and 1.
        helperText.setOnClickListener(this::onHelperClick);

        // The street-view layout reads its tag, set by showPanorama, to know which position to
        // open.
        streetViewLayout.setOnClickListener(this::onStreetViewClick);

        expandText.setOnClickListener(this::onExpandClick);

        nearbyTransportText.setOnClickListener(this::onNearbyTransportClick);

        nearbyText.setOnClickListener(this::onNearbyClick);

        routingText.setOnClickListener(this::onRoutingClick);
    }

    @Override
    public void initContent() {
        // When getArguments() returns a bundle, it is dispatched at start-up in the same way as a
        // later detail request.
        if (getArguments() != null) {
            dispatchDetail(getArguments());
        }

        // An empty routing_types resource array hides both the routing entry and the frequent-link
        // back row, so builds without routing types show neither.
        TypedArray routingTypes = getResources().obtainTypedArray(R.array.routing_types);
        if (routingTypes.length() == 0) {
            routingText.setVisibility(View.GONE);
            frequentLinkBackLayout.setVisibility(View.GONE);
        }
        // A TypedArray from obtainTypedArray must be recycled after use; only its length is needed
        // here, so it is released at once.
        routingTypes.recycle();
    }

    @Override
    public void applyIconTints() {
        // Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
        // bottom), so each of these views must declare a top drawable or this line throws.
        // mutate() gives the view its own drawable state, so the tint does not spread to other
        // users of the same resource.
        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    // Click handlers
    private void onHelperClick(View v) {
        // This toggles between peek index 0 and 1, and leaves index 0 only when the sheet has a
        // second peek size. onExpandClick repeats this rule, so the two must change together.
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSizeCount() > 1) {
                bottomSheet.setPeekActiveIndex(1);
            }
        } else {
            bottomSheet.setPeekActiveIndex(0);
        }
    }

    private void onMenuClick(View v) {
        // The menu button is passed as the anchor, so the inner sheet decides what the menu holds
        // and where it opens.
        if (bottomSheet.getInnerFragment() instanceof BaseBottomSheet) {
            ((BaseBottomSheet) bottomSheet.getInnerFragment()).showMenu(menuButton);
        }
    }

    private void onStreetViewClick(View v) {
        try {
            // The tag is the WGS84 MapPos stored by showPanorama, where x is longitude and y is
            // latitude. After hideStreetView the tag is null, so getX throws; the catch below then
            // stops the activity from starting.
            Intent intent = new Intent(getActivity(), PanoramaActivity.class);
            MapPos mapPos = (MapPos) v.getTag();
            intent.putExtra("lng", mapPos.getX());
            intent.putExtra("lat", mapPos.getY());
            // The panorama activity's result comes back through onActivityResult with request code
            // 5050.
            startActivityForResult(intent, 5050);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNearbyTransportClick(View v) {
        Fragment sheet = bottomSheet.getInnerFragment();
        if (sheet instanceof BaseBottomSheet) {
            ((BaseBottomSheet) sheet).showNearbyTransportation();
        }
    }

    private void onNearbyClick(View v) {
        Fragment sheet = bottomSheet.getInnerFragment();
        if (sheet instanceof BaseBottomSheet) {
            ((BaseBottomSheet) sheet).showNearby();
        }
    }

    private void onRoutingClick(View v) {
        Fragment sheet = bottomSheet.getInnerFragment();
        if (sheet instanceof BaseBottomSheet) {
            ((BaseBottomSheet) sheet).showRouting();
        }
    }

    private void onExpandClick(View v) {
        if (bottomSheet.getPeekActiveIndex() == 0) {
            if (bottomSheet.getPeekSizeCount() > 1) {
                bottomSheet.setPeekActiveIndex(1);
            }
        } else {
            bottomSheet.setPeekActiveIndex(0);
        }
    }

    private void onCloseClick(View view) {
        bottomSheet.dismissSheet();
    }

    // Sheet events
    private void onSheetSlide(int state, int offset) {
        // A null inner fragment already fails the instanceof test, so slides are handled only
        // while a BaseBottomSheet is shown and the sheet has not been torn down.
        if (sheetDismissed || bottomSheet.getInnerFragment() == null || !(bottomSheet.getInnerFragment() instanceof BaseBottomSheet)) {
            return;
        }

        // State 0 hides the helper shadow and every other state shows it, so the shadow appears as
        // soon as the sheet leaves state 0.
        if (state != 0) {
            helperShadowView.setVisibility(View.VISIBLE);
        } else {
            helperShadowView.setVisibility(View.GONE);
        }

        // The labels follow the active peek index and are set again on every slide event. At index
        // 0 both views get the first label, with the info icon and the up arrow; at any other
        // index they get the second label, with the map icon and the down arrow. The index passed
        // to getCompoundDrawables must match the slot given to
        // setCompoundDrawablesWithIntrinsicBounds: right (2) for helperText, top (1) for
        // expandText.
        if (bottomSheet.getPeekActiveIndex() == 0) {
            helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            // mutate() keeps the dark-gray tint on this view's own copy of the drawable.
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

            expandText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
            expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, null);
            expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

            expandText.setText("\u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647");
            expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, null);
            expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }

        if (state == 2) {
            // The float divisor keeps fractions: offset 0 gives alpha 1.0, offset 50 gives 0.5 and
            // offset 100 gives 0.0. With an int divisor, (100 - 50) / 100 would truncate to 0.
            moreActionView.setAlpha((100 - offset) / 100f);
        }
    }

    private void onSheetDismissed() {
        hideSheet(false);
    }

    private void onSheetShown() {
        // getFloatMapFragment returns null while the fragment is detached, so both the fragment
        // and its map view are checked before use.
        if (getFloatMapFragment() != null && getFloatMapFragment().getMapView() != null) {
            // The map view is registered as touch dispatcher only the first time; later shows keep
            // whatever dispatcher is already set.
            if (bottomSheet.getTouchDispatcherView() == null) {
                bottomSheet.setTouchDispatcherView(getFloatMapFragment().getMapView());
            }

            // The map's GPS button stays hidden while a sheet is open; hideSheet shows it again
            // when the last float fragment closes.
            getFloatMapFragment().hideGpsButton();
        }

        // Cleared last, so slide events from this show are handled only after the touch dispatcher
        // and GPS button are set up.
        sheetDismissed = false;
    }

    // Detail sheets
    public void dispatchDetail(Bundle detail) {
        // Unknown "BST" values match no case and do nothing. A bundle without a "BST" string makes
        // the switch throw NullPointerException, because getString returns null and Java cannot
        // switch on a null String.
        switch (detail.getString("BST")) {
            case "showMeasure":
                showMeasure(detail);
                break;
            case "showRoadDetailByNode":
                showRoadDetailByNode(detail);
                break;
            case "showRoadDetailByPos":
                showRoadDetailByPos(detail);
                break;
            case "showBusStationDetail":
                showBusStationDetail(detail);
                break;
            case "showBusDetail":
                showBusDetail(detail);
                break;
            case "showBusLineDetail":
                showBusLineDetail(detail);
                break;
            case "showPersonWhereIs":
                showPersonWhereIs(detail);
                break;
            case "showMetroStationDetail":
                showMetroStationDetail(detail);
                break;
            case "showMetroLineDetail":
                showMetroLineDetail(detail);
                break;
            case "showPointDetail":
                showPointDetail(detail);
                break;
            case "showOnlinePointDetail":
                showOnlinePointDetail(detail);
                break;
            case "showOnlineRealtimePointDetail":
                showOnlineRealtimePointDetail(detail);
                break;
            case "showTaxiDetail":
                showTaxiDetail(detail);
                break;
            case "showCultureEventDetail":
                showCultureEventDetail(detail);
                break;
            case "showMessage":
                showMessage(detail);
                break;
            case "showCameraDetail":
                showCameraDetail(detail);
                break;
            case "showEventDetail":
                showEventDetail(detail);
                break;
            case "showGraveDetail":
                showGraveDetail(detail);
                break;
        }
    }

    /**
     * Always launches a new measure sheet with its own peek size and never updates one in place.
     * Any exception is printed and swallowed, so a failed launch leaves the previous sheet state
     * as it was.
     */
    public void showMeasure(Bundle bundle) {
        try {
            new SheetLauncher.Builder<>(getActivity(), bottomSheet, MeasureFragment.class)
                    .setCancelable(true)
                    .setPeekSizes(MeasureFragment.PEEK_SIZE)
                    .setArguments(bundle)
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRoadDetailByNode(Bundle bundle) {
        try {
            // When a MapSheetFragment is already showing, the road is reset in place from x, y,
            // title, type and zoom. Missing keys read as 0.0, 0f or null through Bundle defaults.
            // Otherwise a new expandable sheet with two peek sizes is launched with the whole
            // bundle as its arguments.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof MapSheetFragment) {
                ((MapSheetFragment) bottomSheet.getInnerFragment()).resetAndShowRoad(
                        new MapPos(
                                bundle.getDouble("x"),
                                bundle.getDouble("y")
                        ),
                        bundle.getString("title"),
                        bundle.getString("type"),
                        bundle.getFloat("zoom"));

                // The activity's openingSheet flag is cleared only on the in-place path; the
                // launch path of this method leaves it as it is.
                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, MapSheetFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                // updateHelper reads getPeekSizeCount, so it is called only after show().
                // Reordering these calls would let it read the previous sheet.
                updateHelper();
                // Shows the frequent-link bar and hides the user helper; only the road and point
                // detail launches call this.
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRoadDetailByPos(Bundle bundle) {
        try {
            // Same shape as showRoadDetailByNode, but an in-place update passes only x and y to
            // onMapPosChanged; title, type and zoom in the bundle are ignored.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof MapSheetFragment) {
                ((MapSheetFragment) bottomSheet.getInnerFragment()).onMapPosChanged(
                        new MapPos(
                                bundle.getDouble("x"),
                                bundle.getDouble("y")
                        ));

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, MapSheetFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                // Called after show() for the same reason as in showRoadDetailByNode.
                updateHelper();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBusDetail(Bundle bundle) {
        try {
            // All four values are read before the branch, so a missing key still yields Bundle
            // defaults: 0 for ids, false for the flag and 0.0 for coordinates.
            int busId = bundle.getInt("busId");
            long lineId = bundle.getLong("lineId");
            boolean isAccessibility = bundle.getBoolean("is_accessibility");
            MapPos pos = new MapPos(bundle.getDouble("x"), bundle.getDouble("y"));

            // The same bus id moves the sheet to peek index 1; a different id swaps in the new bus
            // through setBusLine on the existing sheet.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BusLineSheet) {
                if (((BusLineSheet) bottomSheet.getInnerFragment()).getBusId() == busId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineSheet) bottomSheet.getInnerFragment()).setBusLine(busId, lineId, isAccessibility, pos);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                // Launches with one peek size and does not call updateHelper, so the helper view
                // keeps the visibility it had before.
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, BusLineSheet.class)
                        .setCancelable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception ignored) {
        }
    }

    public void showBusLineDetail(Bundle bundle) {
        try {
            // The line id is read as a long under "bid" and the name under "ln".
            long lineId = bundle.getLong("bid");
            String lineName = bundle.getString("ln");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                if (((BusLineFragment) bottomSheet.getInnerFragment()).getLineId() == lineId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineFragment) bottomSheet.getInnerFragment())
                            .loadLine(
                                    lineId,
                                    lineName,
                                    bundle.containsKey("srx") ? new MapPos(
                                            bundle.getDouble("srx"),
                                            bundle.getDouble("sry")
                                    ) : null);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, BusLineFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                // Bus line launches refresh the helper but do not show the frequent-link bar.
                updateHelper();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBusStationDetail(Bundle bundle) {
        try {
            // Station identity is the int under "sid"; an equal id moves to the second peek
            // instead of reloading.
            int stationId = bundle.getInt("sid");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BusStationFragment) {
                if (((BusStationFragment) bottomSheet.getInnerFragment()).getStationId() == stationId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusStationFragment) bottomSheet.getInnerFragment()).loadStation(stationId);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, BusStationFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                updateHelper();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPersonWhereIs(Bundle bundle) {
        try {
            new SheetLauncher.Builder<>(getActivity(), bottomSheet, PlayerLocationFragment.class)
                    .setCancelable(true)
                    .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                    .setArguments(bundle)
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMetroStationDetail(Bundle bundle) {
        try {
            // Like showBusStationDetail, but the key is "stationId", the sheet gets a single peek
            // size and exceptions are discarded silently.
            int stationId = bundle.getInt("stationId");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof MetroStationSheet) {
                if (((MetroStationSheet) bottomSheet.getInnerFragment()).getStationId() == stationId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroStationSheet) bottomSheet.getInnerFragment()).updateStation(stationId);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, MetroStationSheet.class)
                        .setCancelable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
        }
    }

    public void showMetroLineDetail(Bundle bundle) {
        try {
            // The line is identified by an int under "lineNumber"; the launch sets the sheet
            // expandable while giving it one peek size.
            int lineNumber = bundle.getInt("lineNumber");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof MetroLineFragment) {
                if (((MetroLineFragment) bottomSheet.getInnerFragment()).getLineNumber() == lineNumber) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroLineFragment) bottomSheet.getInnerFragment()).loadLine(lineNumber);
                }
                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, MetroLineFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
        }
    }

    public void showPointDetail(Bundle bundle) {
        try {
            // The current point is compared by getPoint().getId(). A null current point always
            // triggers loadPoint, so a sheet that has not loaded yet is reloaded rather than
            // expanded.
            int pointId = bundle.getInt("point_id");

            // The in-place path accepts any BaseCapacitySheet as the inner fragment, while the
            // launch path creates a PoiDetailFragment.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BaseCapacitySheet) {
                BusStationRequest currentPoint = ((BaseCapacitySheet) bottomSheet.getInnerFragment()).getPoint();
                if (currentPoint != null && currentPoint.getId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BaseCapacitySheet) bottomSheet.getInnerFragment()).loadPoint(pointId);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, PoiDetailFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                updateHelper();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showGraveDetail(Bundle bundle) {
        try {
            // Same flow as showPointDetail, but with PointDetailFragment as the in-place type;
            // loadPoint receives the whole bundle rather than only the id.
            int pointId = bundle.getInt("point_id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof PointDetailFragment) {
                BusStationRequest currentPoint = ((PointDetailFragment) bottomSheet.getInnerFragment()).getPoint();
                if (currentPoint != null && currentPoint.getId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PointDetailFragment) bottomSheet.getInnerFragment()).loadPoint(bundle);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, GraveFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                updateHelper();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOnlinePointDetail(Bundle bundle) {
        try {
            int pointId = bundle.getInt("point_id");

            // The identity check requires the inner fragment to be a CapacitySheet, and loadPoint
            // is called through the BaseCapacitySheet type.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof CapacitySheet) {
                BusStationRequest currentPoint = ((CapacitySheet) bottomSheet.getInnerFragment()).getPoint();
                if (currentPoint != null && currentPoint.getId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BaseCapacitySheet) bottomSheet.getInnerFragment()).loadPoint(pointId);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, CapacitySheet.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE, BaseBottomSheet.SECOND_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();

                updateHelper();
                showFrequentLinks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOnlineRealtimePointDetail(Bundle bundle) {
        try {
            // The POI id is a String and is compared with Objects.equals, so a null id causes no
            // exception; two null ids count as the same POI and only change the peek index.
            String poiId = bundle.getString("id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof PoiSheet) {
                if (Objects.equals(((PoiSheet) bottomSheet.getInnerFragment()).getPoiId(), poiId)) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiSheet) bottomSheet.getInnerFragment())
                            .showPoi(
                                    poiId,
                                    bundle.getString("layer_name"),
                                    bundle.getString("icon"),
                                    new MapPos(
                                            bundle.getDouble("x"),
                                            bundle.getDouble("y")
                                    )
                            );
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, PoiSheet.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTaxiDetail(Bundle bundle) {
        try {
            // Taxi identity is the int under "tid"; the launch has one peek size and is not
            // expandable.
            int taxiId = bundle.getInt("tid");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof TaxiLineFragment) {
                if (((TaxiLineFragment) bottomSheet.getInnerFragment()).getTaxiId() == taxiId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((TaxiLineFragment) bottomSheet.getInnerFragment()).loadTaxi(taxiId);
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, TaxiLineFragment.class)
                        .setCancelable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCultureEventDetail(Bundle bundle) {
        try {
            // An event with a different id replaces all shown fields, read from the bundle with
            // null defaults for missing strings.
            int eventId = bundle.getInt("event_id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof CultureEventFragment) {
                if (((CultureEventFragment) bottomSheet.getInnerFragment()).getEventId() == eventId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((CultureEventFragment) bottomSheet.getInnerFragment())
                            .setEvent(eventId, new MapPos(bundle.getDouble("x"), bundle.getDouble("y")), bundle.getString("name"),
                                    bundle.getString("description"), bundle.getString("unit"), bundle.getString("date"),
                                    bundle.getString("link")
                            );
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, CultureEventFragment.class)
                        .setCancelable(true)
                        .setExpandable(true)
                        .setPeekSizes(BaseBottomSheet.FIRST_PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(Bundle bundle) {
        try {
            // No identity check: any MessageFragment already showing simply gets the new text, and
            // a missing "message" key passes null.
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof MessageFragment) {
                ((MessageFragment) bottomSheet.getInnerFragment()).setMessage(bundle.getString("message"));

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, MessageFragment.class)
                        .setCancelable(true)
                        .setPeekSizes(MessageFragment.PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCameraDetail(Bundle bundle) {
        try {
            // A repeat request for the camera already shown calls reload() instead of changing the
            // peek index; a different id replaces the camera, title and position.
            int cameraId = bundle.getInt("cam_id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof CameraFragment) {
                if (((CameraFragment) bottomSheet.getInnerFragment()).getCameraId() == cameraId) {
                    ((CameraFragment) bottomSheet.getInnerFragment()).reload();
                } else {
                    ((CameraFragment) bottomSheet.getInnerFragment())
                            .setCamera(cameraId, bundle.getString("title"), new MapPos(bundle.getDouble("x"), bundle.getDouble("y")));
                }

                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, CameraFragment.class)
                        .setCancelable(true)
                        .setPeekSizes(CameraFragment.PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEventDetail(Bundle bundle) {
        try {
            // Events carry no id and are matched by position.
            MapPos eventPos = new MapPos(bundle.getDouble("x"), bundle.getDouble("y"));

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof EventFragment) {
                MapPos shownEventPos = ((EventFragment) bottomSheet.getInnerFragment()).getPosition();
                // Exact double equality is used, so a position differing by any amount counts as a
                // new event and goes through setEvent. A null position from getPosition throws,
                // and the catch below logs it.
                if (shownEventPos.getX() == eventPos.getX() && shownEventPos.getY() == eventPos.getY()) {
                    ((EventFragment) bottomSheet.getInnerFragment()).showDetails();
                } else {
                    ((EventFragment) bottomSheet.getInnerFragment())
                            .setEvent(bundle.getString("title"), bundle.getString("description"), bundle.getInt("icon"), eventPos);
                }
                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).openingSheet = false;
                }
            } else {
                new SheetLauncher.Builder<>(getActivity(), bottomSheet, EventFragment.class)
                        .setCancelable(true)
                        .setPeekSizes(EventFragment.PEEK_SIZE)
                        .setArguments(bundle)
                        .build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner AsyncTask, so it keeps a reference to this fragment and can finish after
     * the view is gone; onPostExecute checks isAttached before touching views. Longitude and
     * latitude are kept in WGS84 to match the tag on streetViewLayout.
     */
    public class PanoramaLoadTask extends AsyncTask<Void, Void, PanoramaServerResultModel> {
        public double latitude;
        public double longitude;
        public String requestBody;
        /**
         * prefetchPath is appended with no separator, so this base URL must end with whatever
         * separator the server path needs.
         */
        public String urlBase = Settings.PANORAMA_SERVER_URL;
        public String prefetchPath = "GetPanoDataInLayers?prefetch=true&fillxml=false";

        /**
         * Longitude comes first; showPanorama passes the projected position's x, then y, which
         * matches this order.
         */
        public PanoramaLoadTask(double longitude, double latitude, int[] layerIds) {
            this.latitude = latitude;
            this.longitude = longitude;

            // Builds a JSON body such as {"lng":51.4,"lat":35.7,"layers":[3,7]}. If building it
            // throws, including a null layerIds array in the for-each, requestBody stays null and
            // the later request fails inside doInBackground's catch.
            try {
                JSONArray layers = new JSONArray();
                for (int id : layerIds) {
                    layers.put(id);
                }
                JSONObject object = new JSONObject();
                object.put("lng", longitude);
                object.put("lat", latitude);
                object.put("layers", layers);
                requestBody = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public PanoramaServerResultModel doInBackground(Void... params) {
            PanoramaServerResultModel result;
            try {
                String requestString = urlBase + prefetchPath;
                // Runs off the main thread, so the blocking execute() call is allowed here.
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                // A new OkHttpClient is built for each task, so no connection pool or settings are
                // shared between panorama requests.
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(mediaType, requestBody);
                Request request = new Request.Builder()
                        .url(requestString)
                        .post(body)
                        .build();
                // The HTTP status is not checked; whatever body arrives goes to the parser, and
                // body().string() reads the whole response and closes it. A null body or a parse
                // error throws, and the result becomes null.
                String response = client.newCall(request).execute().body().string();
                result = PanoramaServerResultModel.parse(response);
            } catch (Exception e) {
                result = null;
            }

            return result;
        }

        @Override
        public void onPostExecute(PanoramaServerResultModel response) {
            super.onPostExecute(response);
            // This runs on the main thread after doInBackground. A null result means the request
            // or the parsing threw, and it is ignored. The fragment must also pass isAttached(),
            // because the task can outlive the view it updates.
            if (isAttached() && response != null) {
                // Both the requested point and the panorama centre are projected from WGS84 into
                // the map projection, so the distance is measured in the map's coordinate space.
                Projection projection = MapView.projection;
                MapPos mapCenterPos = projection.fromWgs84(new MapPos(longitude, latitude));
                MapPos panoPos = projection.fromWgs84(new MapPos(response.feature.CenterX, response.feature.CenterY));
                double distance = GeoUtils.distance(mapCenterPos, panoPos);
                // Only a panorama whose centre lies within 15 units of GeoUtils.distance is shown.
                // A result 10 units away is displayed, and one 20 units away is silently dropped.
                if (distance <= 15) {
                    // Builds panoProvider followed by
                    // "PanoSphereProvider.ashx?cd=<CD>&x=0&y=0&z=0"; panoProvider must already end
                    // with the separator the path needs.
                    String panoUrl = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d", response.panoProvider, response.feature.CD, 0, 0, 0);
                    // The coordinate check below also requires panoUrl to pass
                    // StringUtils.isNotEmpty. The x, y and z query values are always 0.
                    if (streetViewLayout.getTag() instanceof MapPos) {
                        // showPanorama stores a new tag for each request and hideStreetView clears
                        // it, so a task for an older position, or one finishing after a hide,
                        // fails the comparison below and changes nothing.
                        MapPos mapPos = (MapPos) streetViewLayout.getTag();
                        // Show the panorama only if it still belongs to the requested position
                        if (mapPos.getX() == longitude && mapPos.getY() == latitude && StringUtils.isNotEmpty(panoUrl)) {
                            streetViewLayout.setVisibility(View.VISIBLE);
                            // The layout becomes visible at once but stays unclickable. It turns
                            // clickable only when onSuccess runs, and only while the layout is
                            // still shown. When onError runs on a layout that is still shown, the
                            // street view is hidden again, which also clears its tag.
                            streetViewLayout.setClickable(false);
                            // Picasso loads the image asynchronously and calls back on the main
                            // thread, so the layout may be hidden or retagged by the time onError
                            // or onSuccess runs; both check isShown first.
                            Picasso.with(getActivity()).load(panoUrl).into(streetViewImage, new Callback() {
                                @Override
                                public void onError() {
                                    if (streetViewLayout.isShown()) {
                                        hideStreetView();
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    if (streetViewLayout.isShown()) {
                                        streetViewLayout.setClickable(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    // Helpers

    public void updateHelper() {
        // Zero or one peek size hides the helper. With two or more, it is shown and reset to the
        // first label with the info icon, matching what onSheetSlide shows at peek index 0.
        if (bottomSheet.getPeekSizeCount() <= 1) {
            helperView.setVisibility(View.GONE);
        } else {
            helperView.setVisibility(View.VISIBLE);

            helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public final void showFrequentLinks() {
        // Shows the frequent-link bar and hides the user helper as one step, so the two never show
        // together through this call.
        frequentLinkView.setVisibility(View.VISIBLE);
        userHelperView.setVisibility(View.GONE);
    }

    public void showMoreAction(String title, int icon, Runnable action) {
        // Each call replaces the label, the right-hand icon and the click listener, so only the
        // most recent action is active. An invalid icon resource id throws from getDrawable.
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(title);
        actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(icon), null);
        // The action runs posted through postAction rather than inside the click callback; a null
        // action makes the click do nothing.
        actionText.setOnClickListener(view -> postAction(action, view));
    }

    public void showCenterScreen() {
        centerScreenImage.setVisibility(View.VISIBLE);
    }

    public void hideCenterScreen() {
        centerScreenImage.setVisibility(View.GONE);
    }

    public void showMenu() {
        menuButton.setVisibility(View.VISIBLE);
    }

    public void hideMenu() {
        menuButton.setVisibility(View.GONE);
    }

    public void showPanorama(MapPos pos) {
        // Input is in map projection coordinates; it is converted to WGS84 because the task and
        // the street-view click both expect longitude and latitude.
        MapPos geoPos = MapView.projection.toWgs84(pos);
        // Tagging before the task starts is what lets a finished task confirm it is still current;
        // the image's tag is not read in this class.
        streetViewLayout.setTag(geoPos);
        streetViewImage.setTag(geoPos);

        // Every call starts a new task on the shared thread pool, so several requests can run at
        // once. The tag check in onPostExecute lets only the latest position show. getLayerIds can
        // throw NumberFormatException here before any task starts.
        new PanoramaLoadTask(
                geoPos.getX(),
                geoPos.getY(),
                getLayerIds()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void hideStreetView() {
        // Clearing the tag makes any running PanoramaLoadTask drop its result and makes a later
        // street-view click fail inside its catch.
        streetViewLayout.setVisibility(View.GONE);
        streetViewLayout.setTag(null);
    }

    @Override
    public boolean onBackPressed() {
        // Above the first peek, the back key goes to the sheet and false is returned. At index 0
        // the first press tears the sheet down, and every press at index 0 returns true.
        if (bottomSheet.getPeekActiveIndex() > 0) {
            // Let the sheet handle the back key to step back to its first peek
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
            bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, event);
            return false;
        } else if (!backPressed) {
            // Set before hideSheet, so hideSheet sees it and skips sending CLOSE_BOTTOM_SHEET for
            // a teardown started by back.
            backPressed = true;
            hideSheet(false);
        }
        return true;
    }

    /**
     * This is the single teardown path. onSheetDismissed, the first back press and the
     * CLOSE_BOTTOM_SHEET action call it with pause false, and the onDestroy override calls it with
     * pause true. It requires getActivity() to be a MainActivity2, because the cast at the top is
     * unguarded.
     */
    public final void hideSheet(boolean pause) {
        // Map layers, pins and the accuracy circle are cleared and the GPS button restored only
        // when fewer than two float fragments exist, so a stack of float fragments keeps the map
        // overlays for the one underneath.
        if (((MainActivity2) getActivity()).getFloatFragmentCount() < 2) {
            if (getFloatMapFragment() != null) {
                getFloatMapFragment().clearPinLayers();
                getFloatMapFragment().clearPolygonLayer();
                getFloatMapFragment().clearAccuracyCircle();
                getFloatMapFragment().clearPoiLayer();
                getFloatMapFragment().showGpsButton();
                getFloatMapFragment().clearClickablePins();
            }
        }

        // Street view and the centre marker are hidden on every teardown, pause or not, and hiding
        // the street view also makes pending panorama results stale.
        hideStreetView();

        hideCenterScreen();

        // Stops onSheetSlide from updating labels until the next onSheetShown.
        sheetDismissed = true;

        // Resets the shared flag in SheetStateHelper when the closing sheet is a
        // PoiDetailFragment.
        if (bottomSheet.getInnerFragment() instanceof PoiDetailFragment)
            SheetStateHelper.setPointDetailShown(false);

        // PoiSheet is notified on every teardown, including pause; the two bus sheets below are
        // notified only when not pausing and while the sheet is still showing.
        if (bottomSheet.getInnerFragment() instanceof PoiSheet) {
            ((PoiSheet) bottomSheet.getInnerFragment()).onSheetClosed();
        }
        if (!pause && bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
            ((BusLineFragment) bottomSheet.getInnerFragment()).onSheetClosed();
        }
        if (!pause && bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() instanceof BusLineSheet) {
            ((BusLineSheet) bottomSheet.getInnerFragment()).onSheetClosed();
        }

        // The CLOSE_BOTTOM_SHEET action goes out, tagged with this class name, only for a
        // non-pause teardown that did not start from the back key.
        if (!pause && !backPressed)
            ((MainActivity2) getActivity()).sendAction(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));

        // On the non-null path this clears the same openingSheet flag that the show methods clear
        // when they update a sheet in place.
        if (getActivity() != null) {
            ((MainActivity2) getActivity()).openingSheet = false;
        }
    }

    /**
     * Returns null unless isAttached() is true, so callers must check before use.
     */
    public final FloatMapFragment getFloatMapFragment() {
        // Null when detached; otherwise the activity is cast to MainActivity2 to reach its map
        // fragment.
        FloatMapFragment f = null;
        if (isAttached()) {
            f = ((MainActivity2) getActivity()).getFloatMapFragment();
        }
        return f;
    }

    public final int[] getLayerIds() {
        // Parses the comma-separated panoramaSetting, trimming each entry: " 3, 7,12" gives {3, 7,
        // 12}. An empty or non-numeric entry, as in "3,,7", throws NumberFormatException, which is
        // not caught here.
        String[] ids = Settings.panoramaSetting.split(",");
        int[] layerIds = new int[ids.length];
        for (int index = 0; index < ids.length; index++)
            layerIds[index] = Integer.parseInt(ids[index].trim());
        return layerIds;
    }

    public static void postAction(Runnable action, View view) {
        // A null action is ignored. The no-argument Handler binds to the calling thread's Looper
        // (the main thread for click listeners), so the action runs after the current event
        // finishes; the view argument is not used.
        if (action != null) {
            new Handler().post(action);
        }
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    @Override
    public void onDestroy() {
        // pause true limits teardown: the bus sheets are not notified and no CLOSE_BOTTOM_SHEET
        // action is sent, but map layers, street view, flags and the PoiSheet callback are still
        // handled.
        super.onDestroy();
        hideSheet(true);
    }

    /**
     * Every handled action returns false. Unhandled actions go to the superclass.
     */
    @Override
    public boolean handleIntent(final Intent intent, Runnable onAction) {
        // An Intent with no action makes this switch throw NullPointerException. The actions that
        // read extras (peek, index, title, resId, x, y) throw the same way when getExtras()
        // returns null.
        switch (intent.getAction()) {
            case "ACTIVE_INNER_CLOSE":
                bottomSheet.setInnerCloser(true);
                break;
            case "LOCK":
                bottomSheet.lock();
                break;
            case "UNLOCK":
                bottomSheet.unlock();
                break;
            case "CAN_EXPAND":
                bottomSheet.setCanExpand(true);
                break;
            case "ADD_PEEK_INDEX":
                // Appends one more peek size; an intent with peek 300 adds a new size at the end
                // of the list, after the existing ones.
                bottomSheet.addPeekSize(intent.getExtras().getInt("peek"));
                break;
            case "CAN_NOT_EXPAND":
                bottomSheet.setCanExpand(false);
                break;
            case "RELOAD_SECOND_SIZE":
                // Replaces the peek size at index 1 in place instead of appending, so the second
                // peek changes height without changing the count.
                bottomSheet.setPeekSize(1, intent.getExtras().getInt("peek"));
                break;
            case "HEADER_CLICK_HANDLER":
                // A header tap moves to the second peek when one exists; with a single peek size
                // it expands only a collapsed sheet, and otherwise does nothing.
                if (bottomSheet.getPeekSizeCount() > 1) {
                    bottomSheet.setPeekActiveIndex(1);
                } else if (bottomSheet.isCollapsed()) {
                    bottomSheet.expandSheet();
                }
                break;
            case "MORE_ACTION":
                // The onAction Runnable given to handleIntent becomes the click action of the
                // more-action text.
                showMoreAction(intent.getExtras().getString("title"),
                        intent.getExtras().getInt("resId"),
                        onAction);
                break;
            case "SHOW_HELPER":
                // Reapplies the helper rule for the current peek-size count, hiding the helper
                // when there are fewer than two sizes.
                updateHelper();
                break;
            case "SHOW_CENTER_SCREEN":
                showCenterScreen();
                break;
            case "SHOW_MENU":
                showMenu();
                break;
            case "HIDE_MENU":
                hideMenu();
                break;
            case "SET_PEEK_ACTIVE_INDEX":
                bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
                break;
            case "SHOW_PANORAMA":
                // x and y are in map projection coordinates and are converted to WGS84 inside
                // showPanorama.
                showPanorama(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
                break;
            case "HIDE_PANORAMA":
                hideStreetView();
                break;
            case "CLOSE_BOTTOM_SHEET":
                // Runs the full non-pause teardown; unless back was pressed, that teardown also
                // sends CLOSE_BOTTOM_SHEET through the activity.
                hideSheet(false);
                break;
            default:
                // Unrecognised actions are handed to BaseFragment with the same arguments, and its
                // result is returned unchanged.
                return super.handleIntent(intent, onAction);
        }

        return false;
    }
}
