/*
 * Robolectric tests that HomeActivity starts on the home fragment tagged "location". They also
 * check that its options menu has seven items with the given English labels and that each item
 * puts the matching fragment class into R.id.frame. A last test expects the Spanish track-history
 * label once language "1" is stored before the activity is built.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.DocumentList;
import com.alviLia.fragment.DocumentView;
import com.alviLia.fragment.FamilyFirstEnhancements;
import com.alviLia.fragment.HandshakeHistory;
import com.alviLia.fragment.home;
import com.alviLia.fragment.reports;
import com.alviLia.fragment.trackhistoryform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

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

    @Test
    public void startsOnTheMapAndTheMenuOpensEachScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by tag, so this also checks that the first screen is added under "location".
        assertEquals(home.class, activity.getSupportFragmentManager().findFragmentByTag("location").getClass());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String[] labels = {"Home", "Family First", "Track History", "Reports", "Handshake History", "Documents", "Document View"};
        Class<?>[] screens = {home.class, FamilyFirstEnhancements.class, trackhistoryform.class, reports.class,
                HandshakeHistory.class, DocumentList.class, DocumentView.class};
        assertEquals(labels.length, menu.size());
        // Items are selected from last to first. Each selection is followed by an idle so its
        // transaction has committed before the frame is read.
        for (int i = labels.length - 1; i >= 0; i--) {
            assertEquals(labels[i], menu.getItem(i).getTitle().toString());
            activity.onOptionsItemSelected(menu.getItem(i));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
        }
    }

    @Test
    public void theMenuFollowsTheChosenLanguage() {
        // Written before the build, so the activity reads it when it creates the menu.
        TestSupport.prefs().edit().putString("language", "1").commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Index 2 is the Track History item, whose Spanish string is expected here.
        assertEquals(activity.getString(R.string.nav_trackhistory_esp), menu.getItem(2).getTitle().toString());
    }
}
