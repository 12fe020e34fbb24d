/*
 * Checks connectivity through the active network info and, when offline, shows an error through
 * one shared AllDialog. Both checks return true only when a network is present and connected;
 * otherwise they show one of two messages and return false. They differ only in the forceExit
 * flag, which decides whether pressing OK finishes the activity.
 */
package com.belsario.ckslibrary.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belsario.ckslibrary.R;

public class NetworkUtils {

    /**
     * Read when OK is pressed, so it reflects the latest check call: if checkNetwork runs after
     * checkNetworkForceExit but before OK is pressed, the activity stays open.
     */
    private boolean forceExit = false;

    private final Context context;

    private final AllDialog allDialog;

    public NetworkUtils(Context context) {
        this.context = context;

        allDialog = new AllDialog(context) {
            @Override
            protected void clickOk() {
                // The cast requires the constructor's context to be an Activity whenever a
                // force-exit dialog is used.
                if (forceExit){
                    ((Activity)NetworkUtils.this.context).finish();
                }
            }
            @Override
            protected void clickCancel() {

            }
        };
    }

    //檢查網路是否連通,並關閉activity
    public boolean checkNetworkForceExit() {
        boolean isOk = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Set before any dialog shows, so the OK press reads true. A missing network gets the
        // check-connection message, and one that is present but not yet connected gets the
        // connecting message.
        forceExit = true;
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                isOk = true;
            } else {
                allDialog.messageDialog(context.getResources().getString(R.string.error),
                        context.getResources().getString(R.string.message_connecting));
            }
        } else {
            allDialog.messageDialog(context.getResources().getString(R.string.error),
                    context.getResources().getString(R.string.message_check_connection));
        }
        return isOk;
    }

    //檢查網路是否連通
    public boolean checkNetwork() {
        boolean isOk = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        forceExit = false;
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                isOk = true;
            } else {
                allDialog.messageDialog(context.getResources().getString(R.string.error),
                        context.getResources().getString(R.string.message_connecting));
            }
        } else {
            allDialog.messageDialog(context.getResources().getString(R.string.error),
                    context.getResources().getString(R.string.message_check_connection));
        }
        return isOk;
    }
}
