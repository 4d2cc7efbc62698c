/*
 * Robolectric tests of the geofence map, list and create screens against a stub server. open puts
 * a fragment straight into R.id.frame and idles; row forces a 480×800 layout so a holder exists.
 * The ActivityController is kept so a test can recreate the activity mid-fetch. The tests expect
 * the radius field to be in miles, stored in metres at 1609.34 per mile: 804.67 m is half a mile
 * and shows as "Radius: 805". They also cover replies held back until the screen has been left or
 * recreated, deleting a row, and the create form's checks.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.CreateGeofence;
import com.alviLia.fragment.DisplayGeofence;
import com.alviLia.fragment.FamilyFirstEnhancements;
import com.alviLia.fragment.GeofenceList;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private StubServer server;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
        // Kept rather than only its activity, so that recreate() can be called later.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment open(Fragment f) {
        // Skips the menu; the commit and the idle in shown leave the fragment attached when it is
        // returned.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commitAllowingStateLoss();
        return shown();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView rv, int i) {
        // Only rows that have been measured and laid out have holders; without this,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }


    @Test
    @Config(shadows = TestSupport.OneAddressGeocoder.class)
    public void mapDrawsGeofencesAndShowsTheInfoWindow() {
        DisplayGeofence screen = (DisplayGeofence) open(new DisplayGeofence());
        MapView mapView = screen.getView().findViewById(R.id.mapView);
        // The map loads asynchronously, so the test waits until both geofence markers exist before
        // reading circles or the camera.
        TestSupport.waitUntil(() -> screen.googleMap != null && screen.googleMap.getMarkers().size() == 2);
        GoogleMap map = screen.googleMap;
        assertEquals(2, map.getCircles().size());
        // 804.67 m is 0.5 × 1609.34, the half-mile Home geofence.
        assertEquals(804.67, map.getCircles().get(0).getRadius(), 0.01);
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.latitude > 37.765 && target.latitude < 37.7799 && map.getCameraPosition().zoom > 10);

        tapFirstMarker(screen);
        TestSupport.waitUntil(() -> mapView.getInfoWindowView() != null);
        // The first child of the info window view is the inflated layout that holds the text
        // fields.
        View window = ((ViewGroup) mapView.getInfoWindowView()).getChildAt(0);
        assertEquals("1", text(window, R.id.tv_geofenceid));
        assertEquals("Home", text(window, R.id.tv_notes));
        assertEquals("804.67", text(window, R.id.tv_radius));
        assertEquals("1 Main St", text(window, R.id.tv_address));
        TestSupport.assertAuthcodeNotLogged();
    }

    /**
     * Markers appear as MapView children tagged with their Marker, so the first one is found by
     * identity (==) and clicked.
     */
    private static void tapFirstMarker(DisplayGeofence screen) {
        ViewGroup mapView = screen.getView().findViewById(R.id.mapView);
        for (int i = 0; i < mapView.getChildCount(); i++)
            if (mapView.getChildAt(i).getTag() == screen.googleMap.getMarkers().get(0))
                mapView.getChildAt(i).performClick();
    }

    @Test
    public void aMapLeftDuringItsFetchOrAnAddressLookupDropsTheReply() {
        // Work collected in held is released with runHeld only after the back press, so the reply
        // reaches a map that is gone. The shown screen must stay FamilyFirstEnhancements.
        List<Runnable> held = TestSupport.holdAsyncTasks();
        open(new DisplayGeofence()).getView().findViewById(R.id.back).performClick();
        shown();
        TestSupport.runHeld(held);
        assertTrue(shown() instanceof FamilyFirstEnhancements);

        // This time the fetch is released while the map is shown. The marker tap starts an address
        // lookup that is released only after leaving.
        DisplayGeofence screen = (DisplayGeofence) open(new DisplayGeofence());
        TestSupport.runHeld(held);
        tapFirstMarker(screen);
        screen.getView().findViewById(R.id.back).performClick();
        shown();
        TestSupport.runHeld(held);
        assertTrue(shown() instanceof FamilyFirstEnhancements);
    }

    @Test
    public void aListRecreatedDuringItsFetchShowsEachRowOnce() {
        List<Runnable> held = TestSupport.holdAsyncTasks();
        open(new GeofenceList());
        // The fetch is held across the recreation and released into the new fragment's list. Two
        // rows, not four, shows that each geofence is added once.
        activity = controller.recreate().get();
        RecyclerView rv = shown().getView().findViewById(R.id.recycler_view);
        TestSupport.runHeld(held);
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void listDeletesARowAndReportsARefusal() {
        RecyclerView rv = open(new GeofenceList()).getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        View first = row(rv, 0);
        assertEquals("Home", text(first, R.id.tv_notes));
        // 804.67 m shown in miles and rounded gives 805.
        assertEquals("Radius: 805", text(first, R.id.tv_radius));

        first.findViewById(R.id.delete).performClick();
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("School", text(row(rv, 0), R.id.tv_notes));

        // Id 1 is Home, which was just removed. The test expects the refusal to appear as an
        // androidx AlertDialog with this title.
        GeofenceList.deleteGeofence(1);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Failed to delete geofence", shadowOf(refused).getTitle().toString());
    }

    @Test
    public void createChecksFieldsThenSavesTheTappedCircle() {
        open(new GeofenceList()).getView().findViewById(R.id.add_geofence).performClick();
        CreateGeofence create = (CreateGeofence) shown();
        View v = create.getView();
        ((EditText) v.findViewById(R.id.radius)).setText("0");
        ((EditText) v.findViewById(R.id.address)).setText("Park");
        v.findViewById(R.id.save).performClick();
        assertEquals("Please tap the map for the centre and enter the radius and the address", ShadowToast.getTextOfLatestToast());

        // The test expects the click on the MapView to set centre at the camera target, 37.77, and
        // to drop exactly one marker.
        CreateGeofence.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.77, -121.97), 14));
        v.findViewById(R.id.mapView).performClick();
        assertEquals(37.77, create.centre.latitude, 1e-4);
        assertEquals(1, CreateGeofence.googleMap.getMarkers().size());
        EditText address = v.findViewById(R.id.address);
        // An address of only a space is refused too; a second toast means the blank check trims.
        address.setText(" ");
        v.findViewById(R.id.save).performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        // The radius is still "0", so the save reaches the server and is expected to fail. The
        // wait skips ProgressDialog, which is itself an AlertDialog.
        address.setText("Park");
        v.findViewById(R.id.save).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Failed to create geofence", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) v.findViewById(R.id.radius)).setText("1");
        v.findViewById(R.id.mapView).performClick();
        assertEquals(1609.34, CreateGeofence.googleMap.getCircles().get(0).getRadius(), 0.01);
        v.findViewById(R.id.save).performClick();
        // A successful save returns to the list, which now has a third note, "Park".
        TestSupport.waitUntil(() -> shown() instanceof GeofenceList && GeofenceList.Notes.size() == 3);
        assertEquals("Park", GeofenceList.Notes.get(2));
    }
}
