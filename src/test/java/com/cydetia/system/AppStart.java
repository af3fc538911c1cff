/*
 * Logs in through the real screens, then captures the map screen as a PNG image and a text dump.
 * The server URL, email and password can be overridden with system properties. Otherwise the local
 * TrackingServer and its demo account are used. The captured screen is the MainActivity started by
 * the login, read only after its markers appear.
 */
package com.cydetia.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B test -Dtest=AppStart), logs in through its login screen to the
 * stand-in server or to -Durl, and writes the map screen to target/app-start.png and .txt.
 * Not a test: surefire's plain run leaves it out by its name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends TrackingTestBase {

    @Test
    public void start() throws Exception {
        Activity login = logIn(System.getProperty("url", server.url()), System.getProperty("email", "demo@exemplo.com"),
                System.getProperty("password", "demo123"));
        // The login screen finishes only after a successful login, so this wait makes the map
        // start after the session is stored.
        waitFor(login::isFinishing);
        // The map activity is built from the intent that the login started, so it receives
        // whatever the login passed on.
        show(Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get());
        waitFor(() -> map != null && !map.getMarkers().isEmpty());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes its size from the laid-out window, so drawing the decor view into it
        // yields the whole screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The text file lists each TextView's text on its own line, followed by a line such as "4
        // markers".
        Files.write(Paths.get("target/app-start.txt"), (texts(screen) + map.getMarkers().size() + " markers\n").getBytes(StandardCharsets.UTF_8));
    }
}
