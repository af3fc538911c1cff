/*
 * Shows one web page in a full-screen WebView with JavaScript enabled, taking the address from
 * getUrl. Subclasses override only that method. By default the address is the server URL saved
 * under "url" in the default preferences.
 */
package com.cydetia.system;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A web page inside the app: here the tracking server's own page, at the URL saved at login.
 * The other page screens give only their address.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        // This returns null when no URL has been saved, as before any login.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("url", null);
    }
}
