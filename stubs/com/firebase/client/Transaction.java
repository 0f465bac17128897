package com.firebase.client;

/**
 * Stand-in for the statistics database client's Transaction.
 */
public final class Transaction {
    private Transaction() {
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * Unlike the client's Result, this one records no success flag.
     */
    public static final class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
