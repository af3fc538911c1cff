/*
 * Tests the login paths and what follows them. A good login stores the session and opens the map;
 * an empty field or wrong password keeps the login screen; a disabled account goes to the notice
 * screen; the password lock holds back the map; logout clears the stored password. Session state
 * lives in the default shared preferences under the keys authenticated and password.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Repository.ConfigRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TrackingTestBase {
    /**
     * These are the app's default preferences, where a successful login marks the session as
     * authenticated.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aGoodLoginOpensTheMap() throws Exception {
        Activity screen = logIn(server.url(), "demo@exemplo.com", "demo123");
        // Login completes asynchronously, and the screen finishes only on success.
        waitFor(screen::isFinishing);
        assertTrue(preferences.getBoolean("authenticated", false));
        // The map activity is built from the intent the login started, and its content is a
        // MapFragment.
        activity = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MapFragment);
    }

    @Test
    public void anEmptyFieldOrARefusedLoginStays() throws Exception {
        // The empty password is caught at once: the toast is checked without waiting, before any
        // server answer could arrive.
        Activity screen = logIn(server.url(), "demo@exemplo.com", "");
        assertEquals(screen.getString(R.string.login_campos), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.input_password)).setText("errada");
        screen.findViewById(R.id.button_login).performClick();
        // The wrong password goes to the server, and its refusal comes back later, hence the wait.
        waitFor(() -> screen.getString(R.string.login_recusado).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(preferences.getBoolean("authenticated", false));
    }

    @Test
    public void aDisabledAccountGetsTheNoticeInsteadOfTheMap() throws Exception {
        Activity screen = logIn(server.url(), "bloqueado@exemplo.com", "demo123");
        // Waits until the app starts its next activity, which for this account is the notice
        // screen rather than the map.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent notice = nextStarted();
        assertEquals(Aviso_Activity.class.getName(), notice.getComponent().getClassName());
        assertFalse(preferences.getBoolean("authenticated", false));
        Activity aviso = Robolectric.buildActivity(Aviso_Activity.class, notice).setup().get();
        aviso.findViewById(R.id.action_bt_api_whmcs).performClick();
        assertEquals(WebViewApiWhmcs.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theLockAsksItsPasswordBeforeTheMap() throws Exception {
        // Turns the lock on directly in the pedeSenha row: sim enables it, and ra_complemento
        // holds the password it will ask for.
        loggedInAs("demo@exemplo.com");
        ConfigRepository config = new ConfigRepository(RuntimeEnvironment.getApplication());
        ConfigModel pedeSenha = config.GetConfig("pedeSenha");
        pedeSenha.setRa_informacao("sim");
        pedeSenha.setRa_complemento("4321");
        config.Atualizar(pedeSenha);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While locked, the content view holds no fragment at all.
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        // A wrong password shows senha_incorreta and still keeps the map from appearing.
        enterLockPassword("1234");
        assertEquals(activity.getString(R.string.senha_incorreta), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        enterLockPassword("4321");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MapFragment);
    }

    /**
     * Types into the first child of the lock dialog's custom view and presses its positive button.
     * It then runs the main looper so the outcome is visible before the caller checks it.
     */
    private void enterLockPassword(String senha) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(senha);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutClearsThePasswordAndReturnsToLogin() throws Exception {
        startMap(4);
        // Logout starts the login screen and finishes the map. The default of true in the last
        // check means authenticated must be stored as false, not merely removed.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(preferences.getString("password", null));
        assertFalse(preferences.getBoolean("authenticated", true));
    }
}
