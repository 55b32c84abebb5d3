/*
 * Builds the only screen: a WebView with JavaScript enabled and a WebShareBridge exposed to page
 * script as WebShareBridge, showing the bundled index.html page.
 */
package com.brivania;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) getLayoutInflater().inflate(R.layout.activity_main, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebShareBridge(this), "WebShareBridge");
        webView.loadUrl("file:///android_asset/index.html");
        // The WebView itself becomes the content view, so it is the first child of the activity's
        // content frame.
        setContentView(webView);
    }
}
