/*
 * Drives the real startup chain under Robolectric by polling instead of asserting. Each pass
 * advances the main looper, answers any new permission request as granted, and prints hint text or
 * ad state that changed since the last pass. The run ends at the first showing dialog, at the
 * first started activity that is not a permission request, or when the passes run out. The token
 * goes to FcmService before the activity is built, so it is already stored when startup reads it.
 */
package com.belsario.ckslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsario.ckslibrary.helper.FcmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start here (start.sh runs it against the backend stand-in). It does only the host's
 * part, as Android and Firebase would: hands FcmService a push token, creates the launcher activity,
 * allows the notification permission when asked, keeps the main looper running, and prints what the
 * screen shows until the startup chain opens another screen or waits on a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Uses -Dtoken, or a fixed example value when that property is not set.
        Robolectric.setupService(FcmService.class).onNewToken(System.getProperty("token", "example-token"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView hint = welcome.findViewById(R.id.welcome_Hint);
        View ad = welcome.findViewById(R.id.welcome_Full_ad_RL);
        ImageView adImage = welcome.findViewById(R.id.welcome_Full_ad);
        TextView adTime = welcome.findViewById(R.id.welcome_Full_ad_time);
        ShadowActivity.PermissionsRequest answered = null;
        String printedHint = "";
        String printedAd = "";
        // At most 600 passes of 100 ms looper time each, about 60 s of app time. The 20 ms real
        // sleep gives network threads time to post their answers to the looper between passes.
        for (int step = 0; step < 600; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
            // The check compares request objects by identity, so each request is answered once and
            // a later repeated request is answered again.
            if (asked != null && asked != answered) {
                answered = asked;
                print("[permission] " + String.join(", ", asked.requestedPermissions) + " asked: allowed");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // Granting in the shadow alone does not resume the chain. The activity's own
                // callback must also receive a granted result, which is what a real system dialog
                // would deliver.
                welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
            }
            String lines = hint.getText().toString();
            if (!lines.equals(printedHint)) {
                // The hint only gains lines, so only the part after what was already printed is
                // shown. For example, going from "2.1.0" to "2.1.0" plus a new line prints just
                // the new line. If the text was replaced rather than extended, the whole text
                // prints.
                print(lines.substring(lines.startsWith(printedHint) ? printedHint.length() : 0).trim());
                printedHint = lines;
            }
            // Printed only while the ad layer is visible, and only when the image state or
            // countdown text changed, so each countdown second prints once.
            if (ad.getVisibility() == View.VISIBLE) {
                Drawable image = adImage.getDrawable();
                String shown = "[ad] " + (image == null ? "loading" : "image " + image.getIntrinsicWidth() + "x"
                        + image.getIntrinsicHeight()) + ", " + adTime.getText();
                if (!shown.equals(printedAd)) {
                    print(shown);
                    printedAd = shown;
                }
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                print("[dialog] " + text(dialog, R.id.custom_message_dialog_Title) + ": "
                        + text(dialog, R.id.custom_message_dialog_Content) + " (waits for the user)");
                // Nothing here presses dialog buttons, so a showing dialog ends the run.
                return;
            }
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // The permission request is itself recorded as a started activity carrying the
            // request-permissions action, so it is skipped here instead of being taken for the
            // next screen.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                print("[opened] " + next.getComponent().getClassName() + " with " + next.getStringExtra("url"));
                // Builds WebActivity from the same intent, so the printed URL is the one its
                // WebView actually loaded.
                WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
                print("[WebActivity] shows " + shadowOf((WebView) web.findViewById(R.id.web_View)).getLastLoadedUrl());
                return;
            }
        }
        print("[stopped] nothing more happened");
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
