/*
 * Robolectric tests of the screen reached through options item 1 against a stub server. Each test
 * logs in, builds HomeActivity and waits for home.Name before it drives the UI. The helpers chain
 * together: menu selects an item and returns the shown view, tap clicks a child and returns the
 * shown fragment, and shown idles the main looper so that pending fragment transactions have
 * committed before R.id.frame is read. The tests cover the teen spinner and score switch, the four
 * entries, Spanish teen mode, the nearby search web view and the handshake list.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.DisplayGeofence;
import com.alviLia.fragment.DisplayNearbyWebView;
import com.alviLia.fragment.FamilyFirstEnhancements;
import com.alviLia.fragment.HandshakeHistory;
import com.alviLia.fragment.HandshakeList;
import com.alviLia.fragment.InsuranceDocs;
import com.alviLia.fragment.NearbyPlaces;
import com.alviLia.fragment.home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FamilyFirstTest {

    private StubServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
        // Cleared first so that the wait below passes only once this activity has filled it in
        // again.
        home.Name = null;
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitUntil(() -> home.Name != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        // Idling runs the posted work, including the transactions committed with
        // commitAllowingStateLoss, before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private View menu(int item) {
        // The RoboMenuItem carries the given number as its id; HomeActivity routes on it.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        return shown().getView();
    }

    private Fragment tap(View v, int id) {
        v.findViewById(id).performClick();
        return shown();
    }

    @Test
    public void menuStoresTheTeenAndOpensItsFourScreens() {
        View v = menu(1);
        assertEquals("Geofences", ((TextView) v.findViewById(R.id.geofence)).getText().toString());
        Spinner teens = v.findViewById(R.id.selectTeen);
        assertEquals(3, teens.getCount());
        teens.setSelection(1);
        // Idling lets the spinner's selection listener run before the preference is read.
        shown();
        assertEquals("Bob Jones", TestSupport.prefs().getString("selectedTeen", ""));
        assertEquals(View.VISIBLE, v.findViewById(R.id.score_visibility_layout).getVisibility());
        Switch score = v.findViewById(R.id.score_visibility);
        // The state is read before the click, so reopening the menu must show it flipped. This
        // proves the value is kept beyond the view.
        boolean shown = score.isChecked();
        score.performClick();
        assertEquals(!shown, ((Switch) menu(1).findViewById(R.id.score_visibility)).isChecked());

        // The menu is reopened before each tap because the previous tap replaced the screen.
        assertTrue(tap(menu(1), R.id.geofence_layout) instanceof DisplayGeofence);
        assertTrue(tap(menu(1), R.id.nearby_places_layout) instanceof NearbyPlaces);
        assertTrue(tap(menu(1), R.id.handshake_layout) instanceof HandshakeList);
        assertTrue(tap(menu(1), R.id.insurance_layout) instanceof InsuranceDocs);
    }

    @Test
    public void spanishTeenWithoutDriversGetsSyncDialogAndNoScoreRow() {
        home.Name = null;
        // isParent "0" and language "1" are written only after setup, so they take effect on the
        // next menu open. The test expects Spanish labels, a hidden score row and the sync dialog.
        TestSupport.prefs().edit().putString("isParent", "0").putString("language", "1").commit();
        View v = menu(1);
        assertEquals("Geocercas", ((TextView) v.findViewById(R.id.geofence)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.score_visibility_layout).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Data sync issue", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void nearbyKeywordLoadsItsSearchAndBackReturnsToMenu() {
        View list = tap(menu(1), R.id.nearby_places_layout).getView();
        ((ListView) list.findViewById(R.id.keywords)).performItemClick(null, 0, 0);
        Fragment web = shown();
        assertTrue(web instanceof DisplayNearbyWebView);
        assertEquals("nearbyplaces", web.getTag());
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is the assertion message, so a failure prints what was loaded.
        assertTrue(url, url.contains("?q=Gas Station near me&"));
        // The first back returns to the places list and the second to FamilyFirstEnhancements.
        Fragment places = tap(web.getView(), R.id.back_btn);
        assertTrue(tap(places.getView(), R.id.back_btn) instanceof FamilyFirstEnhancements);
    }

    @Test
    public void handshakeRowsAndHistory() {
        RecyclerView rv = tap(menu(1), R.id.handshake_layout).getView().findViewById(R.id.recycler_view);
        assertEquals(8, rv.getAdapter().getItemCount());
        // RecyclerView creates view holders only after a measure and a layout. The 2000 px height
        // is enough to lay out row 7, for which findViewHolderForAdapterPosition would otherwise
        // return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        View row = rv.findViewHolderForAdapterPosition(7).itemView;
        assertEquals("I'll be back soon", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(4));
        // A non-null view shows that HandshakeHistory got as far as onCreateView.
        assertTrue(shown() instanceof HandshakeHistory && shown().getView() != null);
    }
}
