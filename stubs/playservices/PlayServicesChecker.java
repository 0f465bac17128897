package playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check: Play services counts as available when
 * its package is installed, and as missing otherwise.
 */
public class PlayServicesChecker {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final PlayServicesChecker INSTANCE = new PlayServicesChecker();

    public static PlayServicesChecker getInstance() {
        return INSTANCE;
    }

    public int checkAvailability(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public boolean isResolvable(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED;
    }

    /**
     * The errorCode and requestCode are ignored: every error gets one fixed message with an OK
     * button that only closes the dialog, whereas Play services' dialog fits the error and starts
     * its resolution.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services to cast. Please get it from the store.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
