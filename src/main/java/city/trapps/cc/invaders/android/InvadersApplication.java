/*
 * Keeps at most one analytics tracker per TrackerType for the whole application, creating it from
 * that type's XML configuration on first request and returning the same instance afterwards.
 */
package city.trapps.cc.invaders.android;

import java.util.HashMap;

import analytics.Analytics;
import analytics.AnalyticsTracker;
import app.BaseApplication;

public class InvadersApplication extends BaseApplication {
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    /**
     * Filled only by getTracker, so each key maps to the tracker built for it.
     */
    HashMap<TrackerType, AnalyticsTracker> trackers = new HashMap<TrackerType, AnalyticsTracker>();

    /**
     * Synchronized so simultaneous first requests build only one tracker; any type other than
     * APP_TRACKER gets the global configuration.
     */
    synchronized AnalyticsTracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Analytics analytics = Analytics.getInstance(this);
            AnalyticsTracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAnalytics();
    }

    private void initAnalytics() {
    }
}
