/*
 * Builds and runs the app's left navigation drawer: a header with the user's name, level medal,
 * avatar and logout button, and a list of menu entries that open other screens. Setup goes through
 * createView, which finds every view, then bindListeners, initContent and applyIconTints. onResume
 * refreshes the account-dependent header and the enabled look of the review entries each time the
 * fragment resumes. Clicks go through one onClick switch that checks sign-in and user level, opens
 * a screen and closes the drawer of the hosting MainActivity2. Review entries load data through
 * ValidationTask or asynchronous Retrofit calls under a progress dialog, and the shared
 * loadCancelled flag stops results from opening a screen after the user cancels. LogoutTask clears
 * local data, logs out and restarts the app after a fixed delay.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import java.util.ArrayList;
import java.util.List;

import account.SettingsManager;
import account.SyncManager;

import api.ApiClient;

import base.BaseFragment;

import db.LocalDataCleaner;

import helpers.AccountUtils;
import helpers.AppUtils;
import helpers.ConnectionHelper;
import helpers.WhatsNewLauncher;

import app.lanverel.ReviewPoint;
import app.lanverel.RoadError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import notifications.NotificationCounter;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.yazd.R;

import na.LocationProvider;
import services.LoginFlow;

import storage.ReportStore;

import utils.FontUtils;
import utils.ImageLoader;
import utils.StringUtils;
import utils.ValidationLoader;

/**
 * Casts getActivity() and getContext() to MainActivity2 in many places, so it only works when
 * hosted by that activity. The DefaultLocale lint warning is suppressed because initContent calls
 * String.format with %d and no explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class LeftDrawerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One flag shared by every loading flow. buildLoadingDialog sets it to false, and the loading
     * dialog's cancel button and cancel listener set it to true. The review callbacks and
     * ValidationTask read it before showing results. A new dialog resets it, so only the most
     * recent load is tracked.
     */
    public boolean loadCancelled;
    /**
     * All view fields are assigned in createView. bindListeners, initContent, applyIconTints and
     * onResume dereference them, so those methods depend on createView running first and on every
     * looked-up ID existing in the layout.
     */
    public FrameLayout headerLayout;
    public ImageView profileImage;
    public ImageView medalImage;
    public TextView nameText;
    public TextView levelText;
    public ImageButton logoutButton;
    public TextView historyText;
    public TextView pointReviewText;
    public TextView pointErrorReviewText;
    public TextView roadErrorReviewText;
    public TextView leaderBoardText;
    public TextView addPointText;
    public TextView shareText;
    public TextView feedbackText;
    public TextView notificationText;
    public TextView notificationCounterText;
    public TextView infoText;
    public TextView whatsNewText;
    public TextView pluginText;
    public TextView settingText;
    public TextView whereIsText;
    public TextView versionText;
    public TextView guideText;
    public LinearLayout feedbackButton;

    /**
     * Checks the network again because it may have changed while the confirmation dialog was open.
     * Only when a connection is available does it start LogoutTask. The task runs on the
     * thread-pool executor, so it does not wait behind other AsyncTasks queued on the default
     * serial executor.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.server_access_error),
                    Toast.LENGTH_SHORT
            )
                    .show();
            return;
        }

        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        dialog.dismiss();
    }

    /**
     * Negative-button handler shared by the logout dialog and the password dialog. It only closes
     * the dialog and changes no state.
     */
    public static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    /**
     * Checks the network before showing the dialog, with the same error toast that
     * onLogoutConfirmed uses.
     */
    private void showLogoutDialog(View v) {

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.server_access_error),
                    Toast.LENGTH_SHORT
            )
                    .show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_msg);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> onLogoutConfirmed(dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dialog = builder.show();

        // The button fonts are changed after show(), because AlertDialog.getButton returns the
        // buttons only once the dialog has been created.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTypeface(FontUtils.getInstance(getContext())
                .getBoldTypeface());

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTypeface(FontUtils.getInstance(getContext())
                .getBoldTypeface());
    }

    /**
     * Opens the login screen through ConnectionHelper, then closes the dialog.
     */
    private void onPasswordSelectConfirmed(DialogInterface dialog, int which) {

        ConnectionHelper.openLogin(getActivity());
        dialog.dismiss();
    }

    /**
     * Bound to the name text. It does nothing unless needsPassword is true, which is the same
     * condition under which onResume draws the red warning icon beside the name.
     */
    private void showPasswordDialog(View v) {

        if (!SettingsManager.getInstance(getActivity())
                .needsPassword()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_password_title);
        builder.setMessage(R.string.select_password_message);
        builder.setPositiveButton(R.string.select_password,
                (dialog, which) -> onPasswordSelectConfirmed(dialog, which)
        );

        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> dismissDialog(dialog, which)
        );
        AlertDialog dialog = builder.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTypeface(FontUtils.getInstance(getContext())
                .getBoldTypeface());

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTypeface(FontUtils.getInstance(getContext())
                .getBoldTypeface());
    }

    private void onProfileClick(View v) {

        if (AccountUtils.isLoggedIn(getActivity())) ConnectionHelper.openProfile(getActivity());
        else ConnectionHelper.openLogin(getActivity());
    }

    private void loadAvatar() {

        // Runs on a new Thread started from onResume and initContent, so ImageLoader.loadAvatar is
        // called off the UI thread.
        ImageLoader.loadAvatar(getActivity(), this.profileImage, -1, R.drawable.ic_avatar);
    }

    /**
     * Long-click handler for the settings entry, bound in applyIconTints. It opens settings with
     * the true flag only when RightDrawerFragment4.advancedSettingsEnabled is set and the map zoom
     * is below 12.5. For example, zoom 11.0 opens it and returns true, which consumes the press.
     * At zoom 13.0 it returns false, so the long press is not consumed and the normal click path
     * can still run.
     */
    private boolean onSettingLongClick(View view) {

        float zoom = ((MainActivity2) getActivity()).getMapView()
                .getZoom();

        if (RightDrawerFragment4.advancedSettingsEnabled && zoom < 12.5) {
            ConnectionHelper.openSettings(getActivity(), true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancel button of the loading dialog. It sets loadCancelled before cancelling, so any
     * callback that arrives later sees the load as abandoned.
     */
    private void onLoadingCancelled(DialogInterface dialog, int which) {

        loadCancelled = true;
        dialog.cancel();
    }

    /**
     * Handles cancels that do not come from the button, such as the back key. It also runs
     * whenever code calls cancel() on the loading dialog.
     */
    private void onLoadingDialogCancelled(DialogInterface dialog) {

        loadCancelled = true;
    }

    /**
     * Posted from the tvGuide branch, so the scroll runs on a later pass of the UI message loop.
     */
    public static void scrollToTop(ScrollView scrollView) {

        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Refreshes the header and review entries on every resume, because name, level, sign-in state
     * and notifications can change in other screens. The whole body sits in one try block, so an
     * exception at any step skips the remaining updates and is only printed.
     */
    @Override
    public void onResume() {

        super.onResume();

        try {

            SettingsManager settings = SettingsManager.getInstance(getActivity());
            String name = settings.getName();
            String lvl = settings.getLevelTitle();

            this.nameText.setText(name + "");
            new Thread(this::loadAvatar).start();

            // Levels 1 to 3 show the matching medal drawable. Level 0 and any other value hide it;
            // a level of 4, for example, falls into default and hides the medal.
            switch (settings.getUserLevel()) {

                case 3:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_3);
                    break;

                case 2:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_2);
                    break;

                case 1:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_1);
                    break;

                case 0:
                default:
                    medalImage.setVisibility(View.GONE);
            }

            // Guests see the fixed guest label instead of the stored level title.
            if (AccountUtils.isLoggedIn(getActivity()))
                levelText.setText(lvl);
            else
                levelText.setText(getString(R.string.guest));

            // The logout button and the name icon are reset first, so nothing from a previous
            // resume lingers. The checks below then set them again.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            if (!SettingsManager.getInstance(getActivity())
                    .canLogout())
                logoutButton.setVisibility(View.GONE);
            else
                logoutButton.setVisibility(View.VISIBLE);

            // The warning icon goes in the left slot, index 0 of getCompoundDrawables. mutate()
            // makes the red filter apply to this view's own copy rather than to drawable state
            // shared with other uses of the same resource.
            if (SettingsManager.getInstance(getActivity())
                    .needsPassword()) {

                nameText.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.ic_warning_white_24dp),
                        null, null, null
                );

                nameText.getCompoundDrawables()[0]
                        .mutate()
                        .setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }

            // Runs the same sign-in and level checks that onClick applies later, so the entries'
            // look matches what a tap will allow.
            updateReviewItems();

            int unseenCount = new NotificationCounter(getActivity()).getUnseenCount();

            // The badge shows only for a positive unseen count. A count of zero clears the text
            // and hides the badge, for example after all notifications have been seen.
            if (unseenCount > 0) {
                notificationCounterText.setText(String.valueOf(unseenCount));
                notificationCounterText.setVisibility(View.VISIBLE);
            } else {
                notificationCounterText.setText("");
                notificationCounterText.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {

        // Inflates with a null parent, so no root view is attached here. Each findViewById result
        // is stored in a field for the other setup methods.
        View view = inflater.inflate(R.layout.fragment_left_drawer, null);
        this.headerLayout = view.findViewById(R.id.flHeader);
        this.profileImage = view.findViewById(R.id.profileImageView);
        this.medalImage = view.findViewById(R.id.medalImageView);
        this.nameText = view.findViewById(R.id.nameTextView);
        this.levelText = view.findViewById(R.id.levelTextView);
        this.logoutButton = view.findViewById(R.id.ibLogout);
        this.historyText = view.findViewById(R.id.tvHistory);
        this.pointReviewText = view.findViewById(R.id.tvPointReview);
        this.pointErrorReviewText = view.findViewById(R.id.tvPointErrorReview);
        this.roadErrorReviewText = view.findViewById(R.id.tvRoadErrorReview);
        this.leaderBoardText = view.findViewById(R.id.tvLeaderBoard);
        this.addPointText = view.findViewById(R.id.tvAddPoint);
        this.shareText = view.findViewById(R.id.tvShare);
        this.feedbackText = view.findViewById(R.id.tvFeedback);
        this.notificationText = view.findViewById(R.id.tvNotification);
        this.notificationCounterText = view.findViewById(R.id.tvNotificationCounter);
        this.infoText = view.findViewById(R.id.tvInfo);
        this.whatsNewText = view.findViewById(R.id.tvWhatsNow);
        this.pluginText = view.findViewById(R.id.tvPlugin);
        this.settingText = view.findViewById(R.id.tvSetting);
        this.whereIsText = view.findViewById(R.id.tvWhereIs);
        this.guideText = view.findViewById(R.id.tvGuide);
        this.versionText = view.findViewById(R.id.tvVersion);
        this.feedbackButton = view.findViewById(R.id.left_drawer_header_feedback_btn);

        return view;
    }

    @Override
    public void bindListeners() {

        // The header controls get their own lambdas. Every menu entry, including the header
        // feedback button, uses this fragment as its listener and is told apart by ID in onClick.
        // The settings long-click is bound separately in applyIconTints.
        this.logoutButton.setOnClickListener(v -> showLogoutDialog(v));
        this.nameText.setOnClickListener(v -> showPasswordDialog(v));
        this.headerLayout.setOnClickListener(v -> onProfileClick(v));
        this.historyText.setOnClickListener(this);
        this.leaderBoardText.setOnClickListener(this);
        this.addPointText.setOnClickListener(this);
        this.pointReviewText.setOnClickListener(this);
        this.pointErrorReviewText.setOnClickListener(this);
        this.roadErrorReviewText.setOnClickListener(this);
        this.shareText.setOnClickListener(this);
        this.feedbackText.setOnClickListener(this);
        this.notificationText.setOnClickListener(this);
        this.infoText.setOnClickListener(this);
        this.whatsNewText.setOnClickListener(this);
        this.pluginText.setOnClickListener(this);
        this.settingText.setOnClickListener(this);
        this.whereIsText.setOnClickListener(this);
        this.feedbackButton.setOnClickListener(this);
        this.guideText.setOnClickListener(this);
    }

    @Override
    public void initContent() {

        // Loads the avatar off the UI thread, the same way onResume does. The plugin, where-is,
        // info and guide entries are hidden unconditionally here.
        new Thread(this::loadAvatar).start();
        this.pluginText.setVisibility(View.GONE);
        this.whereIsText.setVisibility(View.GONE);
        this.infoText.setVisibility(View.GONE);

        // Hides the what's-new entry when the raw whats_new text has fewer than 10 characters. An
        // empty or near-empty resource file therefore leaves no entry to open.
        if (StringUtils.readRawResource(getContext(), R.raw.whats_new)
                .length() < 10) whatsNewText.setVisibility(View.GONE);

        String flavor = "googlePlay".toLowerCase();
        if (flavor.equals("none")) this.shareText.setVisibility(View.GONE);

        guideText.setVisibility(View.GONE);
        // With these literal values the label reads VC: 10012 - VN: 2.0.3. The %d format is why
        // DefaultLocale is suppressed on the class.
        versionText.setText(String.format("VC: %d - VN: %s", 10012, "2.0.3"));
    }

    /**
     * Tints the right-hand compound drawable of each entry, which is index 2 in the left, top,
     * right, bottom order. Every one of these TextViews must define a right drawable, or the
     * chained call fails on null. History, leaderboard and add-point use theme_color, where-is
     * uses fave, and the rest use dark_gray. updateReviewItems later overrides the review-entry
     * tints.
     */
    @Override
    public void applyIconTints() {

        this.historyText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        this.leaderBoardText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        this.addPointText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        this.pointReviewText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.pointErrorReviewText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.roadErrorReviewText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.shareText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.feedbackText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.notificationText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.infoText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.whatsNewText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.pluginText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.settingText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        this.whereIsText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);

        this.guideText.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        // The settings long-click is bound here rather than in bindListeners.
        this.settingText.setOnLongClickListener(v -> onSettingLongClick(v));
    }

    // Reviewing is allowed right after a finished pack, otherwise 15 minutes after the last one.
    public final boolean isReviewAllowed() {

        // While pack_finished is true, each call also stamps lastFinish with the current time and
        // returns true. Once pack_finished turns false, the waiting window therefore counts from
        // the last such call.
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .getBoolean("pack_finished", false)) {

            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("lastFinish", System.currentTimeMillis())
                    .apply();

            return true;
        }

        // A missing lastFinish defaults to 0, so a first check passes. Example: with lastFinish
        // 1,000,000 and now 1,800,000, the gap is 800,000 ms, not above 900,000, so the result is
        // false. At 1,900,001 the gap is 900,001 and the result is true.
        long lastFinish = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .getLong("lastFinish", 0);

        return System.currentTimeMillis() - lastFinish > 900000;
    }

    /**
     * Changes only visibility and colors; it does not disable the entries. onClick repeats the
     * same checks (canReviewPoints, and a user level below 2) and shows a toast instead. Called
     * from onResume.
     */
    public final void updateReviewItems() {

        // Road-error review is hidden every time, while its colors are still updated below.
        this.roadErrorReviewText.setVisibility(View.GONE);

        if (!AccountUtils.isLoggedIn(getActivity()))
            this.historyText.setVisibility(View.GONE);
        else
            this.historyText.setVisibility(View.VISIBLE);

        // Grey icon and grey text when the account cannot review points, and the normal dark_gray
        // icon with text color otherwise.
        if (!AccountUtils.canReviewPoints(getActivity())) {
            this.pointReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);

            this.pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            this.pointReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

            this.pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        // Levels 0 and 1 grey out both error-review entries. Level 2 and above restores the
        // dark_gray icon and the normal text color.
        if (SettingsManager.getInstance(getActivity())
                .getUserLevel() < 2) {
            this.pointErrorReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);

            this.pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));

            this.roadErrorReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);

            this.roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));

        } else {
            this.pointErrorReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

            this.pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));

            this.roadErrorReviewText.getCompoundDrawables()[2]
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

            this.roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }
    }

    /**
     * Resets loadCancelled, so it must be called before the request it guards is started. Touches
     * outside do not close the dialog, but the cancel button and any other cancel mark the load as
     * cancelled. The dialog is shown immediately and returned, so callers can cancel it when
     * results arrive.
     */
    public final ProgressDialog buildLoadingDialog(Context context) {

        loadCancelled = false;
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                (dialog, which) -> onLoadingCancelled(dialog, which)
        );
        progressDialog.setOnCancelListener(this::onLoadingDialogCancelled);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Also passed to LoginFlow as its callback, so the same checks run again after a sign-in
     * attempt.
     */
    public void onWhereIsClick() {

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.server_access_error),
                    Toast.LENGTH_SHORT
            )
                    .show();
            return;
        }

        // Three outcomes. With where-is access it starts WhereIsActivity. A signed-in user without
        // access triggers a cache clear and sync. Anyone else gets the login flow. The activity is
        // started through the host activity, so the result with request code 8035 goes to the
        // activity's onActivityResult, not to this fragment's.
        if (AccountUtils.canUseWhereIs(getActivity())) {
            Intent whereIsIntent = new Intent(getActivity(), WhereIsActivity.class);
            getActivity().startActivityForResult(whereIsIntent, 8035);
        } else if (AccountUtils.isLoggedIn(getActivity())) {

            // Clears the cache and starts a sync, then shows a wait dialog that the user cannot
            // cancel. A Handler on the current thread closes it after 10,000 ms.
            new LocalDataCleaner(getContext()).clearCache();
            SyncManager.getInstance(getContext())
                    .sync();

            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.login_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            new Handler().postDelayed(progressDialog::cancel, 10000);
        } else new LoginFlow(
                getActivity(),
                () -> onWhereIsClick()
        )
                .show();
    }

    /**
     * Each branch that succeeds closes the drawer through MainActivity2. Branches that stop on a
     * failed check break before closeDrawer, so the drawer stays open behind the toast.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvAddPoint: {

                // Passes the current zoom, rotation and focus coordinates, so the add-place screen
                // starts from the map state the user is looking at.
                MapView mapView = ((MainActivity2) getContext()).getMapView();

                ConnectionHelper.startAddPlace(
                        getContext(), 5, -1.0, -1.0, -1, -1,
                        mapView.getZoom(),
                        mapView.getMapRotation(),
                        mapView.getFocusPos()
                                .getX(),
                        mapView.getFocusPos()
                                .getY()
                );
                ((MainActivity2) getContext()).closeDrawer();
            }
            break;

            case R.id.tvPointReview:

                // A user id of -1 counts as not signed in and produces a fixed long toast message.
                if (SettingsManager.getInstance(getActivity())
                        .getUserId() == -1) {
                    Toast.makeText(
                            getActivity(),
                            "\u0644\u0637\u0641\u0627 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0634\u0648\u06cc\u062f",
                            Toast.LENGTH_LONG
                    )
                            .show();
                    break;
                }

                // The same condition that updateReviewItems uses to grey out this entry.
                if (!AccountUtils.canReviewPoints(getActivity())) {
                    Toast.makeText(
                            getActivity(),
                            "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u06cc \u0634\u0647\u0631 \u06cc\u0627\u0631\u0627\u0646 \u0648 \u0628\u0627\u0644\u0627\u062a\u0631 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0630\u06cc\u0631 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f",
                            Toast.LENGTH_LONG
                    )
                            .show();
                    break;
                }

                // ValidationTask gets the last known position, which may be null; its onPreExecute
                // then substitutes the map focus. While the waiting window has not passed, the
                // same no-point toast as an empty result is shown. The drawer closes in both
                // cases.
                if (isReviewAllowed()) {

                    new ValidationTask(
                            ((MainActivity2) getContext()),
                            LocationProvider.getInstance(getContext(), org.zenvevex.carto.map.android.view.MapView.projection)
                                    .getLastPosition()
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else

                    Toast.makeText(
                            getContext(),
                            R.string.validation_nopoint_error,
                            Toast.LENGTH_LONG
                    )
                            .show();

                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvPointErrorReview: {

                // The same sign-in check as the point-review branch, with the same message.
                if (SettingsManager.getInstance(getActivity())
                        .getUserId() == -1) {
                    Toast.makeText(getActivity(), "\u0644\u0637\u0641\u0627 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0634\u0648\u06cc\u062f", Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                // A level below 2 blocks access, which matches the grey-out in updateReviewItems.
                if (SettingsManager.getInstance(getActivity())
                        .getUserLevel() < 2) {
                    Toast.makeText(
                            getActivity(),
                            "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u06cc \u0634\u0647\u0631 \u06cc\u0627\u0631\u0627\u0646 \u0622\u0632\u0645\u0648\u062f\u0647 \u0648 \u0628\u0627\u0644\u0627\u062a\u0631 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0630\u06cc\u0631 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f",
                            Toast.LENGTH_LONG
                    )
                            .show();
                    break;
                }
                openPointReview(getContext());
                ((MainActivity2) getContext()).closeDrawer();
            }
            break;

            case R.id.tvRoadErrorReview: {

                if (SettingsManager.getInstance(getActivity())
                        .getUserId() == -1) {
                    Toast.makeText(getActivity(), "\u0644\u0637\u0641\u0627 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0634\u0648\u06cc\u062f", Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                // Uses the same level-2 threshold as point-error review, even though
                // updateReviewItems hides this entry.
                if (SettingsManager.getInstance(getActivity())
                        .getUserLevel() < 2) {
                    Toast.makeText(
                            getActivity(),
                            "\u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u06cc \u0634\u0647\u0631 \u06cc\u0627\u0631\u0627\u0646 \u0622\u0632\u0645\u0648\u062f\u0647 \u0648 \u0628\u0627\u0644\u0627\u062a\u0631 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0630\u06cc\u0631 \u0645\u06cc\u200c\u0628\u0627\u0634\u062f",
                            Toast.LENGTH_LONG
                    )
                            .show();
                    break;
                }
                openRoadErrorReview(getContext());
                ((MainActivity2) getContext()).closeDrawer();
            }
            break;

            case R.id.tvHistory:
                // Passes request code 5100 through to ConnectionHelper.openHistory as it stands.
                ConnectionHelper.openHistory(getContext(), 5100);
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvLeaderBoard:
                ConnectionHelper.openLeaderBoard(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvShare:
                AppUtils.shareApp(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvFeedback:
                ConnectionHelper.openFeedback(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvNotification:

                ConnectionHelper.openNotifications(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvInfo:
                ConnectionHelper.openInfo(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvWhatsNow:
                // Passes 0 and null to WhatsNewLauncher.show as they stand.
                WhatsNewLauncher.show(getActivity(), 0, null);
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvPlugin:
                ConnectionHelper.openLayers(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvSetting:
                // The plain click opens settings with false. Only the long click can pass true.
                ConnectionHelper.openSettings(getActivity(), false);
                ((MainActivity2) getContext()).closeDrawer();
                break;

            case R.id.tvWhereIs:

                ((MainActivity2) getContext()).closeDrawer();
                // The drawer closes before the network and access checks, so it closes even when
                // onWhereIsClick then only shows a toast.
                onWhereIsClick();
                break;

            case R.id.tvGuide: {

                ((MainActivity2) getContext()).closeDrawer();
                // Looks up the scroll view in the activity layout, so leftDrawerScroll must exist
                // there or the post call fails.
                ScrollView scrollView = getActivity().findViewById(R.id.leftDrawerScroll);
                scrollView.post(() -> scrollToTop(scrollView));
                // Resets the stored guide state before Guide checks whether to show, so the check
                // runs against freshly reset state.
                Guide.resetGuide(getContext());
                Guide.getInstance()
                        .checkForHandlingGuide(getActivity());
            }
            break;

            case R.id.left_drawer_header_feedback_btn:
                ConnectionHelper.openFeedback(getContext());
                ((MainActivity2) getContext()).closeDrawer();
                break;
        }
    }

    /**
     * Refreshes the location provider and uses its last position. When no position is known it
     * falls back to the map focus. It then requests review points near those coordinates under a
     * loading dialog. Results reach the point-review screen only if the dialog was not cancelled
     * in between.
     */
    public final void openPointReview(Context context) {

        LocationProvider locationProvider = LocationProvider.getInstance(
                context,
                org.zenvevex.carto.map.android.view.MapView.projection
        );
        locationProvider.refresh();
        MapPos centerPos = locationProvider.getLastPosition();
        if (centerPos == null) centerPos = ((MainActivity2) context).getMapView()
                .getFocusPos();

        double x = centerPos.getX();
        double y = centerPos.getY();

        ProgressDialog dialog = buildLoadingDialog(context);

        ApiClient.getService()
                .getPointReviews(AppUtils.getToken(context), 0, x, y)
                .enqueue(new Callback<List<ReviewPoint>>() {

                    // Checks loadCancelled again, because the user may cancel between the post to
                    // the UI thread and the moment it runs.
                    private void showPoints(ProgressDialog dialog, ArrayList<ReviewPoint> points, double x, double y) {

                        if (!loadCancelled) {
                            dialog.cancel();
                            ConnectionHelper.startPointReview(getContext(), points, x, y);
                        }
                    }

                    @Override
                    public void onResponse(
                            Call<List<ReviewPoint>> call,
                            Response<List<ReviewPoint>> response
                    ) {
                        if (!loadCancelled) {
                            // A null response, a null body or an empty body each end with the
                            // no-more-reports toast.
                            if (response != null && response.body() != null && response.body()
                                    .size() > 0) {
                                try {

                                    ReportStore reportStore = new ReportStore(context);
                                    ArrayList<ReviewPoint> reviewPoints = new ArrayList<>();
                                    // Keeps only points with at least one locally stored report,
                                    // inserting each at the front, which reverses the order. For
                                    // example, a body of [A, B, C] where A and C have reports
                                    // gives [C, A].
                                    for (ReviewPoint reviewPoint : response.body()) {

                                        if (reportStore.countReports(reviewPoint.pointId) > 0)
                                            reviewPoints.add(
                                                    0,
                                                    reviewPoint
                                            );
                                    }
                                    if (reviewPoints.size() > 0)
                                        ((MainActivity2) getContext()).runOnUiThread(
                                                () -> showPoints(
                                                        dialog,
                                                        reviewPoints,
                                                        x, y
                                                )
                                        );
                                    else {
                                        // When no returned point has a local report, the outcome
                                        // is the same as for an empty body.
                                        if (!loadCancelled) {
                                            dialog.cancel();
                                            Toast.makeText(
                                                    context,
                                                    R.string.review_no_more_report,
                                                    Toast.LENGTH_SHORT
                                            )
                                                    .show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (!loadCancelled) {
                                dialog.cancel();
                                Toast.makeText(
                                        context,
                                        R.string.review_no_more_report,
                                        Toast.LENGTH_SHORT
                                )
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ReviewPoint>> call, Throwable t) {

                        // A network failure shows a connection-error toast unless the user already
                        // cancelled. The stack trace is printed in either case.
                        if (!loadCancelled) {
                            dialog.cancel();
                            Toast.makeText(
                                    context,
                                    R.string.review_connection_error,
                                    Toast.LENGTH_SHORT
                            )
                                    .show();
                        }
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Uses the same location fallback and loading-dialog pattern as openPointReview, but calls the
     * road-error endpoint and applies no local-report filter.
     */
    public final void openRoadErrorReview(Context context) {

        LocationProvider locationProvider = LocationProvider.getInstance(
                context,
                org.zenvevex.carto.map.android.view.MapView.projection
        );
        locationProvider.refresh();
        MapPos centerPos = locationProvider.getLastPosition();
        if (centerPos == null) centerPos = ((MainActivity2) context).getMapView()
                .getFocusPos();

        double x = centerPos.getX();
        double y = centerPos.getY();

        ProgressDialog dialog = buildLoadingDialog(context);

        ApiClient.getService()
                .getRoadErrors(AppUtils.getToken(context), 0, x, y)
                .enqueue(new Callback<List<RoadError>>() {

                    // Takes the context as a parameter, unlike the point-review version, which
                    // calls getContext().
                    private void showPoints(
                            ProgressDialog dialog,
                            Context context,
                            ArrayList<RoadError> points,
                            double x,
                            double y
                    ) {

                        if (!loadCancelled) {
                            dialog.cancel();
                            ConnectionHelper.startRoadErrorReview(context, points, x, y);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<RoadError>> call, Throwable t) {

                        if (!loadCancelled) {

                            dialog.cancel();
                            Toast.makeText(
                                    context,
                                    R.string.review_connection_error,
                                    Toast.LENGTH_SHORT
                            )
                                    .show();
                        }

                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(
                            Call<List<RoadError>> call,
                            Response<List<RoadError>> response
                    ) {
                        if (!loadCancelled) {

                            // An empty or null body cancels the dialog and shows the
                            // no-more-reports toast.
                            if (response.body() != null && response.body()
                                    .size() > 0) {

                                ArrayList<RoadError> reviewPoints = new ArrayList<>();
                                // Every road error is kept and prepended, which reverses the
                                // server order: [A, B, C] becomes [C, B, A]. The body is non-empty
                                // here, so this list always has at least one item.
                                for (RoadError reviewPoint : response.body())
                                    reviewPoints.add(
                                            0,
                                            reviewPoint
                                    );

                                if (reviewPoints.size() > 0) ((MainActivity2) getContext()).runOnUiThread(() -> showPoints(
                                        dialog,
                                        context,
                                        reviewPoints,
                                        x,
                                        y
                                ));
                                else Toast.makeText(
                                        context,
                                        R.string.review_no_more_report,
                                        Toast.LENGTH_SHORT
                                )
                                        .show();
                            } else {
                                dialog.cancel();
                                Toast.makeText(
                                        context,
                                        R.string.review_no_more_report,
                                        Toast.LENGTH_SHORT
                                )
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Shows an exiting dialog that cannot be cancelled, wipes local data and logs out on a
     * background thread, then restarts the app.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog dialog;

        @Override
        public Void doInBackground(Void... voids) {

            // Runs off the UI thread. Both calls use getActivity(), so the fragment must still be
            // attached while the task runs.
            new LocalDataCleaner(getActivity()).clearAll();
            AccountUtils.logout(getActivity());
            return null;
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            this.dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.exiting));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The restart is timed at 7000 ms from the start rather than chained to doInBackground
            // returning. The Handler is created on the UI thread, because onPreExecute runs there.
            new Handler().postDelayed(this::dismissAndRestart, 7000);
        }

        /**
         * Closes the exiting dialog and hands off to AppUtils.restartApp with the current
         * activity.
         */
        private void dismissAndRestart() {

            dialog.dismiss();
            AppUtils.restartApp(getActivity());
        }
    }

    /**
     * Loads the ids of points to validate near a position, then opens the validation screen with
     * them or shows a no-point toast.
     */
    public class ValidationTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        public ProgressDialog dialog;
        public MainActivity2 activity;
        public MapPos position;

        public ValidationTask(MainActivity2 activity, MapPos position) {

            this.activity = activity;
            this.position = position;
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... voids) {

            // Runs on a background thread. A null or empty result is handled in onPostExecute.
            return ValidationLoader.load(activity, position);
        }

        @Override
        public void onPostExecute(ArrayList<Integer> pointIds) {

            // The dialog is cancelled first, whatever the outcome. The screen opens only for a
            // non-empty id list; a null or empty list shows the no-point toast.
            dialog.cancel();
            if (!loadCancelled) {
                if (pointIds != null && pointIds.size() > 0) {
                    ConnectionHelper.startValidation(
                            getContext(),
                            pointIds
                    );
                } else Toast.makeText(
                        getContext(),
                        R.string.validation_nopoint_error,
                        Toast.LENGTH_LONG
                )
                        .show();
            }
        }

        @Override
        public void onPreExecute() {

            // buildLoadingDialog resets loadCancelled before the background load starts. A null
            // position is replaced with the map focus here, on the UI thread, before
            // doInBackground reads it.
            this.dialog = buildLoadingDialog(activity);
            if (position == null) position = activity.getMapView()
                    .getFocusPos();
        }
    }
}
