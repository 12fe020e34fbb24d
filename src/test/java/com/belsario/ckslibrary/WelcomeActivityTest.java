/*
 * Tests the welcome screen's startup chain under Robolectric against a TestServer. It covers the
 * version text and channel creation, the notification permission flow, the network checks, the
 * version call, the ad call with its countdown, and the AllDialog helper. Each test starts with a
 * server that answers the version check with vt 3 and returns an empty ad list, which leads
 * straight to the main page unless the test changes those answers. FcmServiceTest also uses the
 * static helpers launch, waitFor, openedPage and MAIN_PAGE, so a change to them affects both
 * classes.
 */
package com.belsario.ckslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belsario.ckslibrary.helper.AllDialog;
import com.belsario.ckslibrary.helper.AppConfig;
import com.belsario.ckslibrary.helper.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Prefix of the main-page URL; the stored push token is appended to it. With no token stored,
     * the opened URL equals this prefix exactly.
     */
    static final String MAIN_PAGE = "https://localhost:8443/?rid=";
    /**
     * A one-ad list in which the format argument fills linkUrl. An empty link makes a tap open the
     * main page instead.
     */
    private static final String AD = "[{\"imgUrl\":\"https://localhost:8443/ad.png\",\"linkUrl\":\"%s\"}]";

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        server.answer("/vt1_api.php", 200, "[{\"vt\":3}]");
        server.answer("/ad2_api.php", 200, "[]");
    }

    @After
    public void stopServer() {
        // The server is null here when the connection-failure case already closed it.
        if (server != null) {
            server.close();
        }
    }

    /** Launches the welcome screen with notifications allowed and lets its 2 s pause pass. */
    static WelcomeActivity launch() {
        // Granting before creation lets the chain skip the permission request and go straight on
        // to the version call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 2 s of looper time covers the pause before the chain starts. The permission test shows
        // the request appears only after this idle.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /** Runs the main looper until the value is there, as Volley and Glide answer on it. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Up to 500 rounds with a 20 ms real sleep each, about 10 s, before failing. idle() runs
        // only the tasks already due, and the sleep lets network threads post their results in
        // between.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing came");
    }

    /** The url that the next started WebActivity is given. */
    static String openedPage() throws InterruptedException {
        // Reads the application's shadow, so it sees starts made by any activity. Each call
        // consumes one started intent.
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    /** "title: content" of the dialog on screen, null when none shows. */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog remains the latest one, so isShowing is what tells whether it is
        // still up.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return text(dialog.findViewById(R.id.custom_message_dialog_Title)) + ": "
                + text(dialog.findViewById(R.id.custom_message_dialog_Content));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View button(int id) {
        // Always reads the latest dialog, so a button must be looked up after its own dialog is
        // showing.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    private static String hint(WelcomeActivity activity) {
        return text(activity.findViewById(R.id.welcome_Hint));
    }

    @Test
    public void launchShowsTheVersionAndMakesTheChannelOnce() {
        // Built without idling, so only onCreate's work is checked: the version text and the
        // channel, before any network call.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals("2.1.0", hint(activity));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("default_channel"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("createNotificationChannels", false));

        // The channel is deleted but the preference flag stays set. The second launch must not
        // recreate the channel, which shows the flag alone guards creation.
        notifications.deleteNotificationChannel("default_channel");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNull(notifications.getNotificationChannel("default_channel"));
    }

    @Test
    public void permissionIsAskedAndEveryAnswerGoesOnToTheVersionCheck() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // No permission was granted beforehand, so the request shows up after the pause.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppConfig.PERMISSION_REQUEST, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The hint gains its version-check line only once the chain moves past the permission
        // step.
        assertFalse(hint(activity).contains("獲取版本"));
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With the rationale flag on, a denial shows the explaining dialog instead of moving on.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);

        activity.onRequestPermissionsResult(AppConfig.PERMISSION_REQUEST, asked.requestedPermissions, denied);
        assertEquals("需要通知權限: 通知權限被拒絕，允許後才能收到最新消息。", dialog());
        assertEquals("允許", text(button(R.id.custom_message_dialog_Ok)));
        // OK asks again with the same request code and a new request object, and the chain keeps
        // waiting.
        button(R.id.custom_message_dialog_Ok).performClick();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(AppConfig.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(hint(activity).contains("獲取版本"));

        // The second denial is answered with Cancel this time, so the chain goes on and the hint
        // gains one version-check line.
        activity.onRequestPermissionsResult(AppConfig.PERMISSION_REQUEST, asked.requestedPermissions, denied);
        assertEquals("忽略", text(button(R.id.custom_message_dialog_Cancel)));
        button(R.id.custom_message_dialog_Cancel).performClick();
        assertEquals("2.1.0\n獲取版本", hint(activity));

        // With the rationale flag off, a denial moves on without a dialog, and a grant moves on as
        // well. Each adds one more line, which gives three in total.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        activity.onRequestPermissionsResult(AppConfig.PERMISSION_REQUEST, asked.requestedPermissions, denied);
        assertNull(dialog());
        activity.onRequestPermissionsResult(AppConfig.PERMISSION_REQUEST, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("2.1.0\n獲取版本\n獲取版本\n獲取版本", hint(activity));
    }

    @Test
    public void networkChecksShowTheirMessagesAndOnlyTheForcedOneCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the error dialog shows and no request reaches the server. Its OK
        // closes the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("錯誤: 請檢查網路連線", dialog());
        assertTrue(server.requests.isEmpty());
        button(R.id.custom_message_dialog_Ok).performClick();
        assertTrue(activity.isFinishing());

        WelcomeActivity other = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A network that is still connecting fails the check with a different message. Unlike the
        // no-network case, its OK leaves the activity open.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(new NetworkUtils(other).checkNetwork());
        assertEquals("錯誤: 網路連線中，請稍候", dialog());
        button(R.id.custom_message_dialog_Ok).performClick();
        assertFalse(other.isFinishing());
    }

    @Test
    public void mainPageOpensWithTheStoredTokenWhenThereIsNoAd() throws Exception {
        launch();
        String url = openedPage();
        assertEquals(MAIN_PAGE, url);
        // The version check comes first, as a plain GET with no Content-Type and an empty body.
        assertEquals("GET /vt1_api.php null ", server.requests.get(0));

        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_View)).getLastLoadedUrl());
    }

    @Test
    public void newerVersionAsksForTheUpdate() throws Exception {
        // vt 4 is newer than the app's version, so the chain shows the update dialog instead of
        // calling for the ad.
        server.answer("/vt1_api.php", 200, "[{\"vt\":4}]");
        WelcomeActivity activity = launch();
        assertEquals("版本更新: 有新版本，請前往商店更新。\n目前版本：2.1.0", waitFor(WelcomeActivityTest::dialog));
        button(R.id.custom_message_dialog_Ok).performClick();
        // OK starts a view intent for the store page and then closes the activity.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belsario.sgoodbio", store.getDataString());
        assertTrue(activity.isFinishing());

        // A second launch gets the same answer. Cancel closes the activity without starting
        // anything, and two requests in total show that no ad call is made once the update is
        // asked for.
        activity = launch();
        waitFor(WelcomeActivityTest::dialog);
        button(R.id.custom_message_dialog_Cancel).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void failedCallsShowTheirMessageAndOkCloses() throws Exception {
        // Each row gives a path, a status, a body and the expected message. 401 and 403 share one
        // message and 500 has its own. A non-JSON, empty or empty-array body shares a third. The
        // row of nulls closes the server, so the connection fails.
        String[][] cases = {
                {"/vt1_api.php", "200", "not json", "資料解析錯誤"},
                {"/vt1_api.php", "200", "[]", "資料解析錯誤"},
                {"/vt1_api.php", "401", "{}", "認證失敗"},
                {"/vt1_api.php", "500", "{}", "伺服器發生問題"},
                {"/ad2_api.php", "403", "{}", "認證失敗"},
                {"/ad2_api.php", "200", "", "資料解析錯誤"},
                {"/ad2_api.php", "200", "not json", "資料解析錯誤"},
                {null, null, null, "連線逾時，請稍後再試"},
        };
        for (String[] call : cases) {
            // The version answer is reset to a good one each round, so an ad row fails only at the
            // ad call.
            server.answer("/vt1_api.php", 200, "[{\"vt\":3}]");
            if (call[0] == null) {
                server.close();
                server = null;
            } else {
                server.answer(call[0], Integer.parseInt(call[1]), call[2]);
            }
            WelcomeActivity activity = launch();
            // The expected text doubles as the assertion message, so a failure names its row.
            assertEquals(call[3], "錯誤: " + call[3], waitFor(WelcomeActivityTest::dialog));
            button(R.id.custom_message_dialog_Ok).performClick();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void adCountsDownThenOpensTheMainPage() throws Exception {
        // An empty link, so the end of the countdown opens the main page.
        server.answer("/ad2_api.php", 200, String.format(AD, ""));
        WelcomeActivity activity = launch();
        View ad = activity.findViewById(R.id.welcome_Full_ad_RL);
        TextView time = activity.findViewById(R.id.welcome_Full_ad_time);
        waitFor(() -> ad.getVisibility() == View.VISIBLE ? ad : null);
        // The ad call is a JSON POST whose body has ad_api set to "1".
        assertTrue(server.requests.contains("POST /ad2_api.php application/json {\"ad_api\":\"1\"}"));
        // The countdown starts at 5 and drops by one per second of looper time. After 1 s it shows
        // 4, after 3 more it shows 1, and only the fifth second opens the main page and closes the
        // activity.
        assertEquals("跳過 5", time.getText().toString());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳過 4", time.getText().toString());
        for (int second = 0; second < 3; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("跳過 1", time.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MAIN_PAGE, openedPage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skippingOrTappingTheAdLeavesAtOnce() throws Exception {
        String[][] cases = {
                {"", "welcome_Full_ad_time", MAIN_PAGE},
                {"https://localhost:8443/news", "welcome_Full_ad", "https://localhost:8443/news"},
                {"", "welcome_Full_ad", MAIN_PAGE},
        };
        for (String[] tap : cases) {
            server.answer("/ad2_api.php", 200, String.format(AD, tap[0]));
            WelcomeActivity activity = launch();
            View ad = activity.findViewById(R.id.welcome_Full_ad_RL);
            waitFor(() -> ad.getVisibility() == View.VISIBLE ? ad : null);
            // Looks up the view id from its name in the row. The countdown text acts as the skip
            // control and the image as the ad link.
            activity.findViewById(activity.getResources().getIdentifier(tap[1], "id", activity.getPackageName())).performClick();
            assertEquals(View.GONE, ad.getVisibility());
            assertEquals(tap[2], openedPage());
            // Five more seconds confirm that the countdown was stopped and no second page opens.
            for (int second = 0; second < 5; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void backDoesNothingOnTheWelcomeScreen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back is ignored, so the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void allDialogShowsItsTwoFormsAndEachButtonRunsItsCallback() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        StringBuilder clicks = new StringBuilder();
        // This anonymous subclass records which callback each button runs.
        AllDialog dialog = new AllDialog(activity) {
            @Override
            protected void clickOk() {
                clicks.append("ok ");
            }

            @Override
            protected void clickCancel() {
                clicks.append("cancel ");
            }
        };
        dialog.messageDialog("標題", "內容");
        assertEquals("標題: 內容", dialog());
        // The one-button form hides Cancel and gives OK its default label. OK dismisses the
        // dialog.
        assertEquals(View.GONE, button(R.id.custom_message_dialog_Cancel).getVisibility());
        assertEquals("確定", text(button(R.id.custom_message_dialog_Ok)));
        button(R.id.custom_message_dialog_Ok).performClick();
        assertNull(dialog());

        // Labels set before the two-button form appear on its buttons. The recorded clicks show
        // that each button ran only its own callback.
        dialog.setBtnOKText("好");
        dialog.setBtnCancelText("不要");
        dialog.messageDialogWithCancel("再問", "一次");
        assertEquals("再問: 一次", dialog());
        assertEquals(View.VISIBLE, button(R.id.custom_message_dialog_Cancel).getVisibility());
        assertEquals("好", text(button(R.id.custom_message_dialog_Ok)));
        assertEquals("不要", text(button(R.id.custom_message_dialog_Cancel)));
        button(R.id.custom_message_dialog_Cancel).performClick();
        assertNull(dialog());
        assertEquals("ok cancel ", clicks.toString());
    }
}
