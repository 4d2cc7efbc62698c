/*
 * Runs under Robolectric and drives MyFirebaseMessagingService directly, with no Firebase
 * delivery: each test builds and creates the service, calls one callback, then checks the visible
 * effect through the application context, either a stored token in shared preferences or a posted
 * notification.
 */
package com.alviLia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alviLia.App;
import com.alviLia.activity.HomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aNewTokenIsKeptAsRegId() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // Reads back what onNewToken stored; the empty-string default makes a missing key fail the
        // assertion instead of throwing.
        assertEquals("token-1", App.getContext().getSharedPreferences("DataStore", 0).getString("regId", ""));
    }

    @Test
    public void aMessagePostsANotificationThatOpensHome() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", "Alice arrived").build());
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup is by notification id, so the test expects the service to post with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Alice arrived", shadowOf(notification).getContentText().toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
