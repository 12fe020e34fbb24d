/*
 * Runs the app's launch screen as a chain of steps that each start the next. onCreate builds the
 * dialogs and views, reads the installed package info and posts welcomeSleep. After that delay,
 * askNotificationPermission either asks for POST_NOTIFICATIONS or goes straight to checkVersion.
 * checkVersion compares the server's version number with the installed one and, if current, calls
 * getAds, whose first ad is shown with a countdown before switch2Main opens WebActivity. The
 * Handler, the text accumulated in testHint, fullAdModel and countDown are shared across these
 * steps, and the dialogs stop the chain on errors.
 */
package com.belsario.ckslibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belsario.ckslibrary.helper.AllDialog;
import com.belsario.ckslibrary.helper.AppConfig;
import com.belsario.ckslibrary.helper.NetworkUtils;
import com.belsario.ckslibrary.model.AdModel;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    private final static String TAG = "WelcomeActivity";

    /**
     * Created once in onCreate and shared by the version request and the ad request.
     */
    private RequestQueue queue;
    private String Website,getVersionUrl,getHomeAds,getFullAds;

    /**
     * Read from default SharedPreferences with false as the default. It becomes true only after
     * createNotificationChannel has stored it, so later launches skip creating the channel.
     */
    private Boolean isCreateNotificationChannels;

    private NetworkUtils utils;
    private PackageInfo packInfo;
    /**
     * Assigned from the first element of the ad response; setAds and the ad image's click handler
     * read it afterwards.
     */
    private AdModel fullAdModel;

    /**
     * The four dialogs differ only in what their OK and Cancel buttons do.
     */
    private AllDialog updateDialog,exitDialog,allDialog,requestDialog;
    private ProgressBar progressBar;
    private TextView text_hint;

    private RelativeLayout RL_Full_ad;
    private ImageView img_full_ad;
    private TextView text_full_ad_time;

    /**
     * Runs both welcomeSleep and countDownTimer, so onDestroy can cancel either one with a single
     * call.
     */
    private final Handler handler = new Handler();
    /**
     * Posted once from onCreate with the WelcomeSleepTime delay, so the permission step starts
     * after the splash pause.
     */
    private final Runnable welcomeSleep = this::askNotificationPermission;

    //檢查第一支廣告是否顯示
    private int countDown;
    /**
     * Decrements before testing, so the number set in setAds is shown for the first second. For
     * example, with a start of 5 the label reads 5, 4, 3, 2, 1 at one-second steps, and the fifth
     * run reaches 0 and calls switch2Main about five seconds after setAds.
     */
    private final Runnable countDownTimer = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            countDown--;
            if(countDown>0){
                text_full_ad_time.setText(getString(R.string.skip_text,countDown));
                handler.postDelayed(this,1000);
            }
            else {
                switch2Main();
            }
        }
    };

    /**
     * Collects one line per startup step and is redrawn in text_hint after each append. onCreate
     * replaces it with the version name, so earlier text is dropped.
     */
    private String testHint="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Has to come first, because the next line reads isCreateNotificationChannels and later
        // steps read the URLs.
        initConstant();

        if(!isCreateNotificationChannels){
            createNotificationChannel();
        }

        // Shown when the user denied notifications but can still be asked. OK repeats the request
        // with PERMISSION_REQUEST, which comes back to onRequestPermissionsResult. Cancel continues
        // startup without the permission.
        requestDialog= new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                ActivityCompat.requestPermissions(
                        WelcomeActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, AppConfig.PERMISSION_REQUEST);
            }

            @Override
            protected void clickCancel() {
                checkVersion();
            }
        };
        requestDialog.setBtnOKText(getString(R.string.allow_permission));
        requestDialog.setBtnCancelText(getString(R.string.ignore_permission));

        // Used for errors from the version check; OK closes the screen and Cancel leaves it open.
        allDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                finish();
            }

            @Override
            protected void clickCancel() {

            }
        };

        // Shown when the server reports a newer version. OK opens the store listing for this
        // package through a market URI, and both buttons finish the activity, so an outdated
        // install never reaches the ads or the main page.
        updateDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                testHint+="\n前往更新";
                text_hint.setText(testHint);
                Uri uri = Uri.parse("market://details?id="+getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            }

            @Override
            protected void clickCancel() {
                finish();
            }
        };

        // Used for failures while fetching the ad; OK closes the screen.
        exitDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                finish();
            }

            @Override
            protected void clickCancel() {

            }
        };

        // checkVersion asks this helper about the network before it sends each request.
        utils = new NetworkUtils(this);
        queue = Volley.newRequestQueue(this);

        progressBar = findViewById(R.id.welcome_Progress);
        text_hint = findViewById(R.id.welcome_Hint);
        RL_Full_ad = findViewById(R.id.welcome_Full_ad_RL);
        img_full_ad = findViewById(R.id.welcome_Full_ad);
        text_full_ad_time = findViewById(R.id.welcome_Full_ad_time);
        // closeAds runs first so the countdown cannot also call switch2Main. fullAdModel is
        // assigned just before setAds shows the ad. An ad with a link opens that link in
        // WebActivity instead of the main page.
        img_full_ad.setOnClickListener(view -> {
            closeAds();
            String url = fullAdModel.getLinkUrl();
            if(url!=null&&!url.isEmpty()){
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("url",url);
                startActivity(i);
                finish();
            }
            else{
                switch2Main();
            }
        });
        // The skip label ends the ad at once; closeAds stops the countdown first so switch2Main is
        // not reached twice.
        text_full_ad_time.setOnClickListener(view -> {
            closeAds();
            switch2Main();
        });

        PackageManager pm = getPackageManager();

        // packInfo feeds getVersionCode and getVersionName. If the lookup fails, the exception
        // message is shown in the hint.
        try {
            packInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            text_hint.setText(e.getMessage());
        }
        testHint = getVersionName();
        text_hint.setText(testHint);

        // Starts the chain only after the splash pause; onDestroy removes this callback if the
        // screen goes away first.
        handler.postDelayed(welcomeSleep,AppConfig.WelcomeSleepTime);
    }

    private void initConstant(){
        Website = "https://"+getString(R.string.server_url)+"/";
        getVersionUrl = Website+"vt1_api.php";
        getHomeAds = Website+"ad_api.php";
        getFullAds = Website+"ad2_api.php";

        // false on the first launch, when nothing has been stored yet.
        isCreateNotificationChannels = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("createNotificationChannels",false);
    }

    private void checkVersion(){
        // When checkNetworkForceExit returns false, no request is sent and this method takes no
        // further step.
        if(!utils.checkNetworkForceExit()){
            return;
        }
        testHint += "\n獲取版本";
        text_hint.setText(testHint);
        showProgress();
        // A StringRequest built from a URL and listeners alone is sent as GET.
        StringRequest stringRequest = new StringRequest(getVersionUrl, response -> {
            testHint += "\n檢查版本";
            text_hint.setText(testHint);
            hideProgress();
            try {
                // Expects a JSON array whose first object has an integer "vt". For example, a
                // server vt of 12 with an installed versionCode of 12 continues to getAds, and a
                // vt of 13 shows the update dialog. An empty array, a missing key or non-JSON text
                // throws and lands in the catch below.
                JSONArray json = new JSONArray(response);
                JSONObject res = json.getJSONObject(0);
                int version = res.getInt("vt");
                if(version<=getVersionCode()){
                    testHint += "\n版本正確";
                    text_hint.setText(testHint);
                    getAds();
                }
                else{
                    testHint += "\n檢測到新版本";
                    text_hint.setText(testHint);
                    updateDialog.messageDialogWithCancel(getString(R.string.update_title),getString(R.string.update_content)+getString(R.string.current_version)+getVersionName());
                }
            } catch (Exception e) {
                allDialog.messageDialog(getString(R.string.error),getString(R.string.connect_error_parser));
                e.printStackTrace();
            }
        }, error -> {
            hideProgress();
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                allDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_timeout));
            }
            else if (error instanceof AuthFailureError) {
                allDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_auth_failure));
            }
            else if (error instanceof ServerError) {
                allDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.message_server_problem));
            }
            else if (error instanceof NetworkError) {
                allDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_network));
            }
            else if (error instanceof ParseError) {
                allDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_parser));
            }

        });
        // Each attempt waits up to 30 seconds. With -1 retries Volley's policy allows no second
        // attempt, so the first timeout goes straight to the error listener.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30*1000,-1,1.0f);
        stringRequest.setRetryPolicy(retryPolicy);
        queue.add(stringRequest);
    }

    private void getAds(){
        // The POST body becomes the JSON text {"ad_api":"1"} through getBody below.
        Map<String, String> params = new HashMap<>();
        params.put("ad_api", "1");
        JSONObject parameter = new JSONObject(params);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getFullAds, response -> {
            // Only the first ad is used. An empty list goes straight to the main page; an empty body
            // or one that is not a JSON array shows the parser error.
            ArrayList<AdModel> models = null;
            try {
                models = new Gson().fromJson(response, new TypeToken<ArrayList<AdModel>>() {}.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            if(models==null){
                exitDialog.messageDialog(getString(R.string.error),getString(R.string.connect_error_parser));
            }
            else if(models.size()>0){
                fullAdModel = models.get(0);
                setAds();
            }
            else{
                switch2Main();
            }
        }, error -> {
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                exitDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_timeout));
            }
            else if (error instanceof AuthFailureError) {
                exitDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_auth_failure));
            }
            else if (error instanceof ServerError) {
                exitDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.message_server_problem));
            }
            else if (error instanceof NetworkError) {
                exitDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_network));
            }
            else if (error instanceof ParseError) {
                exitDialog.messageDialog(getResources().getString(R.string.error),getResources().getString(R.string.connect_error_parser));
            }
        }){
            @Override
            public byte[] getBody() {
                // On Android the default charset used here is UTF-8.
                return parameter.toString().getBytes();
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30*1000,-1,1.0f);
        stringRequest.setRetryPolicy(retryPolicy);
        queue.add(stringRequest);
    }

    private void setAds(){
        // Glide loads asynchronously: a half-size thumbnail appears first and the logo replaces it
        // if loading fails. The overlay and countdown start at once without waiting for the image.
        Glide.with(this)
                .load(fullAdModel.getImgUrl())
                .thumbnail(0.5f)
                .error(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_full_ad);
        RL_Full_ad.setVisibility(View.VISIBLE);
        countDown = AppConfig.defaultCountDown;
        text_full_ad_time.setText(getString(R.string.skip_text,countDown));
        // The first tick comes one second after the starting number is drawn.
        handler.postDelayed(countDownTimer, 1000);
    }

    private void closeAds(){
        // Without this, a countdown still pending after a tap would call switch2Main a second
        // time.
        handler.removeCallbacks(countDownTimer);
        RL_Full_ad.setVisibility(View.GONE);
    }

    private void switch2Main(){
        // Falls back to an empty string, so without a stored token the URL ends in "?rid=". With a
        // token "abc" it is Website followed by "?rid=abc".
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("fcmToken","");
        Log.v(TAG,"Fcm Token:"+token);
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("url",Website+"?rid="+token);
        startActivity(i);
        // Finishing removes the launch screen, so going back from WebActivity does not return to
        // it.
        finish();
    }

    private int getVersionCode(){
        // Compared against the server's "vt" in checkVersion.
        return packInfo.versionCode;
    }

    private String getVersionName(){
        return packInfo.versionName;
    }

    private void showProgress(){
        // Changes visibility only from GONE, so a call while the bar is already showing has no
        // effect.
        if(progressBar.getVisibility()== View.GONE)
            progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        if(progressBar.getVisibility()== View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }

    private void askNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so the chain goes straight to the
        // version check.
        if(Build.VERSION.SDK_INT < 33){
            checkVersion();
        }
        else{
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                checkVersion();
            }
            else{
                // The answer arrives in onRequestPermissionsResult, which resumes the chain.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, AppConfig.PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // PERMISSION_REQUEST is used by both permission requests in this class. A denial never
        // blocks startup; only the rationale dialog pauses it.
        if (requestCode == AppConfig.PERMISSION_REQUEST) {
            // An empty grantResults array, as when the request is interrupted, is handled the same
            // way as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //有通知權限，正常放行
                checkVersion();
            } else {
                // 通知權限被拒絕
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // 再次詢問權限
                    showRequestPermissionRationale();
                }
                else {
                    //無通知權限，不再詢問依舊正常放行
                    checkVersion();
                }
            }
        } else {
            // 調用父類處理其他權限請求
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showRequestPermissionRationale() {
        // OK asks for the permission again; Cancel goes on to checkVersion.
        requestDialog.messageDialogWithCancel(getString(R.string.permission_required_notification),
                getString(R.string.notification_permission_denied));
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. On lower versions the flag is never
        // stored, so this method is called on each launch there and does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_channel_id);
            String channelName = getString(R.string.default_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            // The platform accepts a channel ID that already exists and does not create a
            // duplicate.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));

            // Get a SharedPreferences object
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Save the boolean value to SharedPreferences
            preferences.edit().putBoolean("createNotificationChannels", true).apply();
        }
    }

    // Drops the pending splash pause and ad countdown so a destroyed screen does not go on with
    // the startup chain.
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The body is empty, so the back button does nothing while the launch screen is showing and
     * cannot leave the startup chain halfway.
     */
    @Override
    public void onBackPressed() {

    }

}
