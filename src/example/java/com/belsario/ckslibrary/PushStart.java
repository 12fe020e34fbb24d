/*
 * Builds one push message from system properties and prints what FcmService makes of it: the
 * stored token, the channel and texts of notification 0, and the activity its tap targets. Data
 * keys are copied only when their property is set, so an unset key is absent from the message
 * rather than empty.
 */
package com.belsario.ckslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belsario.ckslibrary.helper.FcmService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push side's start. It does only the host's part, as Firebase would: creates FcmService, hands
 * it a token and a message built from the -D settings given to Maven (token; data part: title,
 * message, url, channelId, channelName; notification part: notificationTitle, notificationBody),
 * then prints the notification posted and what tapping it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStart {

    @Test
    public void push() {
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onNewToken(System.getProperty("token", "example-token"));
        System.out.println("[token] fcmToken = "
                + PreferenceManager.getDefaultSharedPreferences(service).getString("fcmToken", null));

        Bundle message = new Bundle();
        for (String key : new String[] {"title", "message", "url", "channelId", "channelName"}) {
            if (System.getProperty(key) != null) {
                message.putString(key, System.getProperty(key));
            }
        }
        // Setting either notification property turns on the notification part, together with the
        // gcm.n.e flag as in the service test. A property left unset is put as null.
        if (System.getProperty("notificationTitle") != null || System.getProperty("notificationBody") != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", System.getProperty("notificationTitle"));
            message.putString("gcm.n.body", System.getProperty("notificationBody"));
        }
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // Looked up by notification id 0 with no tag. If nothing was posted under that id, the
        // next lines fail with a NullPointerException.
        Notification notification = shadowOf(notifications).getNotification(0);
        // The channel is read back from the manager so that its display name is printed, not only
        // the id stored on the notification.
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        // The saved intent is the one wrapped in the content PendingIntent, that is, what tapping
        // the notification would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("[notification 0] channel " + channel.getId() + " (" + channel.getName() + ")");
        System.out.println("[notification 0] " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("[tap] opens " + tap.getComponent().getClassName()
                + (tap.hasExtra("url") ? " with " + tap.getStringExtra("url") : ""));
    }
}
