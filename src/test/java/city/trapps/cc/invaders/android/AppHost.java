package city.trapps.cc.invaders.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import castdevice.StandInCastDevice;

/**
 * The host's part, shared by the start and the tests: the phone's Play services, the app's launch
 * from the manifest, the stand-in cast device offered as a route, and what the screen shows.
 */
final class AppHost {
    static final String APP_ID = "YOUR_CAST_APP_ID";
    private static final int[] SCREENS = {R.id.connecting_view, R.id.game_view, R.id.join_view, R.id.touch_view, R.id.swipe_view};

    private AppHost() {
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with Play services installed. */
    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(application().getPackageManager()).installPackage(playServices);
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
        idle();
        return controller;
    }

    /** What Play services does on a phone: finds the cast device and adds its route. */
    static StandInCastDevice offerDevice(String appId) {
        StandInCastDevice device = new StandInCastDevice("Living room TV", appId);
        MediaRouter.getInstance(application()).addProvider(device.routeProvider(application()));
        idle();
        return device;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name of the screen that shows, and its text. */
    static String screen(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : SCREENS) {
            View view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(activity.getResources().getResourceEntryName(id)).append(":");
                appendText(view, shown);
            }
        }
        return shown.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
