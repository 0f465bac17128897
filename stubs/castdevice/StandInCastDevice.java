package castdevice;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a cast device (a TV receiver) and the Play services that reach it: neither can be
 * had here. It has a name and serves one receiver app id. The game that would run on it is not
 * rebuilt: the receiver keeps, in order, the messages the phone sends on each namespace, and sends
 * the phone what its caller tells it to. Whatever it tells the phone arrives on the main thread.
 */
public class StandInCastDevice extends CastDevice {
    private static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    private final String name;
    private final String appId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private boolean switchedOn = true;
    private double volume = 0.5;
    private int sessions;
    private String sessionId;
    private GoogleApiClient client;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private Cast.Listener castListener;
    private boolean suspended;

    public StandInCastDevice(String name, String appId) {
        this.name = name;
        this.appId = appId;
    }

    /**
     * What Play services adds to MediaRouter on a phone: while an app looks for cast devices, one
     * route for this device in each cast category asked for, with the device in its extras. Which
     * app the device serves shows only at launch.
     */
    public MediaRouteProvider routeProvider(Context context) {
        return new MediaRouteProvider(context) {
            @Override
            public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
                IntentFilter controlFilter = new IntentFilter();
                if (request != null) {
                    for (String category : request.getSelector().getControlCategories()) {
                        if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) controlFilter.addCategory(category);
                    }
                }
                if (controlFilter.countCategories() == 0) {
                    setDescriptor(null);
                    return;
                }
                Bundle extras = new Bundle();
                putInBundle(extras);
                setDescriptor(new MediaRouteProviderDescriptor.Builder()
                        .addRoute(new MediaRouteDescriptor.Builder(name, name)
                                .addControlFilter(controlFilter)
                                .setExtras(extras)
                                .build())
                        .build());
            }

            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                };
            }
        };
    }

    /** A device switched off answers no connection. */
    public void setSwitchedOn(boolean switchedOn) {
        this.switchedOn = switchedOn;
    }

    /** Answers a client's connect(): false when the device is off. */
    public boolean connect(GoogleApiClient client, GoogleApiClient.ConnectionCallbacks connectionCallbacks, Cast.Listener castListener) {
        if (!switchedOn) return false;
        this.client = client;
        this.connectionCallbacks = connectionCallbacks;
        this.castListener = castListener;
        suspended = false;
        // onConnected runs here before connect returns, with no hint; with real Play services it
        // arrives asynchronously after connect() has returned.
        connectionCallbacks.onConnected(null);
        return true;
    }

    public void disconnect(GoogleApiClient client) {
        if (this.client == client) this.client = null;
    }

    /** Whether a phone's client still holds a connection to the device. */
    public boolean hasConnection() {
        return client != null;
    }

    public boolean isConnected(GoogleApiClient client) {
        return this.client == client && !suspended;
    }

    public boolean isSuspended(GoogleApiClient client) {
        return this.client == client && suspended;
    }

    /** Launches the app, or joins it where it runs and relaunching is not asked for. */
    public Status launch(String applicationId, boolean relaunchIfRunning) {
        if (!appId.equals(applicationId)) {
            return new Status(2004, "No receiver app " + applicationId + " on " + name);
        }
        if (sessionId == null || relaunchIfRunning) {
            // Session ids here are the app id, "-session-" and a count, so the second launch of
            // "app" gives "app-session-2"; real session ids are opaque ids chosen by the device.
            sessionId = appId + "-session-" + (++sessions);
        }
        return Status.SUCCESS;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getApplicationStatus() {
        // A fixed text in this stub; with a real receiver the status is whatever text the receiver
        // app sets.
        return sessionId == null ? null : "Running " + appId;
    }

    public void stop() {
        sessionId = null;
    }

    /** The receiver app ends by itself: the phone hears of it through its Cast.Listener. */
    public void endApplication() {
        sessionId = null;
        if (client != null) {
            final Cast.Listener listener = castListener;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onApplicationDisconnected(0);
                }
            });
        }
    }

    /** The connection drops: the phone's client is suspended until restoreConnection. */
    public void dropConnection() {
        if (client == null) return;
        suspended = true;
        final GoogleApiClient.ConnectionCallbacks callbacks = connectionCallbacks;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
            }
        });
    }

    /** The connection comes back, with a hint that says whether the receiver app still runs. */
    public void restoreConnection() {
        if (client == null) return;
        suspended = false;
        final Bundle hint = new Bundle();
        hint.putBoolean(EXTRA_APP_NO_LONGER_RUNNING, sessionId == null);
        final GoogleApiClient.ConnectionCallbacks callbacks = connectionCallbacks;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(hint);
            }
        });
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        if (volume < 0.0 || volume > 1.0) throw new IllegalArgumentException("Volume out of range: " + volume);
        this.volume = volume;
        // The listener hears of the change at once, on the main thread; a real device reports the
        // new volume back over the network.
        if (castListener != null) {
            final Cast.Listener listener = castListener;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVolumeChanged();
                }
            });
        }
    }

    public void setMessageReceivedCallback(String namespace, Cast.MessageReceivedCallback callback) {
        if (callback == null) {
            callbacks.remove(namespace);
        } else {
            callbacks.put(namespace, callback);
        }
    }

    /** A message from the phone reaches the receiver. */
    public void receive(String namespace, String message) {
        messages(namespace).add(message);
    }

    /** Every message the receiver got on a namespace, in order. */
    public List<String> messages(String namespace) {
        List<String> list = received.get(namespace);
        if (list == null) {
            list = new ArrayList<>();
            received.put(namespace, list);
        }
        return list;
    }

    /** The receiver sends a message to the phone on a namespace's channel. */
    public void sendToPhone(final String namespace, final String message) {
        final Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessageReceived(StandInCastDevice.this, namespace, message);
            }
        });
    }
}
