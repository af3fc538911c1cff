/*
 * Loads the page at the url_site string resource, reusing the parent's WebView setup.
 */
package com.cydetia.system;

/**
 * The company's site.
 */
public class WebViewSiteActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return getString(R.string.url_site);
    }
}
