package com.firebase.client;

/**
 * Stand-in for the statistics database client's DataSnapshot: a node's value after a transaction.
 */
public class DataSnapshot {
    private final String url;
    private final Object value;

    DataSnapshot(String url, Object value) {
        this.url = url;
        this.value = value;
    }

    @Override
    public String toString() {
        return "DataSnapshot{" + url + " = " + value + "}";
    }
}
