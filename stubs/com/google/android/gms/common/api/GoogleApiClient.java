package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;

import castdevice.StandInCastDevice;

/**
 * Stand-in for Google Play services' GoogleApiClient. Here its one API is Cast, and it connects to
 * the stand-in cast device that its Cast options name; the answer comes on the main thread.
 */
public class GoogleApiClient {
    private final Cast.CastOptions castOptions;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        castOptions = builder.castOptions;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    private StandInCastDevice device() {
        return (StandInCastDevice) castOptions.castDevice;
    }

    public boolean isConnected() {
        return device().isConnected(this);
    }

    public boolean isConnecting() {
        return connecting || device().isSuspended(this);
    }

    public void connect() {
        if (connecting || isConnected()) return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                if (!device().connect(GoogleApiClient.this, connectionCallbacks, castOptions.castListener)) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        device().disconnect(this);
    }

    /**
     * The stand-in's way for the Cast API to reach the device. Without a connection it throws
     * IllegalStateException, as the Cast API's calls do.
     */
    public StandInCastDevice connectedDevice() {
        if (!isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return device();
    }

    public interface ConnectionCallbacks {
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private Cast.CastOptions castOptions;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        /**
         * The context is ignored, whereas Play services' builder keeps it for the connection.
         */
        public Builder(Context context) {
        }

        /**
         * The api argument is ignored and only its options are kept, so a client holds one API,
         * whereas Play services' builder registers each API added.
         */
        public Builder addApi(Object api, Cast.CastOptions options) {
            castOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
