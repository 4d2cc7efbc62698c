/*
 * Robolectric tests of the track history map. setUp logs in and opens trackhistoryform from the
 * options menu. submit picks 03/10/2025 to 03/11/2025 with a data-point filter and a driver
 * position, and the trackhistory screen draws the reply on a GoogleMap. The tests read markers,
 * the polyline and the camera, open a marker's info window, and call plotPoints with hand-made
 * JSON, holding AsyncTasks to run them step by step. Addresses come from the OneAddressGeocoder
 * shadow, so every point reads 1 Main St.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.home;
import com.alviLia.fragment.trackhistory;
import com.alviLia.fragment.trackhistoryform;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.OneAddressGeocoder.class)
public class TrackHistoryTest {

    private StubServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
        home.Name = new String[]{"Alice Smith", "Bob Jones", "Carol White"};
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        // Idling runs the fragment transaction, so the form's fields exist when a test clicks
        // them.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** Picks a day in the picker that the date field opens; returns the picker. */
    private DatePickerDialog pick(int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 2 is March.
        d.updateDate(year, month, day);
        // Clicking the positive button goes through the dialog's own listener, as tapping OK
        // would.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /** Fills the form for 03/10/2025 to 03/11/2025, submits it and waits for the map to be drawn. */
    private GoogleMap submit(int datapoint, int driver) {
        pick(R.id.trackhistory_startDate_text, 2025, 2, 10);
        pick(R.id.trackhistory_endDate_text, 2025, 2, 11);
        ((Spinner) activity.findViewById(R.id.trackhistory_selectDatapoint_text)).setSelection(datapoint);
        ((Spinner) activity.findViewById(R.id.trackhistory_selectDriver_text)).setSelection(driver);
        idle();
        activity.findViewById(R.id.trackhistory_submit).performClick();
        idle();
        assertTrue(shown() instanceof trackhistory);
        // The map arrives in a callback, so a one-element array carries it out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        mapView().getMapAsync(m -> map[0] = m);
        // The wait ends once a polyline is drawn, or once an alert appears, as for a driver with
        // no data. In the alert case the returned map may still be null.
        TestSupport.waitUntil(() -> map[0] != null && !map[0].getPolylines().isEmpty()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return map[0];
    }

    private MapView mapView() {
        return (MapView) shown().getView().findViewById(R.id.mapView);
    }

    /**
     * Looks for a child view of the MapView whose tag is a Marker at exactly that position, and
     * returns null when none matches.
     */
    private View markerAt(double lat, double lng) {
        for (int i = 0; i < mapView().getChildCount(); i++) {
            View v = mapView().getChildAt(i);
            if (v.getTag() instanceof Marker && ((Marker) v.getTag()).getPosition().equals(new LatLng(lat, lng)))
                return v;
        }
        return null;
    }

    @Test
    public void showsTheDriversPointsAndAPointsDetails() {
        GoogleMap map = submit(0, 0);
        // Driver position 0 with no filter gives 13 markers and a 13-point polyline starting at
        // 37.7799, -121.9780.
        assertEquals(13, map.getMarkers().size());
        assertEquals(13, map.getPolylines().get(0).getPoints().size());
        assertEquals(new LatLng(37.7799, -121.9780), map.getPolylines().get(0).getPoints().get(0));
        // The camera is expected at the midpoint of the two latitudes and two longitudes given,
        // for example (37.7630 + 37.7905) / 2 = 37.77675. The fitted zoom is kept for comparison
        // after the marker tap.
        LatLng centre = map.getCameraPosition().target;
        assertEquals((37.7630 + 37.7905) / 2, centre.latitude, 0.001);
        assertEquals((-121.9780 + -121.9540) / 2, centre.longitude, 0.001);
        float fitted = map.getCameraPosition().zoom;

        // Tapping a marker opens its info window and zooms in past the fitted level. The window's
        // first child holds the detail rows.
        markerAt(37.7860, -121.9640).performClick();
        TestSupport.waitUntil(() -> mapView().getInfoWindowView() != null);
        View w = ((ViewGroup) mapView().getInfoWindowView()).getChildAt(0);
        assertEquals("03/10/2025   07:25 AM", text(w, R.id.tv_date).getText().toString());
        assertEquals("Speed: 42 mph", text(w, R.id.tv_speed).getText().toString());
        assertEquals("Voltage: 79%", text(w, R.id.tv_voltage).getText().toString());
        assertEquals("Address: 1 Main St", text(w, R.id.tv_address).getText().toString());
        assertEquals("Event: Moving", text(w, R.id.tv_event).getText().toString());
        assertEquals("Direction: 45.0", text(w, R.id.tv_direction).getText().toString());
        assertEquals("Mileage: 10238.1 miles", text(w, R.id.tv_mileage).getText().toString());
        assertEquals("Fuel: 12.1 litres", text(w, R.id.tv_fuel).getText().toString());
        assertTrue(map.getCameraPosition().zoom > fitted);

        // While the info window is open, back only shows a toast and the map stays.
        shown().getView().findViewById(R.id.back).performClick();
        assertEquals(activity.getString(R.string.close_infowindow_before_navigating), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof trackhistory);

        // A tap on the map closes the info window and returns the camera to the fitted centre,
        // with zoom within half a level of the fitted one. Back then reaches the form.
        mapView().performClick();
        assertNull(mapView().getInfoWindowView());
        assertEquals(centre.latitude, map.getCameraPosition().target.latitude, 0.001);
        assertTrue(map.getCameraPosition().zoom < fitted + 0.5);
        shown().getView().findViewById(R.id.back).performClick();
        idle();
        assertTrue(shown() instanceof trackhistoryform);
    }

    @Test
    public void theDataPointFilterReachesTheServer() {
        // STOPS ONLY, IGNITION ON/OFF, MOVEMENTS ONLY for Alice Smith on both days
        int[] expected = {3, 4, 6};
        for (int i = 0; i < expected.length; i++) {
            // Spinner positions 1 to 3 are the filters, and each run goes back to the form before
            // the next submit.
            assertEquals(expected[i], submit(i + 1, 0).getMarkers().size());
            shown().getView().findViewById(R.id.back).performClick();
            idle();
        }
    }

    @Test
    public void refusesFutureDaysAndAnEndBeforeTheStart() {
        DatePickerDialog d = pick(R.id.trackhistory_startDate_text, 2025, 2, 11);
        // The picker's maximum date must not lie in the future.
        assertTrue(d.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        pick(R.id.trackhistory_endDate_text, 2025, 2, 10);
        // An end day of 10 before a start day of 11 is refused with a dialog, and the form stays.
        activity.findViewById(R.id.trackhistory_submit).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("End date must be greater than or equal to the Start date", message.getText().toString());
        assertTrue(shown() instanceof trackhistoryform);
    }

    @Test
    public void plotPointsSkipsTheSummaryAndShowsWhatParses() {
        // Driver position 2 gets a No data alert and no marker at the first point shown for driver
        // 0.
        submit(0, 2);
        assertEquals("No data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(markerAt(37.7799, -121.9780));

        trackhistory screen = (trackhistory) shown();
        // The test expects no marker for the first element, markers for 37.2 and 37.3, and a Data
        // sync issue dialog, with the date-only element in between.
        screen.plotPoints("[" + point(37.1) + "," + point(37.2) + ",{\"date\":\"03 10 2025\"}," + point(37.3) + "]");
        TestSupport.waitUntil(() -> markerAt(37.3, -121.5) != null);
        assertNull(markerAt(37.1, -121.5));
        assertNotNull(markerAt(37.2, -121.5));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Data sync issue", title.getText().toString());

        // no element parses: the map is left as it is, with nothing to fit the camera on
        List<Runnable> held = TestSupport.holdAsyncTasks();
        screen.plotPoints("[{},{\"date\":\"03 10 2025\"}]");
        idle();
        TestSupport.runHeld(held);
        assertTrue(shown() instanceof trackhistory);
    }

    private static String point(double lat) {
        // Builds one complete point at the given latitude and longitude -121.5, so markerAt(lat,
        // -121.5) finds its marker.
        return "{\"date\":\"03/10/2025\",\"time\":\"7:05\",\"lat\":\"" + lat + "\",\"lng\":\"-121.5\",\"speed\":\"0\","
                + "\"direction\":0,\"battery\":\"80\",\"event\":\"Moving\",\"fuel\":\"1\",\"mileage\":\"2\"}";
    }
}
