/*
 * Robolectric tests cover the grave search form opened from the map screen's button. They check
 * required-field errors, name searches against the stub server, the burial date pickers' order
 * checks, back and up navigation, and opening a result's grave sheet on the map. Setup points the
 * app at a new stub server and marks the search guide seen, both before the activity is built. It
 * then clicks the grave search button and looks the form fragment up by its class-name tag.
 * `searchFor` waits on the fragment's `isLoading` flag, and `pick` sets a date through the
 * dialog's three number pickers.
 */
package app.bottomsheet2;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import app.bottomsheet.GraveFragment;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

import java.util.List;

import config.Settings;
import stubserver.StubServer;

import static org.zenvevex.neshan.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The fixed 360x640 dp screen gives the map known dimensions for the centring checks in the last
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GraveSearchTest {
    private StubServer server;
    private MainActivity2 activity;
    private GraveSearchFragment search;

    @Before
    public void open() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new StubServer();
        Settings.SERVER_URL = server.getUrl();
        markSearchGuideSeen();
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        activity.findViewById(R.id.ibGraveSearch).performClick();
        idle(100);
        // The form is found by its class-name tag only after the click and the idle; if the click
        // added nothing, this is null.
        search = (GraveSearchFragment) activity.getSupportFragmentManager().findFragmentByTag(GraveSearchFragment.class.getName());
    }

    @After
    public void stop() throws InterruptedException {
        settle();
        server.stop();
    }

    /**
     * Both fields are always set, so an empty string clears a field that an earlier search filled.
     */
    private void searchFor(String lastName, String firstName) throws InterruptedException {
        search.lastNameInput.setText(lastName);
        search.firstNameInput.setText(firstName);
        search.searchButton.performClick();
        // Polls until the load ends, then idles so the result views are laid out before tests read
        // them.
        waitFor(() -> !search.isLoading);
        idle(100);
    }

    /**
     * Picks the date in the dialog the date field opens and presses its button; the dialog.
     */
    private static Dialog pick(View field, int year, int month, int day) {
        // The field opens the dialog on click; the short idle lets it show before it is looked up.
        field.performClick();
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker's first three children are taken as the year, month and day pickers, in that
        // order.
        ViewGroup picker = dialog.findViewById(R.id.date_picker_dialog_dp);
        ((NumberPicker) picker.getChildAt(0)).setValue(year);
        ((NumberPicker) picker.getChildAt(1)).setValue(month);
        ((NumberPicker) picker.getChildAt(2)).setValue(day);
        // The button applies the date. A rejected date leaves the dialog open, which the tests
        // check.
        dialog.findViewById(R.id.date_picker_dialog_btn).performClick();
        idle(50);
        return dialog;
    }

    @Test
    public void aNameSearchListsTheMatchingGravesWithAPlace() throws Exception {
        // An empty search sets the same error on the first-name and father-name layouts, never
        // starts loading and keeps the results hidden.
        search.searchButton.performClick();
        String error = "وارد کردن حداقل یکی از ۳ فیلد الزامی است";
        assertEquals(error, search.firstNameLayout.getError().toString());
        assertEquals(error, search.fatherNameLayout.getError().toString());
        assertFalse(search.isLoading);
        assertEquals(View.GONE, search.resultContainer.getVisibility());
        search.lastNameInput.setText("Ahmadi");
        // Typing in one of the fields clears the error on the others, without a new search.
        assertNull(search.firstNameLayout.getError());

        searchFor("Ahmadi", "");
        List<String> rows = texts(search.resultList);
        assertTrue(rows.contains("Ali Ahmadi") && rows.contains("Maryam Ahmadi"));
        // Another record with the same surname is absent from the results.
        assertFalse(rows.contains("Zahra Ahmadi"));
        assertEquals(View.GONE, search.notFoundText.getVisibility());
    }

    @Test
    public void aGraveOutsideTheDateRangeIsNotFound() throws Exception {
        // A record matching the first name falls outside the burial date range, so the not-found
        // text shows and the list is hidden.
        searchFor("", "Reza");
        assertTrue(search.notFoundText.isShown());
        assertEquals(View.GONE, search.resultList.getVisibility());
    }

    @Test
    public void theDatePickersRefuseAStartAfterTheEnd() throws Exception {
        Dialog dialog = pick(search.burialEndDateInput, 1360, 1, 1);
        assertFalse(dialog.isShowing());
        // Accepted: the dialog closes and the field shows the date zero-padded as year/month/day.
        assertEquals("1360/01/01", search.burialEndDateInput.getText().toString());

        // A start of 1370/05/10 is after the end of 1360/01/01, so it is refused with a toast. The
        // dialog stays open and the start keeps its initial value, 1350/01/01.
        dialog = pick(search.burialStartDateInput, 1370, 5, 10);
        assertEquals("تاریخ شروع نمی تواند بزرگتر از تاریخ پایان باشد", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("1350/01/01", search.burialStartDateInput.getText().toString());

        // An end of 1349/12/29 is before that 1350/01/01 start and is refused the same way.
        dialog = pick(search.burialEndDateInput, 1349, 12, 29);
        assertEquals("تاریخ پایان نمی تواند کوچکتر از تاریخ شروع باشد", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // 1355/02/03 lies between the two, so it is accepted.
        pick(search.burialStartDateInput, 1355, 2, 3);
        assertEquals("1355/02/03", search.burialStartDateInput.getText().toString());
    }

    @Test
    public void backReturnsToTheFormOnlyOnceLoadedThenTheUpButtonCloses() throws Exception {
        search.lastNameInput.setText("Ahmadi");
        search.searchButton.performClick();
        // Pressed while the search is still loading, back leaves the results view in place.
        activity.onBackPressed();
        assertTrue(search.resultContainer.isShown());
        waitFor(() -> !search.isLoading);
        // Once loading has ended, back returns from the results to the form.
        activity.onBackPressed();
        assertFalse(search.resultContainer.isShown());
        assertTrue(search.searchButton.isShown());

        // The up button is found as the toolbar's ImageButton child. Clicking it closes the whole
        // float fragment, not just the form.
        ViewGroup toolbar = search.toolbar;
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        idle(50);
        assertEquals(0, activity.getFloatFragmentCount());
    }

    @Test
    public void backOnTheFormClosesOnlyTheGraveSearch() throws Exception {
        activity.onBackPressed();
        idle(50);
        // Back on the form removes only the search fragment, and the button below adds it again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GraveSearchFragment.class.getName()));
        activity.findViewById(R.id.ibGraveSearch).performClick();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(GraveSearchFragment.class.getName()).isAdded());
    }

    @Test
    public void aResultOpensItsGraveSheetOverTheMapThere() throws Exception {
        searchFor("Ahmadi", "Ali");
        search.resultList.getChildAt(0).performClick();
        // A full second of idling lets the sheet open and the map camera move to the grave.
        idle(1000);
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) activity.getSupportFragmentManager().findFragmentByTag(FloatBottomSheetFragment.class.getName());
        GraveFragment grave = (GraveFragment) sheet.getBottomSheet().getInnerFragment();
        List<String> texts = texts(grave.getView());
        assertTrue(texts.contains("Ali Ahmadi"));
        assertTrue(texts.contains("Father: Hassan"));
        assertTrue(texts.contains("Buried: 1365/04/12"));
        assertTrue(texts.contains("Place (part-row-number): 3-12-7"));
        // Opening a grave closes the search form.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GraveSearchFragment.class.getName()));
        MapView mapView = activity.getMapView();
        ScreenPos onScreen = mapView.mapToScreen(new MapPos(6053100, 3747400));
        // The grave must be centred horizontally within 2 px and shown in the upper half of the
        // map, above the sheet.
        assertEquals(mapView.getWidth() / 2f, onScreen.getX(), 2);
        assertTrue(onScreen.getY() > 0 && onScreen.getY() < mapView.getHeight() / 2f);
    }
}
