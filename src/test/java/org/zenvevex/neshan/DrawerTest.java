/*
 * Exercises the main screen's left drawer under Robolectric against a stub server. It covers
 * signing in and out from the header, the screen each item opens, and the review and
 * place-checking entries, which depend on account level, map position and whether the server
 * answers. Each test builds the main activity itself through openMainScreen. That lets it seed the
 * account with signIn first, and rebuild the screen after a sign-in or sign-out restarts it.
 * signIn and inputs are static and public, and the where-is tests use them too.
 */
package org.zenvevex.neshan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.carto.core.MapPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.activities.InfoActivity;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.yazd.R;

import java.util.ArrayList;
import java.util.List;

import account.SettingsManager;
import app.lanverel.ReviewPoint;
import app.lanverel.RoadError;
import config.Settings;
import notifications.NotificationCounter;
import stubserver.StubServer;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** Stored point 1, which needs checking and has a reported error. */
    private static final MapPos KITCHEN = new MapPos(6051327.52, 3748880.06);
    private StubServer server;
    private MainActivity2 activity;

    @Before
    public void startServer() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
    }

    @After
    public void stopServer() throws InterruptedException {
        settle();
        server.stop();
    }

    /**
     * Called after any account seeding, and again after a sign-in or sign-out finishes the
     * activity, to get the restarted screen.
     */
    private void openMainScreen() {
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle(100);
    }

    /** Sara's account, as signing in keeps it, at the given level. */
    public static void signIn(int level) {
        // Writes the account straight into the "account" preferences and commits synchronously. An
        // activity built afterwards sees user id 7 at the given level, with the where-is flag set.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putInt("user_id", 7).putInt("user_level", level)
                .putString("name", "Sara").putString("token", "t-7").putString("key", "k-7").putBoolean("whereis", true).commit();
    }

    /**
     * Collects EditTexts depth-first in child order, checking the view itself before its children,
     * so the list follows the layout's order. A view that is neither yields an empty list.
     */
    public static List<EditText> inputs(View view) {
        List<EditText> inputs = new ArrayList<>();
        if (view instanceof EditText)
            inputs.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                inputs.addAll(inputs(((ViewGroup) view).getChildAt(i)));
        return inputs;
    }

    private TextView textView(int id) {
        return activity.findViewById(id);
    }

    /**
     * Each tap is followed by 100 ms of idle, so the click's effects run before the assertions.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Takes a DialogInterface.BUTTON_ constant and clicks that button of the latest dialog. It is
     * static because it needs no activity.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
    }

    @Test
    public void theHeaderSignsTheGuestInAndLogoutSignsOutAndClearsTheLocalData() throws Exception {
        openMainScreen();
        assertEquals("Guest", textView(R.id.levelTextView).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.medalImageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ibLogout).getVisibility());
        // A guest sees the Guest label, no medal, no logout button and a notification count of 2.
        assertEquals("2", textView(R.id.tvNotificationCounter).getText().toString());

        tap(R.id.flHeader);
        List<EditText> form = inputs(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        form.get(0).setText("sara");
        form.get(1).setText("wrong");
        // A wrong password only shows a toast. The dialog is reopened by tapping the header again.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        tap(R.id.flHeader);
        form = inputs(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        form.get(0).setText("sara");
        form.get(1).setText("yazd");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A successful sign-in finishes the activity and starts a new main screen, which the test
        // then builds itself.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity2.class.getName(), nextStarted().getComponent().getClassName());

        openMainScreen();
        assertEquals("Sara", textView(R.id.nameTextView).getText().toString());
        assertEquals("Experienced city friend", textView(R.id.levelTextView).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.medalImageView).getVisibility());
        tap(R.id.flHeader);
        // Once signed in, the header opens the profile screen with the user id as a string extra.
        Intent profile = nextStarted();
        assertEquals("profile", profile.getStringExtra(InfoActivity.SCREEN));
        assertEquals("7", profile.getStringExtra("user_id"));

        // Once confirmed, logout resets the stored user id to -1 and the unseen count to 0. After
        // the 7-second idle the activity has finished and started the main screen again.
        tap(R.id.ibLogout);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> SettingsManager.getInstance(activity).getUserId() == -1);
        assertEquals(0, new NotificationCounter(activity).getUnseenCount());
        idle(7000);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity2.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndClosesTheDrawer() throws Exception {
        signIn(2);
        openMainScreen();
        DrawerLayout drawer = activity.findViewById(R.id.dlMain);
        // Each pair holds a drawer view-id name and the screen extra it should send. null marks
        // the item that opens LayersActivity instead of InfoActivity.
        String[][] screens = {{"tvHistory", "history"}, {"tvLeaderBoard", "leaderboard"}, {"tvAddPoint", "add_place"}, {"tvFeedback", "feedback"},
                {"left_drawer_header_feedback_btn", "feedback"}, {"tvNotification", "notifications"}, {"tvInfo", "info"}, {"tvPlugin", null}};
        for (String[] screen : screens) {
            // Opened without animation before each tap, since every item closes the drawer.
            drawer.openDrawer(GravityCompat.START, false);
            // The id is resolved from its name at run time. Each assertion carries that name as
            // its message, so a failure shows which item broke.
            tap(activity.getResources().getIdentifier(screen[0], "id", activity.getPackageName()));
            idle(700);
            // the frame that draws the drawer's slide, which Robolectric does not draw
            drawer.computeScroll();
            idle(16);
            Intent intent = nextStarted();
            assertEquals(screen[0], screen[1], intent.getStringExtra(InfoActivity.SCREEN));
            assertEquals(screen[0], screen[1] == null ? LayersActivity.class.getName() : InfoActivity.class.getName(), intent.getComponent().getClassName());
            assertFalse(screen[0], drawer.isDrawerOpen(GravityCompat.START));
        }
        drawer.openDrawer(GravityCompat.START, false);
        // Add-point is tapped again outside the loop to check its mode extra. Share goes through a
        // chooser, and what's-new shows a dialog instead of a screen.
        tap(R.id.tvAddPoint);
        assertEquals("5", nextStarted().getStringExtra("mode"));
        tap(R.id.tvSetting);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.id.tvShare);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        tap(R.id.tvWhatsNow);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("What's new in 2.0.3"));
    }

    @Test
    public void theReviewsOpenWhatTheServerFindsNearTheMapOrToastThatThereIsNone() throws Exception {
        signIn(2);
        openMainScreen();
        // Centred on stored point 1, so there are reports near the map centre.
        activity.getMapView().moveTo(KITCHEN, 16, 0);
        tap(R.id.tvPointErrorReview);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent review = nextStarted();
        assertEquals("point_review", review.getStringExtra(InfoActivity.SCREEN));
        // Unchecked casts of serializable list extras. The points are listed as 2, then 1.
        List<ReviewPoint> points = (List<ReviewPoint>) review.getSerializableExtra("points");
        assertEquals(2, points.size());
        assertEquals(2, points.get(0).pointId);
        assertEquals(1, points.get(1).pointId);

        LeftDrawerFragment drawer = (LeftDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag("drawer");
        // Opened through the fragment's method rather than a drawer tap.
        drawer.openRoadErrorReview(activity);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        review = nextStarted();
        assertEquals("road_error_review", review.getStringExtra(InfoActivity.SCREEN));
        RoadError roadError = ((List<RoadError>) review.getSerializableExtra("road_errors")).get(0);
        assertTrue(roadError.closed);
        assertEquals(RoadError.LimitAccessError.UnderConstruction, roadError.limitAccessError);

        // Far from the data, both reviews only show toasts. The second is awaited as a toast count
        // of 2, and no screen is started.
        activity.getMapView().moveTo(new MapPos(6060000, 3760000), 16, 0);
        tap(R.id.tvPointErrorReview);
        waitFor(() -> "There is no more report to review here".equals(ShadowToast.getTextOfLatestToast()));
        drawer.openRoadErrorReview(activity);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNull(nextStarted());
    }

    @Test
    public void reviewsNeedAnAccountOfTheirLevelAndTheServer() throws Exception {
        openMainScreen();
        // A guest gets a sign-in toast and level 1 gets a different toast. Level 2 with the server
        // stopped gets a load-failure toast and starts nothing.
        tap(R.id.tvPointErrorReview);
        assertEquals("لطفا وارد حساب کاربری خود شوید", ShadowToast.getTextOfLatestToast());
        signIn(1);
        tap(R.id.tvPointErrorReview);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("آزموده"));

        signIn(2);
        server.stop();
        tap(R.id.tvPointErrorReview);
        waitFor(() -> "The reports could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    @Test
    public void checkingPlacesOpensThoseNearTheMapAtMostOnceIn15Minutes() throws Exception {
        signIn(1);
        openMainScreen();
        activity.getMapView().moveTo(KITCHEN, 16, 0);
        tap(R.id.tvPointReview);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent validation = nextStarted();
        assertEquals("validation", validation.getStringExtra(InfoActivity.SCREEN));
        // Level 1 is enough here. The ids of the places to check arrive as a serializable list.
        assertEquals(List.of(1, 5), validation.getSerializableExtra("ids"));

        activity.getMapView().moveTo(new MapPos(6060000, 3760000), 16, 0);
        tap(R.id.tvPointReview);
        waitFor(() -> "There is no place to check near you now".equals(ShadowToast.getTextOfLatestToast()));

        // Storing the current time as lastFinish makes the last check look just finished. Within
        // the 15-minute window the tap then starts nothing, even near the places.
        activity.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putLong("lastFinish", System.currentTimeMillis()).commit();
        activity.getMapView().moveTo(KITCHEN, 16, 0);
        tap(R.id.tvPointReview);
        idle(500);
        assertNull(nextStarted());
    }
}
