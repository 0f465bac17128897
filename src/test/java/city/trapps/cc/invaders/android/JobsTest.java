/*
 * Robolectric tests that start the app from its launcher and drive each of its jobs end to end:
 * the connecting screen, finding and connecting to a cast device, joining, sending control
 * commands, reacting to receiver messages, the options menu, volume keys, network changes,
 * statistics, saved settings, the rate prompt and ads. Each test installs Play services first and
 * resets MediaRouter afterwards. The helpers build on one another, start, then startAndCast, then
 * startCastAndJoin, and keep the controller, activity and device in fields for the assertions.
 * Commands are checked as the JSON strings that the device records.
 */
package city.trapps.cc.invaders.android;

import static city.trapps.cc.invaders.android.AppHost.APP_ID;
import static city.trapps.cc.invaders.android.AppHost.choose;
import static city.trapps.cc.invaders.android.AppHost.click;
import static city.trapps.cc.invaders.android.AppHost.idle;
import static city.trapps.cc.invaders.android.AppHost.received;
import static city.trapps.cc.invaders.android.AppHost.receiverSends;
import static city.trapps.cc.invaders.android.AppHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.mediarouter.R.id;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import castdevice.StandInCastDevice;
import settings.AppPreferences;

/**
 * One test for each job of the app, driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The exact first message a join sends when the name field is blank: the player id is the
     * device model, which Robolectric reports as robolectric, and sounds are on.
     */
    private static final String JOIN = "{\"command\":\"JOIN\",\"extra\":{\"playerId\":\"robolectric\",\"enableSounds\":true}}";

    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Set by startAndCast; stays null in tests that never offer a device.
     */
    private StandInCastDevice device;

    @Before
    public void installPlayServices() {
        AppHost.installPlayServices();
    }

    @After
    public void endProcess() {
        // Runs after every test so that no routes or router state reach the next test.
        AppHost.endProcess();
    }

    private static AppPreferences prefs() {
        // Both the test and the app pass through getInstance with the same application, so values
        // set here before start are the ones the app reads at launch.
        return AppPreferences.getInstance(AppHost.application());
    }

    private void start() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
    }

    private void restart() throws Exception {
        // Takes the old activity through pause, stop and destroy before a new launch, so anything
        // the app saves on the way down is stored before the next start reads it.
        controller.pause().stop().destroy();
        start();
    }

    /** Starts the app, and casts to the device offered as a route: the join screen shows. */
    private void startAndCast() throws Exception {
        start();
        device = AppHost.offerDevice(APP_ID);
        AppHost.selectRoute(device);
    }

    private void startCastAndJoin() throws Exception {
        startAndCast();
        click(activity, R.id.btn_join);
    }

    private List<String> lastReceived(int count) {
        List<String> received = received(device);
        // The newest count messages, oldest first; subList throws if fewer than count were sent.
        return received.subList(received.size() - count, received.size());
    }

    @Test
    public void startShowsConnectingScreenWithSavedNameAndTrackersOff() throws Exception {
        // Set before start, so the name field is filled from preferences at launch.
        prefs().setPlayerName("Ada");
        start();
        assertTrue(screen(activity).startsWith("connecting_view"));
        assertEquals("Ada", ((EditText) activity.findViewById(R.id.player_name_field)).getText().toString());
        // A fresh test starts the stored count at 0, so one start makes it 1.
        assertEquals(1, prefs().getLaunchCount());
        // No banner ad on the first launch; RulesTest checks that it appears from the second.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        InvadersApplication application = (InvadersApplication) activity.getApplication();
        // Every tracker still takes a hit, but the hit is dropped and logged under
        // AnalyticsTracker; the assertion expects two such drops from this loop.
        for (InvadersApplication.TrackerType type : InvadersApplication.TrackerType.values()) {
            application.getTracker(type).send(new HashMap<String, String>());
        }
        assertEquals(2, ShadowLog.getLogsForTag("AnalyticsTracker").stream()
                .filter(log -> log.msg.contains("dropped hit")).count());
    }

    @Test
    public void offeredCastRouteShowsCastAvailableScreen() throws Exception {
        start();
        AppHost.offerDevice(APP_ID);
        assertTrue(screen(activity).startsWith("game_view"));
    }

    @Test
    public void castButtonConnectsAndLaunchesReceiverThenShowsJoinScreen() throws Exception {
        start();
        device = AppHost.offerDevice(APP_ID);
        // The cast button opens the MediaRouter chooser; the one-second idle lets it finish work
        // it posts with a delay, after which the offered route is row 0.
        click(activity, R.id.btn_cast);
        AppHost.idleFor(1000);
        ListView routes = ShadowDialog.getLatestDialog().findViewById(id.mr_chooser_list);
        shadowOf(routes).performItemClick(0);
        idle();
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The connecting dialog stays up once the session starts; only the receiver's ok_join_game
        // closes it, as receiverMessagesMoveTheApp checks.
        assertTrue(connecting instanceof MaterialDialog && connecting.isShowing());
        // A session id shows that the device launched the receiver app.
        assertNotNull(device.getSessionId());
        // The exact string pins the join screen's visible texts: one empty text view and one
        // showing the keep-bullet string.
        assertEquals("join_view: [] [" + activity.getString(R.string.btn_keep_bullet) + "]", screen(activity));
    }

    @Test
    public void joinSendsDeviceModelForBlankNameAndShowsControls() throws Exception {
        startAndCast();
        click(activity, R.id.btn_join);
        // The join is the only message sent so far, so the whole list is compared.
        assertEquals(Arrays.asList(JOIN), received(device));
        assertTrue(screen(activity).startsWith("touch_view"));
    }

    @Test
    public void controlButtonsSendCommandsWithHapticTap() throws Exception {
        // Set before start so that the control buttons give haptic feedback.
        prefs().setHapticEnabled(true);
        startCastAndJoin();
        // Recording begins after the join, so only the three control clicks are counted, each
        // asking for KEYBOARD_TAP once.
        List<Integer> haptics = AppHost.recordHaptics(activity);
        click(activity, R.id.btn_shoot);
        click(activity, R.id.btn_left);
        click(activity, R.id.btn_right);
        assertEquals(Arrays.asList("{\"command\":\"SHOOT\"}", "{\"command\":\"LEFT\"}", "{\"command\":\"RIGHT\"}"), lastReceived(3));
        int tap = HapticFeedbackConstants.KEYBOARD_TAP;
        assertEquals(Arrays.asList(tap, tap, tap), haptics);
    }

    @Test
    public void swipeModeFlingsMoveAndClicksShoot() throws Exception {
        startCastAndJoin();
        // Choosing the swipe item swaps the touch controls for the swipe screen.
        choose(activity, R.id.menu_swipe);
        assertTrue(screen(activity).startsWith("swipe_view"));
        View container = activity.findViewById(R.id.banner_container);
        long time = SystemClock.uptimeMillis();
        // Down at (200,500), on through (300,490), up at (350,480) within 20 ms: a move 150 px to
        // the right with 20 px of vertical drift, which the app sends as RIGHT.
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 500, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 300, 490, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 350, 480, 0));
        // A plain click on the same container sends SHOOT.
        click(activity, R.id.banner_container);
        assertEquals(Arrays.asList("{\"command\":\"RIGHT\"}", "{\"command\":\"SHOOT\"}"), lastReceived(2));
    }

    @Test
    public void receiverMessagesMoveTheApp() throws Exception {
        prefs().setHapticEnabled(true);
        startCastAndJoin();
        // ok_join_game closes the connecting dialog that has been up since the route was selected.
        receiverSends(device, "ok_join_game");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(activity).startsWith("touch_view"));
        receiverSends(device, "sound_off");
        // sound_off and sound_on from the receiver set the sound item's tick to match.
        assertFalse(AppHost.menu(activity).findItem(R.id.menu_sound).isChecked());
        receiverSends(device, "sound_on");
        assertTrue(AppHost.menu(activity).findItem(R.id.menu_sound).isChecked());
        // error_game_not_ready brings the keep-bullet button back as the last text on screen.
        receiverSends(device, "error_game_not_ready");
        assertTrue(screen(activity).endsWith("[" + activity.getString(R.string.btn_keep_bullet) + "]"));
        // With haptics on, game over vibrates once for 750 ms and shows the join button with the
        // name field again, so the player can rejoin.
        receiverSends(device, "game_state_game_over");
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertEquals(750, ((ShadowVibrator) shadowOf(vibrator)).getMilliseconds());
        assertTrue(screen(activity).endsWith("[" + activity.getString(R.string.btn_join) + "]"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_name_field).getVisibility());
    }

    @Test
    public void menuKeyOpensMenuAndItsChoicesAct() throws Exception {
        startCastAndJoin();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(activity.getWindowManager());
        int shown = windows.getViews().size();
        AppHost.keyPress(activity, KeyEvent.KEYCODE_MENU);
        // Opening the menu adds one window to the window manager, so the count rises by exactly
        // one.
        assertEquals(shown + 1, windows.getViews().size());
        // Sound starts on, so the first choice sends SOUNDOFF and the second SOUNDON.
        choose(activity, R.id.menu_sound);
        assertEquals("{\"command\":\"SOUNDOFF\"}", lastReceived(1).get(0));
        choose(activity, R.id.menu_sound);
        assertEquals("{\"command\":\"SOUNDON\"}", lastReceived(1).get(0));
        choose(activity, R.id.menu_vibrate);
        assertTrue(AppHost.menu(activity).findItem(R.id.menu_vibrate).isChecked());
        choose(activity, R.id.menu_source_code);
        // Link items start an activity whose data string is the link resource; Robolectric records
        // it instead of opening it.
        assertEquals(activity.getString(R.string.resource_link), shadowOf(activity).getNextStartedActivity().getDataString());
        choose(activity, R.id.menu_rate);
        assertEquals(activity.getString(R.string.second_resource_link), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptAfterGameOverOpensStoreOnTap() throws Exception {
        start();
        // Two starts leave the stored launch count at 2 before this game is played.
        restart();
        device = AppHost.offerDevice(APP_ID);
        AppHost.selectRoute(device);
        click(activity, R.id.btn_join);
        // The prompt is checked after a game with 11 shots on the second launch.
        for (int shot = 0; shot < 11; shot++) {
            click(activity, R.id.btn_shoot);
        }
        receiverSends(device, "game_state_game_over");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rate_view).getVisibility());
        // Tapping the prompt stores rated, opens the market details page for the app's own package
        // and hides the prompt as INVISIBLE, which keeps its layout space.
        click(activity, R.id.rate_view);
        assertTrue(prefs().isRated());
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rate_view).getVisibility());
    }

    @Test
    public void volumeKeysStepTheDeviceVolume() throws Exception {
        startAndCast();
        // Each press steps the device volume by 0.1 from its start at 0.5: one up gives 0.6, two
        // downs give 0.4.
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0.6, device.getVolume(), 1e-9);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0.4, device.getVolume(), 1e-9);
        // With the connection dropped, a key press no longer reaches the device, so its volume
        // stays at 0.4.
        device.dropConnection();
        idle();
        AppHost.keyPress(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0.4, device.getVolume(), 1e-9);
    }

    @Test
    public void wifiChangeWithLiveClientShowsJoinScreen() throws Exception {
        startCastAndJoin();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network reported while a game client is live sends the app back to the
        // join screen.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.networkChanged(activity);
        assertTrue(screen(activity).startsWith("join_view"));
    }

    @Test
    public void suspendedConnectionReattachesChannelAndEndedAppTearsDown() throws Exception {
        startCastAndJoin();
        // Dropping and then restoring the connection suspends the session; ok_join_game still
        // arriving afterwards shows that the app reattached its message channel.
        device.dropConnection();
        idle();
        device.restoreConnection();
        idle();
        receiverSends(device, "ok_join_game");
        assertTrue(screen(activity).startsWith("touch_view"));
        // The receiver app ending tears the whole session down to the connecting screen.
        device.endApplication();
        idle();
        assertTrue(screen(activity).startsWith("connecting_view"));
    }

    @Test
    public void statisticsReachDatabaseOnPauseAndAtGameOver() throws Exception {
        // Seeds the database so the test can see the app add its counts to what is already stored.
        AppHost.setStatistic("joins", 10L);
        AppHost.setStatistic("shots", 0L);
        startCastAndJoin();
        click(activity, R.id.btn_shoot);
        // Pausing pushes the counts so far: one join turns 10 into 11 and one shot turns 0 into 1.
        controller.pause();
        assertEquals(11L, AppHost.statisticValue("joins"));
        assertEquals(1L, AppHost.statisticValue("shots"));
        controller.resume();
        click(activity, R.id.btn_shoot);
        click(activity, R.id.btn_shoot);
        // Only the two shots since the pause reach the database at game over, 1 + 2 = 3, so the
        // shot already pushed on pause is not added twice.
        receiverSends(device, "game_state_game_over");
        assertEquals(3L, AppHost.statisticValue("shots"));
    }

    @Test
    public void settingsAreRestoredAtNextStart() throws Exception {
        start();
        ((EditText) activity.findViewById(R.id.player_name_field)).setText("Grace");
        choose(activity, R.id.menu_sound);
        choose(activity, R.id.menu_swipe);
        choose(activity, R.id.menu_vibrate);
        // After restart, the field and the three menu items are read back from preferences and
        // show the choices made before it.
        restart();
        assertEquals("Grace", ((EditText) activity.findViewById(R.id.player_name_field)).getText().toString());
        assertFalse(AppHost.menu(activity).findItem(R.id.menu_sound).isChecked());
        assertTrue(AppHost.menu(activity).findItem(R.id.menu_swipe).isChecked());
        assertTrue(AppHost.menu(activity).findItem(R.id.menu_vibrate).isChecked());
    }

    @Test
    public void thirdStartShowsBannerAndInterstitialAfterGameOver() throws Exception {
        // Two launches already stored, so this start is the third.
        prefs().incrementLaunchCount();
        prefs().incrementLaunchCount();
        startCastAndJoin();
        // On this start a banner ad view is the container's first child.
        assertTrue(((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        receiverSends(device, "game_state_game_over");
        // The interstitial opens as a new dialog only after a one-second delay, so the latest
        // dialog must change across idleFor.
        Dialog beforeDelay = ShadowDialog.getLatestDialog();
        AppHost.idleFor(1000);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial != beforeDelay && interstitial.isShowing());
        // Menu choices are still sent to the global tracker, whose dropped hit names Vibrate in
        // the log.
        choose(activity, R.id.menu_vibrate);
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream()
                .anyMatch(log -> log.msg.startsWith("global_tracker dropped hit") && log.msg.contains("Vibrate")));
    }
}
