/*
 * Sends analytics events to Firebase Analytics and mirrors each one as a JSON line to the app's
 * own event log. Every public send method wraps its events in an EventProvider, then doSendEvents
 * collects them into a list and postEvents logs them one by one. Events sent with the once flag
 * are logged only the first time their type is seen, using a marker key in the shared
 * "meteor_settings" preferences. Firebase, the preferences and Gson are static and are set up when
 * the class is first used.
 */
package org.velrolia.meteor.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velrolia.meteor.MeteorApplication;

import timber.log.Timber;

public class Analytics {

    /**
     * Shape of the JSON written to the internal log; Gson leaves out null fields by default, so a
     * null params map produces only eventName.
     */
    static class InernalMessage {
        String eventName;
        Map<String, Object> params;

        public InernalMessage(String name, Map<String, Object> params) {
            this.eventName = name;
            this.params = params;
        }
    }


    /**
     * Prefix of the preference keys that mark once-only events; the full key is this prefix plus
     * the EventType name, e.g. "SETTING_SENT_EVENT-first_open".
     */
    public final static String SETTING_SENT_EVENT = "SETTING_SENT_EVENT-";
    static Gson gson;
    private static FirebaseAnalytics faLogger;
    private static SharedPreferences settings;

    static {
        // Runs on first use of Analytics, so MeteorApplication's instance must already exist by
        // then; the Firebase user id is set once here from the install id.
        faLogger = FirebaseAnalytics.getInstance(MeteorApplication.getInstance().getApplicationContext());
        faLogger.setUserId(MeteorApplication.getInstance().getInstId());
        settings = MeteorApplication.getInstance().getApplicationContext().getSharedPreferences("meteor_settings", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public static void sendEventWithParams(EventType e) {
        sendEventWithParams(e, null, null);
    }

    public static void sendEventWithParams(final EventType e, final Param param, final Object value) {
        sendEvents(new EventProvider() {
            @Override
            public void createEvents(List<Event> events) {
                events.add(new Event(e, param, value));
            }
        });
    }

    /**
     * Converts the enum keys to their name() strings before sending; params must not be null
     * because it is iterated directly.
     */
    public static void sendEventWithParams(EventType e, final Map<Param, Object> params) {

        final Map<String, Object> prms = new HashMap<>();
        for (Map.Entry<Param, Object> ent : params.entrySet()) {
            prms.put(ent.getKey().name(), ent.getValue());
        }
        sendEvent(e, prms);
    }

    public static void sendEvent(final EventType e, final Map params) {
        sendEvents(new EventProvider() {
            @Override
            public void createEvents(List<Event> events) {
                events.add(new Event(e, params));
            }
        });
    }

    public static void sendEventOnce(EventType e) {
        sendEventOnce(e, null, null);
    }

    /**
     * Like sendEventWithParams, but the event is dropped if its type was already sent once on this
     * install.
     */
    public static void sendEventOnce(final EventType e, final Param param, final Object value) {
        sendEventsOnce(new EventProvider() {
            @Override
            public void createEvents(List<Event> events) {
                events.add(new Event(e, param, value));
            }
        });
    }

    public static void sendEvents(EventProvider ep) {
        doSendEvents(ep, false);
    }

    public static void sendEventsOnce(EventProvider ep) {
        doSendEvents(ep, true);
    }

    /**
     * The provider runs inside the try, so any Exception it throws, or any thrown while posting,
     * is logged and not passed on to the caller.
     */
    private static void doSendEvents(EventProvider ep, boolean once) {
        try {
            List<Event> l = new ArrayList<>();
            ep.createEvents(l);
            postEvents(l, once);
        } catch (Exception e) {
            Timber.e(e, "Error getting analytics event");
        }
    }

    private static void postEvents(List<Event> events, boolean once) {
        for (Event e : events) {
            final String eventName = e.getType().name();
            // The once check goes by event type only: params do not matter, so a second once-send
            // of the same type with other values is skipped.
            if (once) {
                if (settings.contains(SETTING_SENT_EVENT + eventName)) {
                    continue;
                } else {
                    // The marker is written before logging. apply updates the in-memory
                    // preferences at once, so a second event of the same type later in this batch
                    // is skipped too.
                    settings.edit().putBoolean(SETTING_SENT_EVENT + eventName, true).apply();
                }
            }
            Map<String, Object> params = e.getParams();
            // An empty map is sent with a null bundle; an event made from only a type with a null
            // param or value ends up here.
            if (params.isEmpty()) {
                faLogger.logEvent(eventName, null);
            } else {
                faLogger.logEvent(eventName, toBundle(params));
            }
            logInternal(eventName, params);
        }
    }

    private static void logInternal(String eventName, Map<String, Object> params) {
        // Empty maps turn into null so Gson leaves the field out, e.g. {"eventName":"open"}.
        String msg = gson.toJson(new InernalMessage(eventName, (params == null || params.isEmpty()) ? null : params));
        MeteorApplication.getInstance().logEvent(msg);
        Timber.d(msg);
    }

    /**
     * Long values keep their type in the bundle; every other value is stored as its toString text,
     * e.g. Integer 3 becomes "3".
     */
    private static Bundle toBundle(Map<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
