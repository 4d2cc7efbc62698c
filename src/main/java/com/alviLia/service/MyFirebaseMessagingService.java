/*
 * Receives Firebase Cloud Messaging callbacks. When a new registration token arrives, it logs the
 * token and saves it under "regId" in the "DataStore" preferences. Each incoming message is posted
 * as a notification whose text comes from the message's "message" data value, and tapping it opens
 * HomeActivity.
 */
package com.alviLia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alviLia.App;
import com.alviLia.R;
import com.alviLia.activity.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned only in onNewToken, so it stays null until a token has been issued while this
     * process runs.
     */
    public static SharedPreferences pref;

    @Override
    public void onNewToken(String regId) {
        super.onNewToken(regId);
        pref = App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        Log.d("TOKEN: ", regId);
        sendRegistrationToServer(regId);
        storeRegIdInPref(regId);
    }



    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once. FLAG_IMMUTABLE stops the receiver
        // from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        // The id "messages" must match the channel created above, or on Android 8 and later the
        // notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "messages")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("My Firebase Push notification")
                .setContentText(message.getData().get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking another one.
        notificationManager.notify(0, notificationBuilder.build());

    }

    // Only logs the token; nothing is sent anywhere
    private void sendRegistrationToServer(String token) {
        Log.e("TOKEN: ", "sendRegistrationToServer: "+token);
    }




    /**
     * commit() writes synchronously to the same "DataStore" file that PreferenceUtil.getPreference
     * reads.
     */
    private void storeRegIdInPref(String token) {
        SharedPreferences pref1 = App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = pref1.edit();
        editor1.putString("regId", token);
        editor1.commit();
    }



}
