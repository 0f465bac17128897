package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import castdevice.StandInCastDevice;

/**
 * Stand-in for Google Play services' Cast API. Each call goes to the stand-in cast device that the
 * client is connected to, and throws IllegalStateException without a connection.
 */
public final class Cast {
    /**
     * Only a marker string in this stub; the real Cast.API is an Api object for Cast.CastOptions.
     */
    public static final Object API = "Cast.API";

    private Cast() {
    }

    public static final class CastApi {
        private CastApi() {
        }

        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions options) {
            final StandInCastDevice device = client.connectedDevice();
            // The device launches at once, before the PendingResult is handed back; the real call
            // completes later, through the PendingResult's callback.
            final Status status = device.launch(applicationId, options.getRelaunchIfRunning());
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public String getSessionId() {
                    return status.isSuccess() ? device.getSessionId() : null;
                }
            });
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client) {
            client.connectedDevice().stop();
            return new PendingResult<Status>(Status.SUCCESS);
        }

        public static String getApplicationStatus(GoogleApiClient client) {
            return client.connectedDevice().getApplicationStatus();
        }

        public static double getVolume(GoogleApiClient client) {
            return client.connectedDevice().getVolume();
        }

        public static void setVolume(GoogleApiClient client, double volume) throws IOException {
            client.connectedDevice().setVolume(volume);
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) throws IOException {
            client.connectedDevice().setMessageReceivedCallback(namespace, callback);
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            client.connectedDevice().setMessageReceivedCallback(namespace, null);
        }

        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            StandInCastDevice device = client.connectedDevice();
            if (device.getSessionId() == null) {
                return new PendingResult<Status>(new Status(2005, "No receiver app running"));
            }
            device.receive(namespace, message);
            return new PendingResult<Status>(Status.SUCCESS);
        }
    }

    public interface ApplicationConnectionResult extends Result {
        Status getStatus();

        String getSessionId();
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class CastOptions {
        /** Read by the stand-in GoogleApiClient: the device to connect to and whom to tell. */
        public final CastDevice castDevice;
        public final Listener castListener;

        private CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            castListener = builder.castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            /**
             * The flag is ignored in this stub; the real builder turns on verbose logging of the
             * Cast client.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }
}
