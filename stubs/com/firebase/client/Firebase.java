package com.firebase.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the statistics database client: its server can't be had here. It keeps one tree of
 * values, keyed by URL and path, for as long as the app's process (its Application) lives.
 */
public class Firebase {
    private static final Map<String, Object> tree = new HashMap<>();
    private static Context androidContext;

    private final String url;

    public Firebase(String url) {
        this.url = url;
    }

    public static void setAndroidContext(Context context) {
        synchronized (tree) {
            if (androidContext != context.getApplicationContext()) {
                androidContext = context.getApplicationContext();
                tree.clear();
            }
        }
    }

    public Firebase child(String path) {
        return new Firebase(url + "/" + path);
    }

    /**
     * Hands the node's value to the handler and stores what its success returns.
     */
    public void runTransaction(Transaction.Handler handler) {
        // Calls doTransaction once and onComplete before returning; the real client works
        // asynchronously and may retry doTransaction.
        Object value;
        synchronized (tree) {
            Transaction.Result result = handler.doTransaction(new MutableData(tree.get(url)));
            value = result.data.getValue();
            tree.put(url, value);
        }
        handler.onComplete(null, true, new DataSnapshot(url, value));
    }
}
