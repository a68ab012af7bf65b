/*
 * Stand-in for Capacitor's BridgeActivity, which cannot be built here (see README).
 * It does what an empty-bodied Capacitor activity does for the user: it shows the
 * app's bundled web page in a WebView with JavaScript on. No native bridge or plugins.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    public static final String START_URL = "file:///android_asset/public/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // This loads the page as a file URL, whereas Capacitor serves app assets from a localhost
        // server.
        webView.loadUrl(START_URL);
    }
}
