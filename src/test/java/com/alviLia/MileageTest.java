/*
 * Robolectric tests of the mileage report, reached from the reports menu item through mileageform
 * to the mileage screen, against the server from TestSupport.startServer. setUp logs in, sets
 * home.Name and navigates to the form. submit then picks March 2025 dates and a driver position,
 * and each test reads the day rows, the total or the latest dialog's message.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.home;
import com.alviLia.fragment.mileage;
import com.alviLia.fragment.mileageform;

import androidx.fragment.app.Fragment;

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
public class MileageTest {

    private StubServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
        // home.Name is set before the activity is built, so it is in place when the screens start.
        home.Name = new String[]{"Alice Smith", "Bob Jones", "Carol White"};
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // reports (menu item 3) -> its Mileage row -> mileageform
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        // Waits for the reports fragment's view before its mileage row is clicked.
        TestSupport.waitUntil(() -> screen() != null && screen().getView() != null);
        screen().getView().findViewById(R.id.mileage_layout).performClick();
        TestSupport.waitUntil(() -> screen() instanceof mileageform && screen().getView() != null);
    }

    @After
    public void tearDown() {
        // A test may stop the server itself and null the field, and then stop is skipped here.
        if (server != null)
            server.stop();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void pick(int id, int year, int month, int day) {
        screen().getView().findViewById(id).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are passed 1-based and made zero-based for the picker, so 3 becomes 2 for March.
        // onClick with BUTTON_POSITIVE acts as pressing OK.
        d.updateDate(year, month - 1, day);
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the range (March 2025) and the driver on mileageform and submits. */
    private void submit(int startDay, int endDay, int driver) {
        pick(R.id.mileage_startDate_text, 2025, 3, startDay);
        pick(R.id.mileage_endDate_text, 2025, 3, endDay);
        ((Spinner) screen().getView().findViewById(R.id.mileage_selectDriver_text)).setSelection(driver);
        // A condition that is already true only idles the main looper once, which delivers the
        // spinner selection before submit is pressed.
        TestSupport.waitUntil(() -> true);
        screen().getView().findViewById(R.id.mileage_submit).performClick();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string for a dialog without a message view. getLatestDialog must not be
        // null here.
        return d.findViewById(android.R.id.message) == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void reportsToMileageShowsEachSeededDayAndTheTotal() {
        // Days 10 to 11 for driver position 1 give two rows, each a date followed by miles. The
        // total is 15.4 + 16.9 = 32.3.
        submit(10, 11, 1);
        TestSupport.waitUntil(() -> screen() instanceof mileage && screen().getView() != null
                && !((TextView) screen().getView().findViewById(R.id.mileage_total)).getText().toString().isEmpty());
        LinearLayout days = screen().getView().findViewById(R.id.mileage_list);
        assertEquals(2, days.getChildCount());
        assertEquals("03/10/2025    15.4", ((TextView) days.getChildAt(0)).getText().toString());
        assertEquals("03/11/2025    16.9", ((TextView) days.getChildAt(1)).getText().toString());
        assertEquals("Total miles: 32.3", ((TextView) screen().getView().findViewById(R.id.mileage_total)).getText().toString());
        assertEquals("reports", TestSupport.prefs().getString("currentFragment", ""));

        screen().getView().findViewById(R.id.back).performClick();
        TestSupport.waitUntil(() -> screen() instanceof mileageform);
    }

    @Test
    public void refusesEndBeforeStartAndShowsNoDataAndSyncIssue() {
        // The range 11 to 10 is refused on the form. The range 1 to 5 reaches the mileage screen
        // with a no-data dialog and no rows.
        submit(11, 10, 0);
        assertEquals("End date must be greater than or equal to the Start date", dialogText());
        assertTrue(screen() instanceof mileageform);

        submit(1, 5, 0);
        TestSupport.waitUntil(() -> dialogText().equals("Data unavailable for this date range"));
        assertTrue(screen() instanceof mileage);
        assertEquals(0, ((LinearLayout) screen().getView().findViewById(R.id.mileage_list)).getChildCount());

        // With the server stopped and the field nulled, a new submit ends in the Please re-login
        // dialog.
        server.stop();
        server = null;
        screen().getView().findViewById(R.id.back).performClick();
        TestSupport.waitUntil(() -> screen() instanceof mileageform && screen().getView() != null);
        submit(10, 11, 0);
        TestSupport.waitUntil(() -> dialogText().startsWith("Please re-login"));
    }
}
