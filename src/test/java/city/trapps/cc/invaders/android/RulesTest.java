/*
 * Robolectric tests for the app's edge cases and failure paths: a missing receiver app, a
 * switched-off device, a receiver that stops while the connection is down, commands with no
 * channel, volume limits, fling thresholds, ads and interstitials across launches, statistics on
 * empty nodes, saving before the menu exists, network loss, missing Play services, a missing
 * vibrator and links nothing can open. Unlike JobsTest, Play services are installed inside start,
 * so a test that skips it sees the app without them.
 */
package city.trapps.cc.invaders.android;

import static city.trapps.cc.invaders.android.AppHost.APP_ID;
import static city.trapps.cc.invaders.android.AppHost.choose;
import static city.trapps.cc.invaders.android.AppHost.click;
import static city.trapps.cc.invaders.android.AppHost.idle;
import static city.trapps.cc.invaders.android.AppHost.received;
import static city.trapps.cc.invaders.android.AppHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import castdevice.StandInCastDevice;
import settings.AppPreferences;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private StandInCastDevice device;

    @After
    public void endProcess() {
        AppHost.endProcess();
    }

    private void start() throws Exception {
        AppHost.installPlayServices();
        controller = AppHost.launch();
        activity = controller.get();
    }

    private void cast(String appId) {
        device = AppHost.offerDevice(appId);
        AppHost.selectRoute(device);
    }

    @Test
    public void failuresTearDownToConnectingScreen() throws Exception {
        start();
        // A device holding another receiver id fails the launch: the toast names the expected id
        // and the device, the app returns to connecting_view and the connection is closed.
        cast("ANOTHER_APP_ID");
        assertEquals("Unable to cast. No receiver app " + APP_ID + " on Living room TV. Please reconnect to cast device.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity).startsWith("connecting_view"));
        assertFalse(device.hasConnection());

        StandInCastDevice switchedOff = AppHost.offerDevice(APP_ID);
        // A switched-off device cannot be reached, so selecting its route leaves the connecting
        // screen in place.
        switchedOff.setSwitchedOn(false);
        AppHost.selectRoute(switchedOff);
        assertTrue(screen(activity).startsWith("connecting_view"));

        // Switched back on, the same route can be selected again and the join screen shows.
        switchedOff.setSwitchedOn(true);
        AppHost.selectRoute(switchedOff);
        assertTrue(screen(activity).startsWith("join_view"));
        // Unselecting the route with reason STOPPED also ends at connecting_view.
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        idle();
        assertTrue(screen(activity).startsWith("connecting_view"));
    }

    @Test
    public void suspendedConnectionWithReceiverGoneTearsDown() throws Exception {
        start();
        cast(APP_ID);
        device.dropConnection();
        idle();
        // The receiver stops while the connection is down, so on restore there is nothing to
        // rejoin and the session is torn down.
        device.stop();
        device.restoreConnection();
        idle();
        assertTrue(screen(activity).startsWith("connecting_view"));
    }

    @Test
    public void messageWithNoChannelIsDroppedAndShowsConnectingScreen() throws Exception {
        start();
        device = AppHost.offerDevice(APP_ID);
        assertTrue(screen(activity).startsWith("game_view"));
        // A route is offered but no session exists, so the shot finds no channel: nothing is sent
        // and the app falls back to connecting_view.
        click(activity, R.id.btn_shoot);
        assertTrue(screen(activity).startsWith("connecting_view"));
        assertTrue(received(device).isEmpty());
    }

    @Test
    public void volumeStaysWithinZeroAndOne() throws Exception {
        start();
        cast(APP_ID);
        // Steps clamp at both ends: 0.95 + 0.1 stops at 1.0, 0.05 - 0.1 stops at 0.0, and further
        // presses leave them there; delta 0.0 demands exactly 1.0 and 0.0.
        device.setVolume(0.95);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1.0, device.getVolume(), 0.0);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1.0, device.getVolume(), 0.0);
        device.setVolume(0.05);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0.0, device.getVolume(), 0.0);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0.0, device.getVolume(), 0.0);
    }

    @Test
    public void flingThresholds() throws Exception {
        start();
        cast(APP_ID);
        MainActivity main = (MainActivity) activity;
        // handleFling is called directly, skipping the gesture detector; of these five argument
        // sets only the first three send, giving RIGHT, LEFT and SHOOT in that order.
        assertTrue(main.handleFling(200, 350, 500, 200));
        assertTrue(main.handleFling(200, 50, 500, 520));
        assertTrue(main.handleFling(200, 220, 500, 300));
        assertFalse(main.handleFling(200, 220, 300, 500));
        assertFalse(main.handleFling(200, 300, 500, 401));
        assertEquals(Arrays.asList("{\"command\":\"RIGHT\"}", "{\"command\":\"LEFT\"}", "{\"command\":\"SHOOT\"}"), received(device));
    }

    @Test
    public void adsFollowTheLaunchCountOverThreeStarts() throws Exception {
        AppHost.installPlayServices();
        int[] banners = new int[3];
        int[] launchCounts = new int[3];
        for (int launch = 0; launch < 3; launch++) {
            ActivityController<Activity> controller = AppHost.launch();
            banners[launch] = ((ViewGroup) controller.get().findViewById(R.id.banner_container)).getChildCount();
            // getInstance maps the activity to the application context, so this reads the same
            // preferences the app writes.
            launchCounts[launch] = AppPreferences.getInstance(controller.get()).getLaunchCount();
            controller.pause().stop().destroy();
        }
        // The banner shows from the second launch on, and the stored count reads 1, 2, 2, so the
        // third start does not raise it.
        assertTrue(Arrays.equals(new int[] {0, 1, 1}, banners));
        assertTrue(Arrays.equals(new int[] {1, 2, 2}, launchCounts));
    }

    @Test
    public void secondStartShowsNoInterstitialAfterGameOver() throws Exception {
        AppHost.installPlayServices();
        // One launch is torn down first, so this is the second start; after game over no dialog
        // replaces the connecting one even after a second, unlike the third start in JobsTest.
        AppHost.launch().pause().stop().destroy();
        activity = AppHost.launch().get();
        cast(APP_ID);
        click(activity, R.id.btn_join);
        AppHost.receiverSends(device, "game_state_game_over");
        Dialog connecting = ShadowDialog.getLatestDialog();
        AppHost.idleFor(1000);
        assertTrue(ShadowDialog.getLatestDialog() == connecting);
    }

    @Test
    public void statisticOnNodeWithNoValueStartsAtTheCount() throws Exception {
        start();
        cast(APP_ID);
        click(activity, R.id.btn_join);
        controller.pause();
        // With nothing stored under joins, the first pause writes the count of 1.
        assertEquals(1L, AppHost.statisticValue("joins"));
        AppHost.setStatistic("joins", 0L);
        // After the node is reset to 0, another resume and pause write nothing, so the join
        // counted earlier is not sent again.
        controller.resume().pause();
        assertEquals(0L, AppHost.statisticValue("joins"));
    }

    @Test
    public void pauseBeforeMenuExistsSavesSoundAndSwipeOn() throws Exception {
        AppHost.installPlayServices();
        // Paused right after resume, before the options menu is built; the false defaults below
        // prove sound and swipe were really saved as on.
        AppHost.buildLauncher().create().start().resume().pause();
        AppPreferences prefs = AppPreferences.getInstance(AppHost.application());
        assertTrue(prefs.isSoundEnabled(false));
        assertTrue(prefs.isSwipeEnabled(false));
    }

    @Test
    public void networkLossKeepsConnectingScreenWithoutRouteAndShowsJoinScreenWhileConnected() throws Exception {
        start();
        // A null active network means no connection; with no route selected the app stays on
        // connecting_view.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppHost.networkChanged(activity);
        assertTrue(screen(activity).startsWith("connecting_view"));
        cast(APP_ID);
        click(activity, R.id.btn_join);
        // The network is still null here, yet with a live client the change sends the app to the
        // join screen.
        AppHost.networkChanged(activity);
        assertTrue(screen(activity).startsWith("join_view"));
    }

    @Test
    public void missingPlayServicesShowsErrorDialog() throws Exception {
        // Play services are never installed, so the launch shows an error dialog.
        activity = AppHost.launch().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutVibratorVibrateItemIsDisabled() throws Exception {
        AppHost.installPlayServices();
        // With no vibrator the vibrate item is disabled and retitled with vibrate_disabled.
        shadowOf(AppHost.application().getSystemService(Vibrator.class)).setHasVibrator(false);
        activity = AppHost.launch().get();
        MenuItem vibrate = AppHost.menu(activity).findItem(R.id.menu_vibrate);
        assertFalse(vibrate.isEnabled());
        assertEquals(activity.getString(R.string.vibrate_disabled), vibrate.getTitle().toString());
    }

    @Test
    public void linksWithNothingToOpenThemShowToasts() throws Exception {
        start();
        // With checkActivities on, starting an activity that nothing resolves fails, and the app
        // shows a toast instead; openAppInMarket is then called directly to check its own toast.
        shadowOf(AppHost.application()).checkActivities(true);
        choose(activity, R.id.menu_source_code);
        assertEquals(activity.getString(R.string.no_application_found_to_open_resource_url), ShadowToast.getTextOfLatestToast());
        ((MainActivity) activity).openAppInMarket();
        assertEquals(activity.getString(R.string.no_application_found_to_open_market), ShadowToast.getTextOfLatestToast());
    }
}
