/*
 * Test helpers that drive the app the way Android, Play services, the user and the cast receiver
 * would, and most end by running the main looper so that queued work has finished before a test
 * checks the result. launch builds the manifest's launcher activity and takes it to resumed.
 * offerDevice and selectRoute register a StandInCastDevice with MediaRouter and select its route.
 * received and receiverSends carry messages on the app's casting namespace, and screen reports
 * which top-level views show and what text they hold. Each test class calls endProcess after every
 * test.
 */
package city.trapps.cc.invaders.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.IVibratorManagerService;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.media.MediaRouter;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.google.android.gms.cast.CastDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import castdevice.StandInCastDevice;

/**
 * The host's part, shared by the start and the tests: the phone's Play services, the app's launch
 * from the manifest, the stand-in cast device offered as a route, and what the screen shows.
 */
final class AppHost {
    /**
     * Tests pass this to offerDevice for a device that holds this receiver app; RulesTest offers
     * another id and expects the failure toast to name this one.
     */
    static final String APP_ID = "YOUR_CAST_APP_ID";
    /**
     * The top-level screens that screen checks, in this order; each visible one is appended, so
     * more than one can appear in the result.
     */
    private static final int[] SCREENS = {R.id.connecting_view, R.id.game_view, R.id.join_view, R.id.touch_view, R.id.swipe_view};

    private AppHost() {
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The end of the app's process: MediaRouter's process-wide state goes with it. */
    static void endProcess() {
        MediaRouter.resetGlobalRouter();
    }

    /** A phone with Play services installed. */
    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // Registering a package under the Play services name is what lets the app's Play services
        // check pass; RulesTest.missingPlayServicesShowsErrorDialog launches without it.
        playServices.packageName = "com.google.android.gms";
        shadowOf(application().getPackageManager()).installPackage(playServices);
    }

    /** The manifest's launcher activity, built from the launcher's intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> buildLauncher() throws ClassNotFoundException {
        // The package manager resolves the activity with the launcher intent filter, so no
        // activity class is named here; without a launcher entry the intent is null and the next
        // line throws.
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        // The unchecked casts are why the method suppresses warnings; Class.forName throws if the
        // manifest names a class that is not on the test classpath.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent);
    }

    /** Starts the launcher activity, as the launcher does. */
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        // Robolectric's setup runs create, start, postCreate, resume and visible in order; idle
        // then runs whatever the activity posted during those steps.
        ActivityController<Activity> controller = buildLauncher().setup();
        idle();
        return controller;
    }

    /** What Play services does on a phone: finds the cast device and adds its route. */
    static StandInCastDevice offerDevice(String appId) {
        // This device name is the one the app's failure toast reports, as RulesTest checks.
        StandInCastDevice device = new StandInCastDevice("Living room TV", appId);
        // Adding the device's route provider is what makes its route known to the app's
        // MediaRouter.
        MediaRouter.getInstance(application()).addProvider(device.routeProvider(application()));
        idle();
        return device;
    }

    /** What the user's pick in the cast chooser does: selects the device's route. */
    static void selectRoute(StandInCastDevice device) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(application()).getRoutes()) {
            // Matching uses ==, so only a route whose extras yield this same device object is
            // selected; routes of other offered devices are left alone.
            if (CastDevice.getFromBundle(route.getExtras()) == device) route.select();
        }
        idle();
    }

    static List<String> received(StandInCastDevice device) {
        return device.messages(application().getString(R.string.casting_namespace));
    }

    /** The receiver sends a message to the phone. */
    static void receiverSends(StandInCastDevice device, String message) {
        // The same namespace resource the app uses, so the message arrives on the app's channel.
        device.sendToPhone(application().getString(R.string.casting_namespace), message);
        idle();
    }

    /**
     * What Android does on a network change: hands the broadcast to each receiver registered for
     * it, with the activity that registered it as the context (Robolectric would pass its own).
     */
    static void networkChanged(Activity activity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (ShadowApplication.Wrapper wrapper : shadowOf(application()).getRegisteredReceivers()) {
            // Only receivers whose filter lists the connectivity action get the intent; onReceive
            // runs directly on this thread, and idle then runs anything it posted.
            if (wrapper.intentFilter.hasAction(intent.getAction())) {
                wrapper.broadcastReceiver.onReceive(activity, intent);
            }
        }
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock; delayed tasks
        // stay queued until idleFor reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs everything due by then, for work the
        // app or the router posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The options menu, as the action bar holds it. */
    static Menu menu(Activity activity) {
        // Assumes the activity's action bar is an appcompat Toolbar under this id; any other
        // action bar makes the cast fail.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The user picks an options menu item. */
    static void choose(Activity activity, int itemId) {
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    /** The user presses and releases a hardware key: the window hands it on, as Android does. */
    static void keyPress(Activity activity, int keyCode) {
        // Dispatching through the decor view lets the activity's own key handling see the key, as
        // a real window would.
        View decor = activity.getWindow().getDecorView();
        // Both the down and the up event are sent because a handler may act on either one.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void click(Activity activity, int viewId) {
        // performClick calls the click listener directly, with no touch events, so gesture
        // detectors on the view never see it.
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Records the haptic feedback constants that the activity's views ask the vibrator for. */
    static List<Integer> recordHaptics(Activity activity) throws ReflectiveOperationException {
        Object manager = activity.getSystemService(VibratorManager.class);
        // Replaces the VibratorManager's private mService field with a proxy, so every call the
        // views make to that service passes through the handler below.
        Field service = manager.getClass().getDeclaredField("mService");
        service.setAccessible(true);
        // The original service is kept so that every call other than haptic feedback still reaches
        // it.
        final Object real = service.get(manager);
        final List<Integer> haptics = new ArrayList<>();
        service.set(manager, Proxy.newProxyInstance(IVibratorManagerService.class.getClassLoader(),
                new Class<?>[] {IVibratorManagerService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("performHapticFeedback")) {
                        // The fourth argument of this service call is recorded as the feedback
                        // constant, and the call is not passed on, so nothing vibrates.
                        haptics.add((Integer) args[3]);
                        return null;
                    }
                    return method.invoke(real, args);
                }));
        // The list fills as views ask for feedback after this call; requests made earlier are not
        // in it.
        return haptics;
    }

    private static Firebase statistic(String node) {
        // The old Firebase client needs the Android context before a reference is built.
        Firebase.setAndroidContext(application());
        // Statistics sit under alieninvaders and then the node name, at the URL from the
        // firebase_url resource, where the tests expect the app to write them.
        return new Firebase(application().getString(R.string.firebase_url)).child("alieninvaders").child(node);
    }

    /** Sets a statistics node, as the database would hold it. */
    static void setStatistic(String node, final Long value) {
        // A transaction that overwrites whatever is stored; the completion callback ignores the
        // outcome, so a failed write shows only as a wrong value read later.
        statistic(node).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                currentData.setValue(value);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData) {
            }
        });
    }

    static Object statisticValue(String node) {
        // A one-element array lets the anonymous handler hand the value back to this method.
        final Object[] value = new Object[1];
        statistic(node).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                value[0] = currentData.getValue();
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData) {
            }
        });
        // Returned as soon as runTransaction returns, so it holds the value only if doTransaction
        // already ran during that call; otherwise null comes back.
        return value[0];
    }

    /** The name of the screen that shows, and its text. */
    static String screen(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : SCREENS) {
            View view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                // Each visible screen adds its entry name, a colon and then its texts, so the join
                // screen reads, for example, join_view: [] [text of the keep-bullet button].
                shown.append(activity.getResources().getResourceEntryName(id)).append(":");
                appendText(view, shown);
            }
        }
        return shown.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        // Views that are invisible or gone are skipped with all of their children, so text behind
        // a hidden view never appears.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every TextView, including EditText and Button, ends the descent here and adds its text
        // in brackets; an empty field gives [].
        if (view instanceof TextView) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
