package com.firebase.client;

/**
 * Stand-in for the statistics database client's FirebaseError: the in-process tree never fails.
 */
public class FirebaseError {
}
