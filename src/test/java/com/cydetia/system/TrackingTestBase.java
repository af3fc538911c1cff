/*
 * Shared Robolectric setup and helpers for the app's tests. Each test gets a new TrackingServer,
 * so data changed by one test never reaches the next. The helpers log in or fake a stored session,
 * start MainActivity, take hold of its GoogleMap, find markers, post tracker positions and poll
 * for asynchronous results. The fields activity, fragment and map are set by show and read by the
 * tests after startMap.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tracking.TrackingServer;

/**
 * Runs the app against the stand-in tracking server, started afresh from stubs/server/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackingTestBase {
    /**
     * Created before and stopped after every test. Its url() is the address that login and
     * loggedInAs store.
     */
    protected TrackingServer server;
    protected MainActivity activity;
    protected MapFragment fragment;
    /**
     * This stays null until the map fragment delivers the map asynchronously, which is why waitFor
     * conditions check it for null first.
     */
    protected GoogleMap map;

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(0, new File("stubs/server/data.json"));
        server.start(0, true);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Robolectric makes a new application per test, but this singleton would keep the first one's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void loggedInAs(String email) {
        // Writes the same keys a successful login stores, so MainActivity opens straight onto the
        // map. commit is synchronous, so the values are in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", server.url()).putString("email", email).putString("password", "demo123")
                .putBoolean("authenticated", true).commit();
    }

    /** Starts the app logged in as the demo user and waits for the given number of markers. */
    protected void startMap(int markers) throws Exception {
        loggedInAs("demo@exemplo.com");
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The map arrives asynchronously, so the marker count is checked only once the map is set.
        waitFor(() -> map != null && map.getMarkers().size() == markers);
    }

    /** Takes hold of the map that the started MainActivity shows. */
    protected void show(MainActivity started) {
        activity = started;
        // MainActivity's content is a MapFragment, and the map sits in its child
        // SupportMapFragment with id map.
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
    }

    /** From the launcher with no session to the login screen, where the form is filled and sent. */
    protected Activity logIn(String url, String email, String password) {
        // With no stored session, MainActivity starts the login screen, and that start is taken
        // from the queue next.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.input_url)).setText(url);
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_password)).setText(password);
        // Returns right after the click. The outcome comes later, so callers wait for it.
        screen.findViewById(R.id.button_login).performClick();
        return screen;
    }

    /** A marker and its caption share the device's id as tag; the caption comes first. */
    protected Marker marker(long deviceId) {
        Marker found = null;
        // The loop keeps the last match, not the first. Because the caption is listed first, the
        // marker itself is returned. The result is null if no tag equals the id as a Long.
        for (Marker marker : map.getMarkers()) {
            if (Long.valueOf(deviceId).equals(marker.getTag())) {
                found = marker;
            }
        }
        return found;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted() {
        // Removes the next intent from Robolectric's queue of started activities, or returns null
        // when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A position as a tracker sends it, dated now. */
    protected void report(String uniqueId, double lat, double lon, double speed) throws Exception {
        // Sends a plain GET with id, lat, lon and speed query parameters, for example
        // id=100001&lat=-23.6&lon=-46.7&speed=20. The response is closed at once because only the
        // side effect matters.
        new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/?id=" + uniqueId + "&lat=" + lat + "&lon=" + lon + "&speed=" + speed).build()).execute().close();
    }

    /**
     * Polls the condition for up to 10 seconds and throws AssertionError when time runs out. Each
     * round sleeps 20 ms of real time so server and network threads can progress, then advances
     * the main looper by 50 ms so posted work and marker animations run.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text followed by a newline, so a
     * list row gives text such as "Moto 02\nOffline ".
     */
    protected static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    protected static String dialogText() {
        // Reads the text of the most recent dialog, which requires that some dialog was shown
        // since the last ShadowDialog.reset.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
