package ir.melnorex.colorcar.companion;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not part of the plain test run): launches MainActivity under
 * Robolectric with the stand-ins for the phone and prints the page it loaded and info() from the
 * bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() throws Exception {
        MainActivity app = Host.start();
        System.out.println("page: " + shadowOf(Host.web(app)).getLastLoadedUrl());
        System.out.println("info: " + Host.bridge(app).info());
    }
}
