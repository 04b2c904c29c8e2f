/*
 * Checks the where-is feature across two activities under Robolectric. The main screen's drawer
 * starts WhereIsActivity for a result, and the test builds that activity from the captured intent
 * and works its two tabbed lists of people. It then feeds the activity's result back to the main
 * screen to show a picked person on the map. A stub server answers all requests, and the account
 * comes from DrawerTest.signIn or from the sign-in dialog. The request field links openWhereIs to
 * the result test, since the result must be delivered for the intent that started the activity.
 */
package app.whereis;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.carto.core.MapPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.DrawerTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.yazd.R;

import app.bottomsheet.PlayerLocationFragment;
import app.bottomsheet2.FloatBottomSheetFragment;
import config.Settings;
import stubserver.StubServer;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhereIsTest {
    private StubServer server;
    private MainActivity2 main;
    private Intent request;
    private WhereIsActivity whereIs;

    @Before
    public void open() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        // Pointed at the stub before the main activity is built.
        Settings.SERVER_URL = server.getUrl();
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle(100);
    }

    @After
    public void stop() throws InterruptedException {
        settle();
        server.stop();
    }

    /** Where-is from the drawer, its lists loaded. */
    private void openWhereIs() throws InterruptedException {
        main.findViewById(R.id.tvWhereIs).performClick();
        // Robolectric records the started activity without launching it. The test takes the
        // intent, keeps it for delivering the result later, and builds WhereIsActivity from it.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        whereIs = Robolectric.buildActivity(WhereIsActivity.class, request).setup().get();
        // The screen counts as ready once the list exists and the loading indicator is hidden.
        waitFor(() -> list() != null && whereIs.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    private ListView list() {
        return whereIs.findViewById(R.id.lvMain);
    }

    /**
     * Builds a fresh row view from the adapter on every call instead of reading the on-screen
     * child, so clicks reach the listeners the adapter sets. A view kept in a variable stays the
     * same object across clicks.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void typeAndConfirm(String id) throws InterruptedException {
        whereIs.findViewById(R.id.ibAdd).performClick();
        // DrawerTest.inputs walks the dialog's views depth-first, so index 0 is the first edit
        // field.
        EditText input = DrawerTest.inputs(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).get(0);
        input.setText(id);
        // In this dialog the negative button is the one that submits the ID.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aGuestSignsInAndSeesBothListsWithTheLastLocations() throws Exception {
        // As a guest the drawer item shows the sign-in dialog instead of the screen, with the user
        // name in the first field and the password in the second.
        main.findViewById(R.id.tvWhereIs).performClick();
        idle(100);
        EditText[] form = DrawerTest.inputs(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toArray(new EditText[0]);
        form[0].setText("sara");
        form[1].setText("yazd");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(8035, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        openWhereIs();

        // The first tab shown lists two people, each with a last-location time and a location
        // button, and the add button is visible.
        assertEquals(2, list().getCount());
        assertEquals("Ali", text(0, R.id.tvTitle));
        assertEquals("Last location: 5 minutes ago", text(0, R.id.tvDetail));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ibLocation).getVisibility());
        assertEquals("Maryam", text(1, R.id.tvTitle));
        assertEquals(View.VISIBLE, whereIs.findViewById(R.id.ibAdd).getVisibility());

        ((com.google.android.material.tabs.TabLayout) whereIs.findViewById(R.id.tlMain)).getTabAt(0).select();
        idle(100);
        // On tab 0 the second row has no request button and the add button is hidden.
        assertEquals("Hamid", text(1, R.id.tvTitle));
        assertTrue(text(1, R.id.tvDetail).startsWith("Last location: "));
        assertEquals(View.GONE, row(1).findViewById(R.id.ibFind).getVisibility());
        assertEquals(View.GONE, whereIs.findViewById(R.id.ibAdd).getVisibility());
    }

    @Test
    public void aFolloweeIsAddedByIdAndAnUnknownIdIsNotFound() throws Exception {
        DrawerTest.signIn(2);
        openWhereIs();
        // An unknown ID only brings a not-found toast, and the list stays at two rows.
        typeAndConfirm("999");
        waitFor(() -> "کاربر مورد نظر پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list().getCount());

        // A known ID adds a third row whose detail line is hidden. With three rows the add button
        // is gone.
        typeAndConfirm("662014");
        waitFor(() -> list().getCount() == 3);
        assertEquals("Nazanin", text(2, R.id.tvTitle));
        assertEquals(View.GONE, row(2).findViewById(R.id.tvDetail).getVisibility());
        assertEquals(View.GONE, whereIs.findViewById(R.id.ibAdd).getVisibility());
    }

    @Test
    public void aFolloweeIsDeletedAfterTheConfirmAndAskedForTheLocationOnce() throws Exception {
        DrawerTest.signIn(2);
        openWhereIs();
        // The same row view is clicked twice: the first request shows a toast and the second shows
        // none, so the toast count stays at 1.
        View ali = row(0);
        ali.findViewById(R.id.ibFind).performClick();
        assertEquals("درخواست مشاهده موقعیت ارسال شد", ShadowToast.getTextOfLatestToast());
        ali.findViewById(R.id.ibFind).performClick();
        assertEquals(1, ShadowToast.shownToastCount());

        row(1).findViewById(R.id.ibDelete).performClick();
        // Deleting asks for confirmation, given by the negative button. Only the first row then
        // remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list().getCount() == 1);
        assertEquals("Ali", text(0, R.id.tvTitle));
    }

    @Test
    public void aPickedPlayerShowsOnTheMapWithTheAccuracyCircle() throws Exception {
        DrawerTest.signIn(2);
        openWhereIs();
        row(0).findViewById(R.id.ibLocation).performClick();
        // Picking a location finishes WhereIsActivity with RESULT_OK. Robolectric does not route
        // that result, so the test hands it to the main activity with the same request intent.
        assertTrue(whereIs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(whereIs).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(whereIs).getResultIntent());
        // The long idle lets the sheet open and the camera move end before the checks.
        idle(1200);

        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        PlayerLocationFragment player = (PlayerLocationFragment) sheet.getBottomSheet().getInnerFragment();
        assertEquals("Ali", player.getHeaderTitle());
        // The expected point is WGS84 with longitude first, converted by the map's projection.
        // Only X is compared, within 0.01.
        MapPos position = MapView.projection.fromWgs84(new MapPos(54.3610, 31.8905));
        assertEquals(position.getX(), player.playerPos.getX(), 0.01);
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("__ACCURACY"));
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("__PIN"));
        // The camera ends at zoom 17.5, with the pin and accuracy layers drawn and the sheet in
        // state 2.
        assertEquals(17.5f, main.getMapView().getZoom(), 0.01f);
        assertEquals(2, sheet.getBottomSheet().getCurrentState());
    }
}
