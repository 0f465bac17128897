/*
 * Turns system connectivity broadcasts into one integer for the activity: the active network's
 * type when it is connected, and 666 when there is no active network or it is not connected. The
 * Context passed to onReceive must be a ConnectivityListener, as CastActivity is when it registers
 * this receiver.
 */
package city.trapps.cc.invaders.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityListener listener;

        try {
            // The receiver is registered by the activity, so the context is its listener; any
            // other context throws a ClassCastException.
            listener = (ConnectivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.toString() + " must implement ConnectivityListener");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        final int state;
        if(networkInfo != null && networkInfo.isConnected()) {
            Log.d(TAG, "Connection changed to " + networkInfo.getTypeName());
            // getType returns ConnectivityManager constants such as TYPE_WIFI, which CastActivity
            // compares against.
            state = networkInfo.getType();
        } else if (networkInfo == null) {
            Log.d(TAG, "Connection changed or disconnected!");
            state = 666;
        } else {
            // A present but disconnected network still reports its type, but it arrives as
            // disconnected, like a missing one.
            Log.d(TAG, "Connection changed to " + networkInfo.getTypeName());
            state = 666;
        }

        listener.onConnectivityChanged(state);
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(int state);
    }
}
