/*
 * Checks that each options-menu item on the map screen starts its own activity, and that the web
 * pages load the right address. open clicks an item, checks the started intent's class and builds
 * that activity. loadedUrl then takes the WebView that WebViewActivity set as content and reads
 * the last URL it loaded.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends TrackingTestBase {

    private Activity open(int item, Class<? extends Activity> page) {
        shadowOf(activity).clickMenuItem(item);
        Intent intent = nextStarted();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private String loadedUrl(int item, Class<? extends WebViewActivity> page) {
        // WebViewActivity sets the WebView as its content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((android.view.ViewGroup) open(item, page).findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void eachMenuItemOpensItsPage() throws Exception {
        startMap(4);
        // The base web page loads the server URL that was saved at login.
        assertEquals(server.url(), loadedUrl(R.id.web_view, WebViewActivity.class));
        assertEquals(activity.getString(R.string.url_site), loadedUrl(R.id.action_web_view_site, WebViewSiteActivity.class));
        assertEquals(activity.getString(R.string.url_whmcs), loadedUrl(R.id.whmcs, WebViewApiWhmcs.class));
        assertEquals(activity.getString(R.string.url_planos), loadedUrl(R.id.action_planos, ContratoActivity.class));
        Activity about = open(R.id.action_about, AboutActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).contains("Versão 2.2.9"));
        open(R.id.action_configurar, ConfiguracoesActivity.class);

        // The support item opens a view intent whose phone query parameter is the
        // about_contact_what string.
        shadowOf(activity).clickMenuItem(R.id.action_suporte_whatsapp);
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals(activity.getString(R.string.about_contact_what), whatsapp.getData().getQueryParameter("phone"));
    }

    @Test
    public void settingsAndLogoutWorkWhileTheServerIsOut() throws Exception {
        loggedInAs("demo@exemplo.com");
        // The server is stopped before the map starts. Settings and logout must still open their
        // screens, so neither may depend on a server reply.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(R.id.action_configurar, ConfiguracoesActivity.class);
        open(R.id.action_logout, LoginActivity.class);
    }
}
