package com.firebase.client;

/**
 * Stand-in for the statistics database client's MutableData: a node's value inside a transaction.
 * Whole numbers are kept as Long, as the database hands them back.
 */
public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        this.value = value;
    }
}
