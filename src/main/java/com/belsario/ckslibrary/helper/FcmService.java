/*
 * Turns each incoming Firebase push into a local notification and stores each refreshed
 * registration token in default shared preferences. onMessageReceived wakes the screen if it is
 * off and takes title and body from the notification part, falling back to the app name and a
 * fixed text. It then passes them to parseData when a data payload exists, or straight to
 * sendNotification with a Welcome intent. parseData lets data keys override the text, the channel
 * and the page opened on tap. sendNotification creates the channel when needed and posts under one
 * fixed id.
 */
package com.belsario.ckslibrary.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.belsario.ckslibrary.R;
import com.belsario.ckslibrary.WebActivity;
import com.belsario.ckslibrary.WelcomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "FcmService";

    // 收到訊息時的回報
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.v(TAG, "receive message");

        // 螢幕喚醒
        PowerManager powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only a non-interactive screen is woken; ACQUIRE_CAUSES_WAKEUP turns it on, and the timed
        // acquire releases the lock by itself after 10000 ms.
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE|PowerManager.PARTIAL_WAKE_LOCK,getString(R.string.app_name)+":wakeLock");
            wakeLock.acquire(10000);
        }

        // 預設訊息
        String title = getString(R.string.app_name);
        String message = "查看訊息";

        // 判斷訊息
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
            // A notification part with a null or empty field falls back field by field, so a
            // body-only push still gets the app name as its title.
            if (title == null || "".equals(title)) {
                title = getString(R.string.app_name);
            }
            if (message == null || "".equals(message)) {
                message = "查看訊息";
            }
        }

        // 處理訊息
        if (remoteMessage.getData().size() > 0) {
            // 解析訊息
            parseData(title, message, remoteMessage.getData());
        } else {
            // 預設通道及開啟首頁
            Intent intent = new Intent(this, WelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK starts the welcome screen in a fresh task, clearing any
            // activities the app already had open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sendNotification(title, message, getString(R.string.default_channel_id), getString(R.string.default_channel_name), intent);
        }

    }

    // 取得註冊id時回報,或第一次取得id時回報
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    // 儲存註冊id
    private void sendRegistrationToServer(String token) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Each new token overwrites the value under "fcmToken"; apply writes to disk
        // asynchronously.
        settings.edit().putString("fcmToken", token).apply();
    }

    // 發送通知
    private void sendNotification(String title, String message, String channelId, String channelName, Intent intent) {

        NotificationCompat.Builder builder;

        // UPDATE_CURRENT puts this message's extras into a pending intent still left from an
        // earlier message, so a tap opens this message's page.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // 提示音
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // PRIORITY_MAX only matters below Android 8.0; from 8.0 on, the channel's importance
        // governs how the notification alerts.
        builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setLargeIcon(largeIcon)
                .setContentTitle(title) // 標題
                .setContentText(message) // 訊息
                .setAutoCancel(true) //點擊後消失
                .setSound(defaultSoundUri) //聲音
                .setPriority(NotificationCompat.PRIORITY_MAX)  //重要性等級
                .setContentIntent(pendingIntent); //點擊後要跳出的intent

        // app設定 通知取得參考
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //android 8.0以上時需要限制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 檢查通道
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // An existing channel is kept as it is, so a changed channelName or importance for an
            // id that was already created has no effect.
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // The fixed id 0 makes each new notification replace the previous one still shown, so only
        // the latest push stays in the tray.
        notificationManager.notify(0, builder.build());
    }

    // 解析訊息並發送通知
    private void parseData(String defaultTitle, String defaultMessage, Map<String, String> data) {
        // Missing keys become empty strings so the checks below can swap in defaults; for example,
        // a push whose data holds only a url and has no notification part gets the app name, the
        // fixed text and the default channel.
        String title = data.containsKey("title") ? data.get("title") : "";
        String message = data.containsKey("message") ? data.get("message") : "";
        String url = data.containsKey("url") ? data.get("url") : "";
        String channelId = data.containsKey("channelId") ? data.get("channelId") : "";
        String channelName = data.containsKey("channelName") ? data.get("channelName") : "";
        if ("".equals(title)) {
            title = defaultTitle;
        }
        if ("".equals(message)) {
            message = defaultMessage;
        }
        // Channel id and name are used only as a pair: if either is null or empty, both revert to
        // the defaults, so a channelId "news" without a channelName posts on the default channel.
        if (channelId == null || "".equals(channelId) || channelName == null || "".equals(channelName)) {
            channelId = getString(R.string.default_channel_id);
            channelName = getString(R.string.default_channel_name);
        }
        Intent intent;
        if ("".equals(url)) {
            // 預設通道及開啟welcome
            intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // 開啟網頁
            intent = new Intent(this, WebActivity.class);
            // CLEAR_TOP clears the activities above an existing WebActivity in the task instead of
            // stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
        }
        // 通知
        sendNotification(title, message, channelId, channelName, intent);
    }
}
