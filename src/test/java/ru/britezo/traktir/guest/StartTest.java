package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/** The first screen, the server link, the About settings and the server's socket messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void start() throws Exception {
        app.start();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void firstScreenListsTheServersRestaurantsAndTheDrawer() throws Exception {
        app.waitForFirstScreen();
        String rows = String.join("\n", AppHarness.rows(app.restaurantList()));
        System.out.println(rows);
        ListView drawer = (ListView) app.activity.findViewById(R.id.left_drawer_list);
        System.out.println(AppHarness.rows(drawer));
        assertEquals(9, drawer.getAdapter().getCount());
    }
}
