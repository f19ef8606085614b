/*
 * Launches the app through AppHarness against a RestaurantServer on a local port, starting its own
 * server only when nothing answers there yet. It then prints the title, the restaurant rows and
 * the drawer rows, and draws the window into a PNG. The finally block always stops the app, but
 * stops the server only when this run started it, so a server already listening is left running.
 */
package ru.britezo.traktir.guest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import ru.britezo.traktir.server.RestaurantServer;

/**
 * Starts the app under Robolectric as Android starts it, against the restaurant server replacement
 * on 127.0.0.1 (the port in -Dserver.port, 8080 by default; started here unless one is already
 * listening there), waits for the first screen, prints what it shows and writes a screenshot to
 * target/start-screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads a system property and falls back to 8080 when it is absent or
        // not a number.
        int port = Integer.getInteger("server.port", 8080);
        AppHarness app = new AppHarness();
        RestaurantServer server = null;
        // Any listener on the port counts, whatever it is; then server stays null and nothing is
        // started here.
        if (!listening(port)) {
            server = new RestaurantServer();
            server.start(port);
            System.out.println("Started the restaurant server replacement on " + server.getSoapUrl());
        }
        try {
            // Views are read only after waitForFirstScreen returns; the address passed has no
            // scheme.
            app.start(RestaurantServer.HOST + ":" + port).waitForFirstScreen();
            System.out.println("Title: " + app.title());
            System.out.println("Restaurants:");
            for (String row : AppHarness.rows(app.restaurantList())) {
                System.out.println("  " + row);
            }
            System.out.println("Drawer: " + AppHarness.rows((ListView) app.activity.findViewById(R.id.left_drawer_list)));

            View root = app.activity.getWindow().getDecorView();
            // createBitmap needs a positive width and height, so this relies on the decor view
            // having been laid out.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File("target/start-screen.png");
            // The result of mkdirs is ignored; a directory that cannot be made shows up as an
            // exception from FileOutputStream.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            app.stop();
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Opens a TCP connection and closes it at once. Any exception, such as a refused connection,
     * yields false.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket(RestaurantServer.HOST, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
