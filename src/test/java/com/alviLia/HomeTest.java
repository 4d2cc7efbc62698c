/*
 * Robolectric tests of the home map against a stub server that seeds three drivers. openMap builds
 * HomeActivity and waits until three marker views exist. screen finds the home fragment that owns
 * the MapView, and window and text read the open info window. The tests cover marker positions,
 * camera fitting, the zoom buttons, the info window and its battery icon, the map type kept in the
 * preferences, and the two ways of being sent to SplashScreen. The class-level Config applies
 * OneAddressGeocoder to every test, so addresses come back as "1 Main St".
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.alviLia.activity.HomeActivity;
import com.alviLia.activity.SplashScreen;
import com.alviLia.fragment.home;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.OneAddressGeocoder.class)
public class HomeTest {


    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens HomeActivity and waits for the markers of the three seeded drivers. */
    private static MapView openMap() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.mapView);
        TestSupport.waitUntil(() -> pins(map).size() == 3);
        return map;
    }

    private static home screen(MapView map) {
        // Returns the fragment whose view contains map, which here is home.
        return FragmentManager.findFragment(map);
    }

    /**
     * Only children tagged with a Marker count as pins, which leaves out the info window view.
     */
    private static List<View> pins(MapView map) {
        List<View> pins = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i).getTag() instanceof Marker)
                pins.add(map.getChildAt(i));
        return pins;
    }

    private static View window(MapView map) {
        return ((ViewGroup) map.getInfoWindowView()).getChildAt(0);
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static int batteryIcon(View window) {
        // getCreatedFromResId gives the drawable's resource id, so the icon can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) window.findViewById(R.id.battery_level)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsEveryDriverAndTheTappedOnesWindow() {
        MapView map = openMap();
        List<View> pins = pins(map);
        assertEquals(new LatLng(37.7799, -121.9780), ((Marker) pins.get(0).getTag()).getPosition());
        assertEquals(new LatLng(37.7630, -121.9540), ((Marker) pins.get(1).getTag()).getPosition());
        assertEquals(new LatLng(37.8020, -121.9930), ((Marker) pins.get(2).getTag()).getPosition());
        // the camera is fitted on the middle of the three drivers
        LatLng target = screen(map).googleMap.getCameraPosition().target;
        // This is the middle of the extremes, not the mean. The latitudes run from 37.7630 to
        // 37.8020, giving 37.7825, and the longitudes from -121.9930 to -121.9540, giving
        // -121.9735. The mean latitude would be about 37.7816.
        assertEquals(37.7825, target.latitude, 1e-3);
        assertEquals(-121.9735, target.longitude, 1e-3);
        float zoom = screen(map).googleMap.getCameraPosition().zoom;
        map.getRootView().findViewById(R.id.zoomplus).performClick();
        // zoomplus adds exactly one level, and zoomminus brings it back.
        assertEquals(zoom + 1, screen(map).googleMap.getCameraPosition().zoom, 1e-6);
        map.getRootView().findViewById(R.id.zoomminus).performClick();
        assertEquals(zoom, screen(map).googleMap.getCameraPosition().zoom, 1e-6);

        pins.get(0).performClick();
        TestSupport.waitUntil(() -> map.getInfoWindowView() != null);
        View window = window(map);
        assertEquals("Alice Smith", text(window, R.id.tv_name));
        // The test expects the last reading to be shown as MM/dd/yyyy hh:mm with AM/PM.
        assertEquals("03/11/2025 05:42 PM", text(window, R.id.tv_lastread));
        assertEquals("42%", text(window, R.id.tv_battery));
        assertEquals(R.drawable.battery3, batteryIcon(window));
        assertEquals("1 Main St", text(window, R.id.tv_address));

        // the restart icon fetches again: the window closes and new markers replace the old ones
        map.getRootView().findViewById(R.id.restart).performClick();
        // The pin views are compared by identity with those taken before the tap, so the wait ends
        // only on new markers.
        TestSupport.waitUntil(() -> pins(map).size() == 3 && pins(map).get(0) != pins.get(0));
        assertEquals(null, map.getInfoWindowView());
    }

    @Test
    public void batteryIconFollowsItsBucketAtTheEdges() {
        MapView map = openMap();
        String[] levels = {"0", "17", "97", "-5"};
        // Pairs with levels by index: 0 gives battery0, 17 gives battery2, 97 gives battery7 and
        // -5 gives battery4.
        int[] icons = {R.drawable.battery0, R.drawable.battery2, R.drawable.battery7, R.drawable.battery4};
        home.current_ind = 0;
        for (int i = 0; i < levels.length; i++) {
            home.Battery[0] = levels[i];
            // current_ind and Battery are static on home, so changing them and reopening the
            // window re-renders from the new value.
            screen(map).marker_list[0].showInfoWindow();
            assertEquals(levels[i] + "%", text(window(map), R.id.tv_battery));
            // The message names the level, so a failure shows which case broke.
            assertEquals("battery " + levels[i], icons[i], batteryIcon(window(map)));
        }
    }

    @Test
    public void mapTypeIsKeptForTheNextVisit() {
        MapView map = openMap();
        View satellite = map.getRootView().findViewById(R.id.rb_satellite);
        // Only an ACTION_DOWN is sent, so the map type must change on touch down and be stored as
        // "Satellite".
        satellite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen(map).googleMap.getMapType());
        assertEquals("Satellite", TestSupport.prefs().getString("mapSelect", ""));

        // A fresh activity must restore the type from "mapSelect" and mark only the satellite
        // button as selected.
        MapView nextMap = openMap();
        View next = nextMap.getRootView();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen(nextMap).googleMap.getMapType());
        assertTrue(next.findViewById(R.id.rb_satellite).isSelected());
        assertFalse(next.findViewById(R.id.rb_normal).isSelected());
    }

    @Test
    public void refusedAuthcodeLogsOutAndUnlistedServerGoesToSplash() {
        // A wrong authcode is expected to bring the "No data" dialog from a status "false" reply.
        TestSupport.prefs().edit().putString("authcode", "wrong").commit();
        HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitUntil(() -> logOutDialog() != null);
        AlertDialog noData = logOutDialog();
        assertEquals("No data", shadowOf(noData).getTitle());
        noData.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", TestSupport.prefs().getString("flag", ""));
        // The default "x" would be returned if the key were gone, so "" shows that the authcode
        // was stored as empty.
        assertEquals("", TestSupport.prefs().getString("authcode", "x"));
        assertSplash(shadowOf(refused).getNextStartedActivity());

        // A server outside the accepted list must send the activity to SplashScreen and show the
        // connection toast.
        TestSupport.prefs().edit().putString("currentServer", "http://elsewhere.invalid/").commit();
        HomeActivity unlisted = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(unlisted).peekNextStartedActivity() != null);
        assertSplash(shadowOf(unlisted).getNextStartedActivity());
        assertEquals(unlisted.getString(R.string.server_connection_issue), ShadowToast.getTextOfLatestToast());
    }

    /** The "No data" dialog of a status "false" reply. */
    private static AlertDialog logOutDialog() {
        // Matches on the message text, because other AlertDialogs may also be showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && "There is no data available currently."
                    .equals(text(d.getWindow().getDecorView(), android.R.id.message)))
                return (AlertDialog) d;
        return null;
    }

    private static void assertSplash(Intent intent) {
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
