package analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service: it hands out trackers, named after their settings resource.
 */
public class Analytics {
    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context.getApplicationContext());
    }

    public AnalyticsTracker newTracker(int xmlRes) {
        return new AnalyticsTracker(context.getResources().getResourceEntryName(xmlRes));
    }
}
