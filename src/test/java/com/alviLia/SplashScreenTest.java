package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        SplashScreen activity = loginWith("demo", "demo123");
        TestSupport.waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals("1", TestSupport.prefs().getString("flag", ""));
        assertEquals(32, TestSupport.prefs().getString("authcode", "").length());
        assertEquals(TestSupport.SERVER, TestSupport.prefs().getString("currentServer", ""));
        assertEquals("1", TestSupport.prefs().getString("isParent", ""));
    }
}
