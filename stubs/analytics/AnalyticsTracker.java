package analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for an analytics tracker: with collection on it keeps (logs) each hit, with collection
 * off it drops them.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    private final String name;
    private boolean collectionEnabled = true;

    AnalyticsTracker(String name) {
        this.name = name;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, name + (collectionEnabled ? " hit: " : " dropped hit (collection off): ") + hit);
    }
}
