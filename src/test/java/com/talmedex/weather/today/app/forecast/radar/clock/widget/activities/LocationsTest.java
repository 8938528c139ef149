/*
 * Exercises the saved-places flow under Robolectric. MainActivity's title opens MyLocationActivity
 * for a result. Taps and deletions there change storage and are handed back to MainActivity's
 * pager. SearchLocationActivity adds a place found through the server. Activities are built from
 * the intents they start, results are passed back with receiveResult, and every wait goes through
 * Host.idleUntil.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The locations screen (title tap, request 110) and the place search (add, request 115). */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    private static final String PARIS = "Paris, Ile-de-France, France";
    private static final String TOKYO = "Tokyo, Japan";

    private MainActivity main;
    /**
     * The request MainActivity started for the locations screen. Its intent is reused both to
     * reopen that screen and to route results back.
     */
    private IntentForResult locations;

    @Before
    public void setUp() throws Exception {
        // Each test begins with the server running and two saved places, Paris first, which is the
        // page MainActivity shows first.
        Host.startServer();
        save(PARIS, 48.8566, 2.3522);
        save(TOKYO, 35.6762, 139.6503);
    }

    /** MainActivity on its first place; its title opens the locations screen. */
    private MyLocationActivity openLocations() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 10 s for the first saved place's name to reach the toolbar title before
        // tapping it, since the name may not be there until the looper has run.
        assertTrue(Host.idleUntil(() -> title().equals(PARIS), 10000));
        main.findViewById(R.id.llTitleToolbar).performClick();
        locations = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, locations.requestCode);
        return reopenLocations();
    }

    private static void save(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(ApplicationProvider.getApplicationContext(), address);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    private MyLocationActivity reopenLocations() {
        // Builds a fresh locations screen from the same intent, as if the title were tapped again.
        return Robolectric.buildActivity(MyLocationActivity.class, locations.intent).setup().get();
    }

    private static View row(MyLocationActivity screen, int i) {
        // getChildAt counts laid-out rows. Index i is therefore the i-th place only while every
        // row fits on screen, as it does with these few places.
        return ((RecyclerView) screen.findViewById(R.id.rv_my_location)).getChildAt(i);
    }

    private static String rows(MyLocationActivity screen) {
        return Host.visibleTexts(screen.findViewById(R.id.rv_my_location)).toString();
    }

    /** Back on the locations screen hands its result to MainActivity. */
    private void back(MyLocationActivity screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Delivers the finished screen's result code and data to MainActivity under the original
        // request, which is what updates its pager.
        shadowOf(main).receiveResult(locations.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // A zero timeout with a true condition runs the main looper once, which lets the dialog's
        // click handler and any posted work finish.
        Host.idleUntil(() -> true, 0);
    }

    @Test
    public void tapOnPlaceReturnsItAndPagerShowsIt() {
        MyLocationActivity screen = openLocations();
        assertEquals("[" + PARIS + ", " + TOKYO + "]", rows(screen));

        // Row 1 is Tokyo. Returning it selects pager item 2 because item 0 is the looping pager's
        // mirror page, so saved place i sits at item i + 1.
        row(screen, 1).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(locations.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(Host.idleUntil(() -> title().equals(TOKYO), 5000));
    }

    @Test
    public void deleteAsksThenRemovesFromStorageAndPages() {
        MyLocationActivity screen = openLocations();
        row(screen, 0).findViewById(R.id.ivDelete).performClick();
        // Cancelling leaves both places stored; only the positive button deletes.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Preference.getAddressList(screen).size());

        row(screen, 0).findViewById(R.id.ivDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting row 0 removes Paris, and Tokyo moves to index 0 both in storage and in the
        // list.
        assertEquals(TOKYO, Preference.getAddressList(screen).get(0).getFormatted_address());
        assertEquals(1, Preference.getAddressList(screen).size());
        assertEquals("[" + TOKYO + "]", rows(screen));

        // After the result arrives, the pager reflects storage. Its count grows by one per place:
        // one place gives 4 here, and three places give 6 in the search test.
        back(screen);
        // One place and the ad card, in the looping pager.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(Host.idleUntil(() -> title().equals(TOKYO), 5000));

        // With the last place gone and no current location, back keeps the screen open.
        screen = reopenLocations();
        row(screen, 0).findViewById(R.id.ivDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
    }

    private static String search(SearchLocationActivity search, String query) {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(query);
        search.findViewById(R.id.iv_search_location).performClick();
        // Waits up to 5 s for the progress indicator to hide. The wait's result is not checked, so
        // a slow search falls through to reading whatever the list holds.
        Host.idleUntil(() -> search.findViewById(R.id.progress_search).getVisibility() == View.GONE, 5000);
        ListView list = search.findViewById(R.id.lv_search_location);
        // populateItems lays the adapter's rows into the ListView, so they exist as children for
        // visibleTexts to read.
        shadowOf(list).populateItems();
        return Host.visibleTexts(list).toString();
    }

    @Test
    public void searchFindsPlacesAndPickSavesOne() {
        MyLocationActivity screen = openLocations();
        screen.findViewById(R.id.ll_add_location).performClick();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Request 115 identifies the place search, and the intent it started is the one the search
        // screen is built from.
        assertEquals(115, started.requestCode);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, started.intent).setup().get();
        // The server answers the query Sydney with exactly one place.
        assertEquals("[Sydney, New South Wales, Australia]", search(search, "Sydney"));

        ((ListView) search.findViewById(R.id.lv_search_location)).getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // Picking a result stores it before any result reaches the locations screen, so three
        // places are saved while the search screen is still finishing.
        assertEquals(3, Preference.getAddressList(search).size());
        shadowOf(screen).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Host.idleUntil(() -> true, 0);
        // The new place is appended after the existing two.
        assertEquals("[" + PARIS + ", " + TOKYO + ", Sydney, New South Wales, Australia]", rows(screen));

        back(screen);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // By the i + 1 mapping of the looping pager, item 3 is saved place index 2, which is
        // Sydney.
        pager.setCurrentItem(3);
        assertTrue(Host.idleUntil(() -> title().equals("Sydney, New South Wales, Australia"), 5000));
    }

    @Test
    public void emptyOrUnknownQueryListsNothing() {
        // The search screen is built without an intent. setUp's two places are still in storage,
        // which lets the last check show that nothing was added.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        // A query of only a space counts as empty: it gives no rows and the msg_enter_location
        // toast.
        assertEquals("[]", search(search, " "));
        assertEquals(search.getString(R.string.msg_enter_location), ShadowToast.getTextOfLatestToast());

        // An unknown name gives no rows and the msg_location_not_found toast, and storage keeps
        // only the two places from setUp.
        assertEquals("[]", search(search, "Atlantis"));
        assertEquals(search.getString(R.string.msg_location_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Preference.getAddressList(search).size());
    }
}
