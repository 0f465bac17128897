package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad network SDK's banner. There is no ad network here: a load fills the banner
 * with a blank ad and tells the listener on the main thread.
 */
public class AdView extends View implements Ad {
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        // The placement id is ignored here; the real banner loads its ad for that placement.
        setMinimumHeight((int) (adSize.height * context.getResources().getDisplayMetrics().density));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(final AdViewLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                setBackgroundColor(Color.LTGRAY);
                // Only onAdLoaded is ever called here, unlike the real SDK.
                if (config.listener != null) config.listener.onAdLoaded(AdView.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            listener = adListener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    /** What a load is asked with: here only the listener. */
    public static class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
