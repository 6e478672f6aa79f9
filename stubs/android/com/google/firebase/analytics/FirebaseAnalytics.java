package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for Firebase Analytics, which no registry here serves: keeps every logged event in
 * memory (see {@link #getLoggedEvents()}) and writes it to logcat. Only the members the app calls.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());
    private static FirebaseAnalytics instance;

    private String userId;

    /** One logged event: its name, its parameters (may be null) and the user id set then. */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;
        public final String userId;

        LoggedEvent(String name, Bundle params, String userId) {
            this.name = name;
            this.params = params;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return name + " " + params + " user=" + userId;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        LoggedEvent e = new LoggedEvent(name, params, userId);
        EVENTS.add(e);
        Log.i(TAG, "logEvent " + e);
    }

    /** Every event logged in this class loader so far (live, synchronized list). */
    public static List<LoggedEvent> getLoggedEvents() {
        return EVENTS;
    }
}
