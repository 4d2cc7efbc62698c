/*
 * Robolectric tests of the SplashScreen login form against the server from
 * TestSupport.startServer. They check what each outcome stores in the DataStore preferences and
 * which activity it starts. loginWith builds the screen, fills both fields and presses login
 * without waiting, so each test waits for the result it expects.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.activity.SplashScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly started server.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SplashScreen loginWith(String user, String password) {
        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheAuthcodeAndOpensHome() {
        // A good login finishes the screen and starts HomeActivity. It sets flag to 1 and stores a
        // 32-character authcode, the server and isParent, but no preference holds the password.
        SplashScreen activity = loginWith("demo", "demo123");
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", TestSupport.prefs().getString("flag", ""));
        assertEquals(32, TestSupport.prefs().getString("authcode", "").length());
        assertEquals(TestSupport.SERVER, TestSupport.prefs().getString("currentServer", ""));
        assertEquals("1", TestSupport.prefs().getString("isParent", ""));
        assertFalse(TestSupport.prefs().getAll().containsValue("demo123"));
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // An empty password is caught on the device: a toast appears, no dialog is shown at all
        // and no authcode is stored.
        SplashScreen activity = loginWith("demo", "");
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertEquals("", TestSupport.prefs().getString("authcode", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() {
        SplashScreen activity = loginWith("demo", "wrong");
        // The progress dialog is skipped, so the wait ends on the alert that carries the server's
        // message.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Invalid username or password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The default of 0 lets this pass whether flag was left unset or stored as 0.
        assertEquals("0", TestSupport.prefs().getString("flag", "0"));
        assertEquals("", TestSupport.prefs().getString("authcode", ""));
    }

    @Test
    public void aStoredLoginSkipsTheForm() {
        // With flag already 1, the screen goes straight to HomeActivity and finishes, and the
        // login button is never found.
        TestSupport.prefs().edit().putString("flag", "1").commit();
        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.login));
    }
}
