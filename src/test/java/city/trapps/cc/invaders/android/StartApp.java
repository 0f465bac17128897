/*
 * main hands the class to JUnitCore, which runs start() under the Robolectric runner named by
 * @RunWith and returns a Result that sets the exit status. start() calls AppHost in a fixed order:
 * it installs Play services before the launch, then prints the screen once before and once after
 * the device is offered.
 */
package city.trapps.cc.invaders.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app under Robolectric (the host here) as Android starts it,
 * offers the stand-in cast device's route as Play services would, and prints which screen shows.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        // JUnitCore.run reports nothing by itself, so each failure's stack trace is printed here.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.installPlayServices();
        Activity activity = AppHost.launch().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + ", screen " + AppHost.screen(activity));
        AppHost.offerDevice(AppHost.APP_ID);
        System.out.println("Cast device offered, screen " + AppHost.screen(activity));
    }
}
