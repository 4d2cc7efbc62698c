package com.alviLia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Shared by the tests: the server stand-in on the port of R.array.url, a login, and waiting for AsyncTasks. */
public final class TestSupport {

    public static final String SERVER = "http://localhost:18642/";

    private TestSupport() {
    }

    /** The device geocoder, which the screens fall back to (the web one is not reachable here), finds one address anywhere. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            return Collections.singletonList(address);
        }
    }

    /** A fresh server with the seed data; stop it after the test. */
    public static StubServer startServer() throws Exception {
        return StubServer.start(18642, Paths.get("stubs/server/seed.txt"));
    }

    public static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("DataStore", 0);
    }

    /** Logs in as the demo account over HTTP and stores what the login screen stores. */
    public static void logIn() throws Exception {
        String reply = CustomHttpClient.executeHttpPost(SERVER + "login", "operation=login&username=demo&password=demo123");
        JSONObject data = new JSONObject(reply).getJSONObject("data");
        prefs().edit().putString("currentServer", SERVER).putString("flag", "1").putString("username", "demo")
                .putString("authcode", data.getString("authcode")).putString("isParent", data.getString("isParent"))
                .putString("scorepermission", data.getString("scorepermission")).putString("language", "0").commit();
    }

    /** Runs the main looper (and so the AsyncTasks' onPostExecute) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** From now on AsyncTasks wait in the returned list, in order, until the test runs them. */
    public static List<Runnable> holdAsyncTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held AsyncTasks, and those they start, each with its reply. */
    public static void runHeld(List<Runnable> held) {
        while (!held.isEmpty()) {
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fails if any log line holds the stored authcode. */
    public static void assertAuthcodeNotLogged() {
        String authcode = prefs().getString("authcode", "");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, String.valueOf(item.msg).contains(authcode));
    }
}
