/*
 * Holds shared constants: a welcome delay, a permission request code, a default countdown and the
 * notification permission name.
 */
package com.belsario.ckslibrary.helper;

public class AppConfig {

    public static final int WelcomeSleepTime = 2000;
    public static final int PERMISSION_REQUEST = 600;
    public static final int defaultCountDown = 5;

    public static final String NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS";
}
