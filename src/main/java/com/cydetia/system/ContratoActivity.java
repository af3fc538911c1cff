package com.cydetia.system;

/**
 * The plans on offer.
 */
public class ContratoActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return getString(R.string.url_planos);
    }
}
