/*
 * Loads the page at the url_whmcs string resource instead of the saved server URL.
 */
package com.cydetia.system;

/**
 * The customer area, where the account is paid and renewed.
 */
public class WebViewApiWhmcs extends WebViewActivity {

    @Override
    protected String getUrl() {
        return getString(R.string.url_whmcs);
    }
}
