/*
 * Loads the url extra of its starting intent into the layout's WebView once, during onCreate.
 * Nothing else is read from the intent.
 */
package com.belsario.ckslibrary;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given in the "url" extra: the main page from WelcomeActivity, an ad's link, or
 * the url of a push message.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView webView = findViewById(R.id.web_View);
        // getStringExtra gives null when the extra is missing, and that null is passed on as is.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
