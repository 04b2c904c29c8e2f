/*
 * Builds a bottom-sheet screen in code and gives subclasses fill-in methods for its header,
 * quick-item row, action button and scrolling rows, plus empty hooks to override. createView makes
 * the views and the built-in quick items once; initContent then empties the sheet before the
 * subclass loads its data, so every fill-in method needs createView to have run. Rows add their dp
 * height to contentHeight, which refreshLayout adds to the measured header to ask the host for a
 * second peek of that size. All talk with the host, MainActivity2, goes through sendAction
 * intents, and sheetData carries the position and title that routing, nearby, saving and sharing
 * read.
 */
package sheetbase;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;
import org.zenvevex.neshan.widget.LabelLayout;
import org.zenvevex.neshan.yazd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseFragment;
import utils.ViewUtils;

/**
 * Base of the fragments shown in the bottom sheet: a header (icon, title, subtitles, description,
 * warning, status, loading), the quick items, an action button and the scrolling content rows.
 * Sizes are in dp. onLoadArguments runs once the view exists; onSheetStateChanged follows the
 * sheet's peek index (2 when expanded).
 */
public class BaseBottomSheet extends BaseFragment {
    public static final int FIRST_PEEK_SIZE = 96;
    public static final int SECOND_PEEK_SIZE = 320;
    /**
     * The height, in dp, of the header and content of the sheet laid out last.
     */
    public static int peekHeight = FIRST_PEEK_SIZE;
    /**
     * Data about the shown place: "pos" holds a MapPos in map coordinates and "title" the place
     * name, and metro sheets keep "timeList" and "priceList" here; resetSheet empties it.
     */
    public Map<String, Object> sheetData = new HashMap<>();
    /**
     * Built-in quick items by key, filled in createView; subclasses choose from them and pass the
     * list to setFrequentItems.
     */
    public Map<String, BottomSheetLayoutFrequentItem> frequentItemMap = new HashMap<>();
    /**
     * Menu actions; each item's id is what onActionItemSelected receives.
     */
    public List<ActionPopupItem> actionItems = new ArrayList<>();
    public int layoutMode;
    /**
     * Height in dp of the content rows, kept by addHeight and setContentHeight; rows added through
     * addContentView alone are not counted.
     */
    public int contentHeight;
    public boolean telegramShare;
    /**
     * Set by closeSheet and cleared only by resetSheet.
     */
    private boolean closing;
    private LinearLayout header, subtitles, frequentLayout, contentLayout;
    private ImageView iconView;
    private TextView titleView, descriptionView, warningView, statusView, actionButton;
    private ProgressBar loadingView;
    private BottomScrollView scrollView;
    private ActionMenu menu;

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The clickable root takes taps on empty parts of the sheet, so they do not reach views
        // beneath it.
        root.setBackgroundResource(R.color.white);
        root.setClickable(true);
        header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.setPadding(dp(12), dp(8), dp(12), dp(8));
        // A tap on the header sends the same action as expandSheet.
        header.setOnClickListener(v -> sendAction(new Intent("HEADER_CLICK_HANDLER")));
        loadingView = new ProgressBar(getContext());
        header.addView(loadingView, new LayoutParams(dp(24), dp(24)));
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = text(16);
        subtitles = new LinearLayout(getContext());
        subtitles.setOrientation(LinearLayout.VERTICAL);
        descriptionView = text(12);
        statusView = text(12);
        texts.addView(titleView);
        texts.addView(subtitles);
        texts.addView(descriptionView);
        texts.addView(statusView);
        // The text column takes the space between the loading spinner and the 40 dp icon.
        header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iconView = new ImageView(getContext());
        header.addView(iconView, new LayoutParams(dp(40), dp(40)));
        root.addView(header);
        warningView = text(12);
        root.addView(warningView);
        frequentLayout = new LinearLayout(getContext());
        root.addView(frequentLayout);
        actionButton = text(14);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(actionButton, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        scrollView = new BottomScrollView();
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        // Zero height with weight 1 gives the scroll view whatever height the rest of the sheet
        // leaves.
        root.addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // The telegram item sends straight to the Telegram package; share opens the system
        // chooser.
        frequentItemMap.put("telegram", new BottomSheetLayoutFrequentItem("تلگرام", R.drawable.ic_share_white_18dp, () -> share("org.telegram.messenger")));
        frequentItemMap.put("share", new BottomSheetLayoutFrequentItem("اشتراک", R.drawable.ic_share_white_18dp, () -> share(null)));
        frequentItemMap.put("personal", new BottomSheetLayoutFrequentItem("ذخیره", R.drawable.ic_add_location_white_18dp, this::saveToPersonalPlaces));
        // The metro items show whatever text sheetData holds under the key, so a sheet that offers
        // them must fill timeList or priceList.
        frequentItemMap.put("metro_timing", new BottomSheetLayoutFrequentItem("ساعت حرکت", R.drawable.ic_access_time_white_18dp, () -> showSheetText("ساعت حرکت", "timeList")));
        frequentItemMap.put("metro_price", new BottomSheetLayoutFrequentItem("قیمت بلیت", R.drawable.ic_attach_money_white_18dp, () -> showSheetText("قیمت بلیت", "priceList")));
        return root;
    }

    @Override
    public void initContent() {
        // The sheet is emptied before the scroll hook and before onLoadArguments fills it, so
        // subclasses always start from a blank sheet.
        resetSheet();
        setupScrollListener();
        onLoadArguments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The hook runs after the fragment's own view teardown.
        onViewDestroyed();
    }

    public void onLoadArguments() {
    }

    public void onSheetStateChanged(int newState) {
    }

    public void onActionItemSelected(int position) {
    }

    public void onViewDestroyed() {
    }

    public void clearStationViews() {
    }

    public void setupScrollListener() {
    }

    /**
     * Called when the bottom sheet closes with this fragment in it: what it drew on the map goes.
     */
    public void onSheetClosed() {
        // Does nothing while detached or before the map view exists.
        if (isMapReady())
            getMapFragment().clearPoiLayer();
    }

    public void hidePanorama() {
    }

    public boolean isSheetClosing() {
        // True once closeSheet has run or the fragment is detached, so callers can stop work for a
        // sheet that is going away.
        return closing || !isAttached();
    }

    public void closeSheet() {
        // Set even when detached, so isSheetClosing stays true until the next resetSheet.
        closing = true;
        if (isAttached())
            sendAction(new Intent("CLOSE_BOTTOM_SHEET"));
    }

    public void expandSheet() {
        sendAction(new Intent("HEADER_CLICK_HANDLER"));
    }

    public void resetSheet() {
        // Every step uses the views, so this must run after createView.
        closing = false;
        resetHeader();
        prepareContent();
        clearStationViews();
        // The action list is emptied, but the host's menu button changes only on refreshActions.
        actionItems.clear();
        sheetData.clear();
        setFrequentItems(new ArrayList<>());
        actionButton.setVisibility(View.GONE);
    }

    public void resetHeader() {
        titleView.setText("");
        subtitles.removeAllViews();
        // Description, warning and status come back only through their setters, while the title
        // keeps its place with empty text.
        for (View view : new View[]{descriptionView, warningView, statusView})
            view.setVisibility(View.GONE);
        iconView.setImageDrawable(null);
    }

    public void prepareContent() {
        contentLayout.removeAllViews();
        // The height tally restarts along with the rows.
        contentHeight = 0;
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void setSheetTitle(String title, int colorRes, int backgroundRes) {
        titleView.setText(title);
        // backgroundRes goes on the whole header, not only the title.
        titleView.setTextColor(getResources().getColor(colorRes));
        header.setBackgroundResource(backgroundRes);
    }

    public String getHeaderTitle() {
        return titleView.getText().toString();
    }

    /**
     * Each call adds a line under the title.
     */
    public void setSheetSubtitle(String subtitle, int colorRes, int backgroundRes) {
        // Subtitle lines pile up until resetHeader removes them.
        TextView view = text(12);
        view.setText(subtitle);
        view.setTextColor(getResources().getColor(colorRes));
        view.setBackgroundResource(backgroundRes);
        subtitles.addView(view);
    }

    public void setSheetDescription(String description, int colorRes, int backgroundRes) {
        show(descriptionView, description, colorRes, backgroundRes);
    }

    public void setHeaderWarning(String warning, int colorRes, int backgroundRes) {
        show(warningView, warning, colorRes, backgroundRes);
    }

    public void setStatusText(String status) {
        show(statusView, status, R.color.text, R.color.white);
    }

    /**
     * A null tint keeps the icon's own colours.
     */
    public void setSheetIcon(Drawable icon, Integer tintRes, float alpha) {
        // mutate keeps the tint off other users of the same drawable; a null icon clears the view.
        if (icon != null && tintRes != null)
            icon.mutate().setColorFilter(getResources().getColor(tintRes), PorterDuff.Mode.SRC_ATOP);
        iconView.setImageDrawable(icon);
        iconView.setAlpha(alpha);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setFrequentItems(List<BottomSheetLayoutFrequentItem> items) {
        frequentLayout.removeAllViews();
        for (BottomSheetLayoutFrequentItem item : items) {
            TextView view = text(12);
            view.setText(item.title);
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
            view.setOnClickListener(v -> item.action.run());
            frequentLayout.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // An empty list hides the whole row.
        frequentLayout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The share item then offers Telegram first.
     */
    public void enableTelegramShare() {
        telegramShare = true;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void setActionButton(String title, int iconRes, Runnable action) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(title);
        actionButton.setTextColor(getResources().getColor(R.color.white));
        actionButton.setBackgroundResource(R.color.theme_color);
        actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        // Each call replaces the previous action; resetSheet hides the button again.
        actionButton.setOnClickListener(v -> action.run());
    }

    /**
     * Shows or hides the sheet's menu button by whether there are menu actions.
     */
    public void refreshActions() {
        // The host gets HIDE_MENU or SHOW_MENU, so call this after changing actionItems.
        sendAction(new Intent(actionItems.isEmpty() ? "HIDE_MENU" : "SHOW_MENU"));
    }

    public void showMenu(View anchor) {
        // A new menu is built on every call and kept for getActionMenu.
        menu = new ActionMenu(anchor);
        for (ActionPopupItem item : actionItems)
            menu.getMenu().add(0, item.id, 0, item.title);
        menu.setOnMenuItemClickListener(item -> {
            // Passes the ActionPopupItem id, not its index in actionItems, even though the
            // parameter is named position.
            onActionItemSelected(item.getItemId());
            return true;
        });
        menu.show();
    }

    /**
     * The menu open over the sheet, or null.
     */
    public ActionMenu getActionMenu() {
        return menu;
    }

    public View addContentView(View view) {
        // No height is added; call addHeight for rows refreshLayout should count.
        contentLayout.addView(view);
        return view;
    }

    public View addContentView(View view, LayoutParams params) {
        contentLayout.addView(view, params);
        return view;
    }

    public View addSeparator(boolean visible) {
        View view = new View(getContext());
        view.setBackgroundResource(R.color.deep_gray);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A 1 px line across the content, added without touching contentHeight; a hidden one keeps
        // its place among the rows.
        return addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    public void addSimpleButton(BottomSheetLayoutSimpleButtonItem item, boolean separator) {
        TextView view = text(13);
        view.setText(item.title);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setCompoundDrawablePadding(dp(8));
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, tinted(item.iconRes, R.color.theme_color), null);
        view.setOnClickListener(v -> item.action.run());
        addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        // 40 dp per row, matching the view's height; the separator adds nothing.
        addHeight(40);
        if (separator)
            addSeparator(true);
    }

    public void addButton(BottomSheetLayoutButtonItem item, boolean separator) {
        TextView view = text(13);
        view.setText(item.title);
        view.setGravity(item.gravity);
        view.setTextColor(getResources().getColor(item.textColorRes));
        view.setBackgroundResource(item.backgroundRes);
        view.setCompoundDrawablesWithIntrinsicBounds(item.leftIconRes, 0, item.rightIconRes, 0);
        view.setOnClickListener(v -> item.action.run());
        // A heightDp of 0 or less falls back to 40 dp, and the same figure goes into
        // contentHeight.
        int height = item.heightDp > 0 ? item.heightDp : 40;
        addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, dp(height)));
        addHeight(height);
        if (separator)
            addSeparator(true);
    }

    /**
     * A question with three answers side by side.
     */
    public void addChooser(String title, String subtitle, BottomSheetLayoutChooserItem first, BottomSheetLayoutChooserItem second, BottomSheetLayoutChooserItem third) {
        TextView titleText = text(13);
        titleText.setText(title);
        addContentView(titleText);
        TextView subtitleText = text(11);
        subtitleText.setText(subtitle);
        addContentView(subtitleText);
        LinearLayout row = new LinearLayout(getContext());
        for (BottomSheetLayoutChooserItem item : new BottomSheetLayoutChooserItem[]{first, second, third}) {
            TextView view = text(13);
            view.setText(item.title);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(getResources().getColor(item.colorRes));
            view.setOnClickListener(v -> item.action.run());
            // Three equal columns, each 40 dp high.
            row.addView(view, new LayoutParams(0, dp(40), 1));
        }
        addContentView(row);
        // The whole chooser counts as 80 dp, whatever height its title and subtitle take.
        addHeight(80);
    }

    public void setContentHeight(int dp) {
        contentHeight = dp;
    }

    public void addHeight(int dp) {
        contentHeight += dp;
    }

    /**
     * Shows the built content.
     */
    public void applyContent() {
        // Hides the spinner in the same step, so call it once loading is done.
        hideLoading();
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * The second peek of the sheet takes the height of the header and content.
     */
    public void refreshLayout() {
        if (!isAttached() || getView() == null)
            return;
        // Measured at the screen's width with free height, so the header parts take their natural
        // size.
        getView().measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Everything but the scroll view gives the header part, converted to dp, and contentHeight
        // adds the rows; for example 60 dp of header parts and 120 dp of rows ask for a 180 dp
        // peek.
        peekHeight = ViewUtils.pxToDp(getContext(), getView().getMeasuredHeight() - scrollView.getMeasuredHeight()) + contentHeight;
        Intent intent = new Intent("RELOAD_SECOND_SIZE");
        intent.putExtra("peek", peekHeight);
        // The host gets the new height in the "peek" extra.
        sendAction(intent);
    }

    public BottomScrollView getScrollView() {
        return scrollView;
    }

    public FloatMapFragment getMapFragment() {
        // Null while detached; the activity must be a MainActivity2.
        return isAttached() ? ((MainActivity2) getActivity()).getFloatMapFragment() : null;
    }

    public boolean isMapReady() {
        return getMapFragment() != null && getMapFragment().getMapView() != null;
    }

    public MapView getMapView() {
        // Expects isMapReady to be true.
        return getMapFragment().getMapView();
    }

    /**
     * Moves the map so that the position stands in the middle of what the sheet, offset pixels
     * high, leaves of it.
     */
    public void panToPosition(MapPos pos, int offset, boolean animate) {
        MapView mapView = getMapView();
        ScreenPos screenPos = mapView.mapToScreen(pos);
        // Example: map 1000 px high, offset 400, position at y 700: shift is 700 - 300 = 400, the
        // focus moves to y 900, and the position lands at y 300, the middle of the 600 px left
        // above the sheet.
        float shift = screenPos.getY() - (mapView.getHeight() - offset) / 2f;
        // The focus point shares the position's x, so the position also ends centred across; the
        // move takes 0.5 s when animated, else none.
        mapView.setFocusPos(mapView.screenToMap(new ScreenPos(mapView.getWidth() / 2f + screenPos.getX() - mapView.getWidth() / 2f, mapView.getHeight() / 2f + shift)), animate ? 0.5f : 0);
    }

    public void zoomToPosition(MapPos pos, int offsetDp, float zoom, boolean animate) {
        // The zoom is applied at once so that panToPosition's screen positions already use it.
        getMapView().setZoom(zoom, 0);
        panToPosition(pos, ViewUtils.dpToPx(getContext(), offsetDp), animate);
    }

    /**
     * The name of the place the sheet shows, or "" without one.
     */
    public String getPlaceTitle() {
        // Any stored object gives its toString.
        return sheetData.get("title") != null ? sheetData.get("title").toString() : "";
    }

    public void showRouting() {
        // Nothing happens without a "pos" in sheetData; the position and place title go to
        // MainActivity2.startRouting.
        if (sheetData.get("pos") != null)
            ((MainActivity2) getActivity()).startRouting(null, null, (MapPos) sheetData.get("pos"), getPlaceTitle(), false, true, true);
    }

    public void showNearby() {
        // false opens plain nearby places, while showNearbyTransportation passes true.
        if (sheetData.get("pos") != null)
            ((MainActivity2) getActivity()).openNearby((MapPos) sheetData.get("pos"), false);
    }

    public void showNearbyTransportation() {
        if (sheetData.get("pos") != null)
            ((MainActivity2) getActivity()).openNearby((MapPos) sheetData.get("pos"), true);
    }

    public void saveToPersonalPlaces() {
        // Saves under the place title, which is "" when sheetData has none.
        if (sheetData.get("pos") != null)
            places.Place.savePersonal(getContext(), getPlaceTitle(), (MapPos) sheetData.get("pos"));
    }

    public void sendAction(Intent intent) {
        // Dropped while detached; the host gets the sending class's name with each intent.
        if (isAttached())
            ((MainActivity2) getActivity()).sendAction(getClass().getName(), intent);
    }

    private void share(String packageName) {
        MapPos pos = (MapPos) sheetData.get("pos");
        if (pos == null)
            return;
        // The link needs latitude and longitude, so the map position is turned into WGS84 and Y
        // goes first.
        MapPos wgs = MapView.projection.toWgs84(pos);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getPlaceTitle() + "\nhttp://maps.google.com/maps?q=" + wgs.getY() + "," + wgs.getX());
        // A set package sends to that app alone.
        if (packageName != null)
            intent.setPackage(packageName);
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
        // With no package and Telegram sharing on, the chooser gets a Telegram copy of the intent
        // as an extra entry.
        if (packageName == null && telegramShare)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(intent).setPackage("org.telegram.messenger")});
        startActivity(chooser);
    }

    private TextView text(int sizeSp) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(getResources().getColor(R.color.text));
        // Every text starts right aligned; callers change gravity where needed.
        view.setGravity(Gravity.RIGHT);
        return view;
    }

    private void show(TextView view, String text, int colorRes, int backgroundRes) {
        view.setVisibility(View.VISIBLE);
        view.setText(text);
        view.setTextColor(getResources().getColor(colorRes));
        view.setBackgroundResource(backgroundRes);
    }

    private Drawable tinted(int drawableRes, int colorRes) {
        // mutate keeps the tint off the drawable shared from resources.
        Drawable drawable = getResources().getDrawable(drawableRes).mutate();
        drawable.setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    private int dp(int dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    /**
     * Adds the tag as a chip under the content.
     */
    public void addTag(TagItem tag) {
        // Builds the same chip as LabelLayout's adapter, at its natural size; contentHeight is not
        // raised.
        addContentView(new LabelLayout.TagAdapter(getContext(), Collections.singletonList(tag)).getView(0, null, contentLayout), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the text the sheet keeps under the key, such as a metro station's timing.
     */
    private void showSheetText(String title, String key) {
        // String.valueOf shows "null" when the key is missing.
        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(String.valueOf(sheetData.get(key))).show();
    }

    /**
     * The content's scroll view; it tells when it is scrolled to the bottom.
     */
    public class BottomScrollView extends ScrollView {
        private Runnable onBottomReached;

        BottomScrollView() {
            super(BaseBottomSheet.this.getContext());
        }

        public void setOnBottomReachedListener(Runnable listener) {
            onBottomReached = listener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Example: content bottom at 1500 px, view 600 px high, scrolled to 900: 1500 <= 1500,
            // so the listener runs, and it runs again on each later scroll change that stays at
            // the bottom.
            if (onBottomReached != null && getChildAt(0).getBottom() <= getHeight() + t)
                onBottomReached.run();
        }
    }

    /**
     * The menu of the sheet's actions.
     */
    public static class ActionMenu extends PopupMenu {
        ActionMenu(View anchor) {
            super(anchor.getContext(), anchor);
        }
    }
}
