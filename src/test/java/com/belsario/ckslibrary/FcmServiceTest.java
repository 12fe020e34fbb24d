/*
 * Tests FcmService under Robolectric. One test checks that the stored token reaches the welcome
 * screen's main-page URL. The others check how data keys and notification keys map onto the posted
 * notification's channel, title, text and tap target. Each test feeds a Bundle shaped like a
 * Firebase message and reads notification id 0 back from the shadow NotificationManager.
 */
package com.belsario.ckslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.belsario.ckslibrary.helper.FcmService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh service inside
     * its own Robolectric application.
     */
    private final FcmService service = Robolectric.setupService(FcmService.class);
    private final NotificationManager notifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands the service a message as Firebase would: "gcm.n." keys make its notification part. */
    private Notification receive(String... keysAndValues) {
        Bundle message = new Bundle();
        // Keys and values alternate, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException. Any gcm.n. key also sets gcm.n.e, the flag that comes
        // with a notification part.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
            if (keysAndValues[i].startsWith("gcm.n.")) {
                message.putString("gcm.n.e", "1");
            }
        }
        service.onMessageReceived(new RemoteMessage(message));
        // Every message is read back under id 0. A second call in one test therefore sees the
        // notification that replaced the first.
        return shadowOf(notifications).getNotification(0);
    }

    /** "channel title text -> opened activity url" of a posted notification. */
    private String shown(Notification notification) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        return notification.getChannelId() + " " + notification.extras.getString(Notification.EXTRA_TITLE) + " "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " -> "
                + tap.getComponent().getClassName() + " " + tap.getStringExtra("url");
    }

    @Test
    public void tokenReachesTheMainPageUrl() throws Exception {
        service.onNewToken("token-1");
        try (TestServer server = new TestServer()) {
            // vt 3 does not trigger the update dialog that vt 4 does, and the empty ad list leads
            // straight to the main page, where the token appears.
            server.answer("/vt1_api.php", 200, "[{\"vt\":3}]");
            server.answer("/ad2_api.php", 200, "[]");
            WelcomeActivityTest.launch();
            assertEquals(WelcomeActivityTest.MAIN_PAGE + "token-1", WelcomeActivityTest.openedPage());
        }
    }

    @Test
    public void dataMessageWithUrlPostsOnItsChannelAndOpensThePage() {
        // The screen is set to non-interactive before the message arrives; the wake-lock assertion
        // below depends on it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsInteractive(false);
        Notification notification = receive("title", "Sale", "message", "Half price",
                "url", "https://localhost:8443/sale", "channelId", "news", "channelName", "News");

        assertEquals("news Sale Half price -> com.belsario.ckslibrary.WebActivity https://localhost:8443/sale",
                shown(notification));
        assertEquals("News", notifications.getNotificationChannel("news").getName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // This message has no channelId or message key, so it falls back to default_channel and
        // the fixed text. Its title and url still come through.
        assertEquals("default_channel Next 查看訊息 -> com.belsario.ckslibrary.WebActivity https://localhost:8443/next",
                shown(receive("title", "Next", "url", "https://localhost:8443/next")));
    }

    @Test
    public void missingPartsFallBackToTheDefaults() {
        // Empty notification title and body fall back to the fixed title and text. An empty data
        // title does not override a notification title. A channelId without a channelName, or a
        // channelName alone, still posts on default_channel. With no url, the tap opens
        // WelcomeActivity with no url extra.
        assertEquals("default_channel 應用程式 查看訊息 -> com.belsario.ckslibrary.WelcomeActivity null",
                shown(receive("gcm.n.title", "", "gcm.n.body", "")));
        assertEquals("default_channel Hello Body -> com.belsario.ckslibrary.WelcomeActivity null",
                shown(receive("gcm.n.title", "Hello", "gcm.n.body", "Body")));
        assertEquals("default_channel Hello 查看訊息 -> com.belsario.ckslibrary.WelcomeActivity null",
                shown(receive("gcm.n.title", "Hello", "title", "", "channelId", "news")));
        assertEquals("default_channel 應用程式 Text -> com.belsario.ckslibrary.WelcomeActivity null",
                shown(receive("message", "Text", "channelName", "News")));
    }
}
