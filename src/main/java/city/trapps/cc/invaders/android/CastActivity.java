/*
 * Manages a Cast session for a subclass activity that must also implement UiStateListener.
 * MediaRouter discovery reports devices, and selecting a route builds a GoogleApiClient and
 * connects it. On connection the receiver app is launched, and on success a message channel on the
 * resource namespace is registered. Channel messages and changes to the connection, route and
 * network become setState, sound and game-over calls on the listener, while sendMessage sends text
 * the other way. tearDown is the shared exit: it stops the app, drops the channel and client,
 * clears the flags, unselects the route and restarts discovery.
 */
package city.trapps.cc.invaders.android;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Abstract: onCreate casts this to UiStateListener, so a concrete subclass that does not implement
 * it fails at creation with a ClassCastException.
 */
public abstract class CastActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener {
    private static final String TAG = "CastActivity";
    private ConnectivityReceiver connectivityReceiver;
    private IntentFilter intentFilter;

    /**
     * Set by onConnectionSuspended and consumed by the next onConnected, which then only
     * re-registers the channel instead of launching the app again; tearDown clears it.
     */
    private boolean connectionSuspended;
    /**
     * True once a launch succeeded; tearDown uses it to decide whether to stop the app and remove
     * the message callbacks before disconnecting.
     */
    private boolean channelCreated;
    /**
     * Set after a route is selected and cleared by tearDown; while set, onRouteAdded reports 4
     * instead of 2 for newly found routes.
     */
    private boolean routeSelected;

    private UiStateListener uiListener;

    /**
     * This class only reads it, in onRouteAdded, which raises the UI to 2 only while this is 1.
     */
    protected int state = 1;

    private CastDevice selectedDevice;
    private GoogleApiClient apiClient;
    private Cast.Listener castListener;
    private ConnectionCallbacks connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedCallback;
    private CastMessageListener messageListener;

    private MediaRouter mediaRouter;
    protected MediaRouteSelector mediaRouteSelector;
    private MediaRouter.Callback mediaRouterCallback;
    protected MaterialDialog connectingDialog;

    /**
     * Used both for the route selector's control category and for launchApplication, so discovery
     * and launch target the same receiver app.
     */
    private String appId;
    /**
     * Namespace of the custom channel, shared by registration, removal and sendMessage through
     * CastMessageListener.getNamespace.
     */
    private String castNamespace;
    /**
     * Stored on a successful launch and cleared by tearDown.
     */
    private String sessionId;

    /**
     * Called by ConnectivityReceiver with the active network type. On Wi-Fi it makes sure an
     * existing client is connecting; on any other value it shows 4 for a connected client, or 2
     * while one is connecting or a matching route exists.
     */
    @Override
    public void onConnectivityChanged(int status) {
        // A missing or disconnected network arrives as 666, which never equals TYPE_WIFI, so it
        // takes the else branch.
        if (status == ConnectivityManager.TYPE_WIFI) {
            // No client exists before a route is selected or after tearDown, so there is nothing
            // to reconnect.
            if (apiClient == null) {
                Log.d(TAG, "WIFI on: apiClient is null");
                return;
            }
            Log.d(TAG, "WIFI on: isConnected: " + apiClient.isConnected());

            // isConnected() is checked again after connect() because it may still be false straight
            // after. The UI moves to state 4 only when it already holds.
            if (!apiClient.isConnected())
                apiClient.connect();

            if (!apiClient.isConnected()) {
                Log.d(TAG, "WIFI on: not connected yet though, connecting: (" + apiClient.isConnecting() + ")");
            } else {
                uiListener.setState(4);
            }
        } else {
            Log.d(TAG, "WIFI off");
            // With no live client, state 2 is shown only if the client reports isConnecting() or a
            // matching route is available. Otherwise the UI is left as it is.
            if (apiClient == null || !apiClient.isConnected()) {
                if (apiClient == null || !apiClient.isConnecting()) {
                    if (mediaRouter == null) return;
                    if (mediaRouteSelector == null) return;
                    if (!mediaRouter.isRouteAvailable(mediaRouteSelector, 0)) return;
                }
                uiListener.setState(2);
            } else {
                uiListener.setState(4);
            }
        }
    }

    /**
     * Registered on the client built in launchReceiver. A first connection launches the receiver
     * app; a connection after a suspension only restores the message channel.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "onConnectionSuspended(cause:" + cause + ")");
            connectionSuspended = true;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            // A callback can arrive after tearDown nulled the client; it is then ignored.
            if (apiClient == null) return;
            if (connectionSuspended) {
                connectionSuspended = false;
                Log.d(TAG, "connectionSuspended");
                reconnectChannels(connectionHint);
            } else {
                try {
                    Log.d(TAG, "Trying to launch application " + appId);
                    Toast.makeText(getApplicationContext(), "Launching game on cast device...", Toast.LENGTH_LONG).show();
                    // setRelaunchIfRunning(false) joins a receiver app already running with this
                    // id instead of restarting it. The outcome arrives later on the callback
                    // below.
                    Cast.CastApi.launchApplication(apiClient, appId, new LaunchOptions.Builder().setRelaunchIfRunning(false).build()).setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            onLaunchResult((Cast.ApplicationConnectionResult) result);
                        }

                        public void onLaunchResult(Cast.ApplicationConnectionResult result) {
                            Status status = result.getStatus();
                            Log.d(TAG, "onResult: " + result + "(status: " + status + ")");
                            if (status.isSuccess()) {
                                sessionId = result.getSessionId();

                                // Set before registering, so tearDown stops the app even if the
                                // registration below throws.
                                channelCreated = true;

                                messageListener = new CastMessageListener();

                                // Registers the callbacks once; the direct call below registers
                                // them again and, unlike reconnectChannels, reports failure to the
                                // user and skips state 4.
                                reconnectChannels(null);

                                try {
                                    Cast.CastApi.setMessageReceivedCallbacks(apiClient, messageListener.getNamespace(), messageListener);
                                    uiListener.setState(4);
                                    // Returning here skips the tearDown at the end, so only a
                                    // launch whose channel registered keeps the session.
                                    return;
                                } catch (IOException e) {
                                    Toast.makeText(getApplicationContext(), "We're terribly sorry, but some sort of error occurred. Please try again!", Toast.LENGTH_LONG).show();
                                    Log.e(TAG, "Exception while creating channel", e);
                                } catch (NullPointerException e) {
                                    Toast.makeText(getApplicationContext(), "We're terribly sorry, but some sort of error occurred. Please try again!", Toast.LENGTH_LONG).show();
                                    Log.e(TAG, "Something wasn't reinitialized for reconnectChannels", e);
                                }
                            } else {
                                if (status.getStatusMessage() != null) {
                                    Toast.makeText(getApplicationContext(), "Unable to cast. " + status.getStatusMessage() + ". Please reconnect to cast device.", Toast.LENGTH_LONG).show();
                                } else if (status.getStatusCode() == 15) {
                                    Toast.makeText(getApplicationContext(), "Unable to cast. Got a timeout. Please reconnect to cast device.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Unable to cast. Please reconnect to cast device.", Toast.LENGTH_LONG).show();
                                }
                            }

                            // Reached on a failed launch and on a registration exception, so the
                            // client is dropped and the UI returns to state 1.
                            tearDown();
                        }
                    });
                } catch (Exception e) {
                    // A failure thrown by launchApplication itself is only logged; the client
                    // stays connected without a channel.
                    Log.e(TAG, "Failed to launch application", e);
                }

            }
        }
    }

    /**
     * Maps the receiver's text messages to UI changes; any other message is ignored.
     */
    class CastMessageListener implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

            switch(message) {
                case "ok_join_game":
                    uiListener.setState(8);
                    hideProgressDialog();
                    break;
                case "ok_game_ready":
                // A ready reply and a not-ready error are handled alike: state 4 and the dialog
                // closed.
                case "error_game_not_ready":
                    uiListener.setState(4);
                    hideProgressDialog();
                    break;
                case "game_state_game_over":
                    uiListener.onGameOver();
                    break;
                case "sound_off":
                    uiListener.setSoundEnabled(false);
                    break;
                case "sound_on":
                    uiListener.setSoundEnabled(true);
                    break;
                default:
                    break;
            }
        }

        public String getNamespace() {
            return castNamespace;
        }
    }

    /**
     * Does nothing if the dialog was never built or is already hidden; called from message
     * handling, status changes and the delayed task in onRouteSelected.
     */
    private void hideProgressDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.hide();
        }
    }

    /**
     * Any failure to connect the client ends in tearDown, which also unselects the route and
     * returns the UI to 1.
     */
    private class ConnectionFailedCallback implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, "Connection failed: " + result.toString());
            tearDown();
        }
    }

    /**
     * Builds a new GoogleApiClient for selectedDevice with the Cast listener and both connection
     * callbacks, then starts connecting; the launch happens later in
     * ConnectionCallbacks.onConnected. An exception while building is only logged.
     */
    private void launchReceiver() {
        try {
            castListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int errorCode) {
                    Log.e(TAG, "Disconnected: " + errorCode);
                    selectedDevice = null;
                    tearDown();
                }

                @Override
                public void onApplicationStatusChanged() {
                    if (apiClient != null) {
                        try {
                            Log.d(TAG, "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(apiClient));
                            Log.d(TAG, "isConnected: " + apiClient.isConnected());
                            if (apiClient.isConnected()) {
                                uiListener.setState(4);
                                return;
                            }
                            hideProgressDialog();
                            uiListener.setState(1);
                            return;
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Got IllegalStateException while trying to get application status. "
                                    + apiClient);
                        }
                    } else {
                        Log.d(TAG, "onApplicationStatusChanged (apiClient is null)");
                    }
                    hideProgressDialog();
                    uiListener.setState(1);
                }

                @Override
                public void onVolumeChanged() {
                    Log.d(TAG, "Volume changed");
                    super.onVolumeChanged();
                }
            };

            connectionCallbacks = new ConnectionCallbacks();
            connectionFailedCallback = new ConnectionFailedCallback();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(selectedDevice, castListener);
            // The client is replaced on each route selection; earlier clients are released only
            // through tearDown.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Cast.API, apiOptionsBuilder.setVerboseLoggingEnabled(false).build())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedCallback)
                    .build();
            // A newly built client is not yet connected, so connect() runs here; the outcome
            // reaches connectionCallbacks or connectionFailedCallback.
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed launchReceiver", e);
        }
    }

    /**
     * Registered with discovery in onResume and tearDown, removed in onStop, and in onPause when
     * finishing.
     */
    private class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteAdded: " + info.getId());
            // Example: with state 1 and no route selected, a new unselected route raises the UI to
            // 2; with any other state it changes nothing. A selected route, or any route after a
            // selection, reports 4.
            if (!info.isSelected() && !routeSelected) {
                if (state != 1) return;
                uiListener.setState(2);
            } else {
                uiListener.setState(4);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // The device comes from the route extras and must be set before launchReceiver builds
            // the client for it.
            selectedDevice = CastDevice.getFromBundle(info.getExtras());

            String routeId = info.getId();
            Log.d(TAG, "onRouteSelected: " + routeId);
            // connectingDialog is built in onCreate, so it exists here.
            connectingDialog.setContent(R.string.app_name);
            connectingDialog.show();
            // The dialog is hidden after 10000 ms even if no game message arrives; new Handler()
            // binds to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            }, 10000);

            launchReceiver();
            routeSelected = true;
        }

        /**
         * Any unselection ends the session through tearDown.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteUnselected: info=" + info);
            tearDown();
        }
    }

    /**
     * Ends the session if the hint says the receiver app stopped; otherwise registers
     * messageListener again. Errors are only logged, including a NullPointerException when no
     * listener exists yet, as when a suspension happens before a successful launch.
     */
    private void reconnectChannels(Bundle hint) {
        if ((hint != null) && hint
                .getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
            Log.e(TAG, "App is no longer running");
            tearDown();
        } else { // Re-create the custom message channel
            try {
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, messageListener.getNamespace(), messageListener);
            } catch (IOException e) {
                Log.e(TAG, "Exception while creating media channel ", e);
            } catch (NullPointerException e) {
                Log.e(TAG, "Something wasn't reinitialized for reconnectChannels");
            }
        }
    }

    /**
     * While a client exists, volume key presses change the cast device volume in steps of 0.1
     * within 0.0 to 1.0 and are consumed; key-up events of these keys, and all keys without a
     * client, get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        double vol;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (mediaRouter != null) && (apiClient != null)) {
                    try {
                        vol = Cast.CastApi.getVolume(apiClient);
                        if (vol < 1.0) {
                            // Example: 0.95 becomes min(1.05, 1.0) = 1.0; at 1.0 no call is made
                            // but the press is still consumed.
                            Cast.CastApi.setVolume(apiClient, Math.min(vol + 0.1, 1.0));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to increase volume", e);
                    }
                    // The press is consumed even when getVolume or setVolume throws, so the
                    // phone's own volume does not change.
                    return true;
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (mediaRouter != null) && (apiClient != null)) {
                    try {
                        vol = Cast.CastApi.getVolume(apiClient);
                        if (vol > 0.0) {
                            // Example: 0.05 becomes max(-0.05, 0.0) = 0.0.
                            Cast.CastApi.setVolume(apiClient, Math.max(vol - 0.1, 0.0));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to decrease volume.", e);
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Needs a client and a message listener, which exist together only after a successful launch;
     * without them the message is dropped and the UI falls back to 1. Exceptions thrown by the
     * send call are only logged.
     */
    protected void sendMessage(String message) {
        if ((apiClient != null) && (messageListener != null)) {
            try {
                Cast.CastApi.sendMessage(apiClient, messageListener.getNamespace(), message)
                        .setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                onMessageSent((Status) result);
                            }

                            public void onMessageSent(Status result) {
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        } else {
            Log.w(TAG, "No client or channel to send message to.");
            uiListener.setState(1);
        }
    }

    /**
     * Shared exit for unselection, connection failure, app disconnection, launch failure and a
     * stopped receiver app. mediaRouter must already be set by onCreate.
     */
    protected void tearDown() {
        Log.d(TAG, "Tearing this shit DOWN!");
        routeSelected = false;
        if (apiClient != null) {
            if (channelCreated) {
                // Runs only when the client reports isConnected() or isConnecting(). Otherwise only
                // the channel flag is cleared.
                if (apiClient.isConnected() || apiClient.isConnecting()) {
                    try {
                        try {
                            // An IllegalStateException from stopApplication is ignored so channel
                            // removal and disconnect still run.
                            Cast.CastApi.stopApplication(apiClient);
                        } catch (IllegalStateException ignored) {
                        }
                        if (messageListener != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(apiClient, messageListener.getNamespace());
                            messageListener = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                    apiClient.disconnect();
                }
                channelCreated = false;
            } else if (apiClient.isConnected() || apiClient.isConnecting()) {
                // A client whose launch failed has no channel; its connection is closed all the
                // same.
                apiClient.disconnect();
            }
            // Nulled in every branch, so later callbacks that check for null ignore this client.
            apiClient = null;
        }
        selectedDevice = null;
        connectionSuspended = false;
        sessionId = null;
        // Removing the callback before unselect keeps this method's own unselection from reaching
        // onRouteUnselected and calling tearDown again.
        mediaRouter.removeCallback(mediaRouterCallback);
        mediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        // Discovery restarts so the route button finds devices again and onRouteAdded can raise
        // the UI to 2.
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        uiListener.setState(1);
    }


    /**
     * Must run before the rest: it sets uiListener, appId, mediaRouter, the selector, route
     * callback and dialog that other methods dereference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        connectivityReceiver = new ConnectivityReceiver();
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            uiListener = (UiStateListener) this;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.toString() + " must implement UiStateListener");
        }

        appId = "YOUR_CAST_APP_ID";
        castNamespace = getString(R.string.casting_namespace);

        /*
         * initialize Cast
         */

        mediaRouter = MediaRouter.getInstance(getApplicationContext());

        // Matches only routes whose devices support the cast app with appId.
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
                .build();


        mediaRouterCallback = new RouteCallback();

        // Indeterminate progress dialog, built once and reused for each route selection.
        connectingDialog = new MaterialDialog.Builder(this)
                .contentGravity(GravityEnum.CENTER)
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .build();

    }

    /**
     * The menu item R.id.mediaplayer must carry a MediaRouteActionProvider; the selector limits
     * its chooser to matching devices.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.mediaplayer);

        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

        // Set the MediaRouteActionProvider selector for device discovery.
        mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);


        return true;
    }

    /**
     * The discovery callback is removed here only when finishing, since onStop removes it
     * otherwise; the receiver is unregistered on every pause to pair with registration in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (isFinishing()) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state and
        // onConnectivityChanged runs on each resume.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        mediaRouter.removeCallback(mediaRouterCallback);
    }

    /**
     * Implemented by the concrete activity; setState receives the states 1, 2, 4 and 8 used in
     * this class.
     */
    protected interface UiStateListener {
        void setState(int state);
        void onGameOver();
        void setSoundEnabled(boolean enabled);
    }

}
