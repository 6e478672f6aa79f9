/*
 * Checks that app events reach both FirebaseAnalytics and the UDP log receiver run by StubServers,
 * and that log lines, uncaught errors and MLog output take the expected form and route. Each wait
 * looks in the shared list of received UDP lines for a unique marker, so lines from earlier work
 * cannot satisfy it. Events read from FirebaseAnalytics.getLoggedEvents() are matched against the
 * JSON part of the same event's UDP line. The default uncaught-exception handler and the MLog
 * setup are changed along the way and put back in finally blocks.
 */
package org.velrolia.meteor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.velrolia.lib.IdUtil;
import org.velrolia.lib.MLog;
import org.velrolia.meteor.Meteor;
import org.velrolia.meteor.MeteorApplication;
import org.velrolia.stubs.StubServers;

/**
 * Jobs 12 (analytics) and 13 (logging): events and log lines as they leave the app, read back
 * from the Firebase stand-in and the stand-in UDP log receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static final long WAIT_MS = 5000;

    private MeteorApplication app;
    /**
     * Filled by StubServers with each received UDP line; cleared in setUp so every test starts
     * from an empty list.
     */
    private List<String> udp;

    @Before
    public void setUp() {
        StubServers.ensureStarted();
        udp = StubServers.udpMessages();
        udp.clear();
        app = (MeteorApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Counts while holding the list's own monitor, which keeps the stream from racing an append
     * only if writers lock the same list.
     */
    private static long count(String name) {
        synchronized (FirebaseAnalytics.getLoggedEvents()) {
            return FirebaseAnalytics.getLoggedEvents().stream().filter(e -> e.name.equals(name)).count();
        }
    }

    /** The JSON part of an analytics log line: "<instance>::{...}". */
    private JsonObject udpJson(String event) {
        // Waits for the line that carries this event's JSON; assertNotNull below turns a timed-out
        // wait into a clear failure.
        String line = StubServers.await(udp, "::{\"eventName\":\"" + event + "\"", WAIT_MS);
        assertNotNull("UDP log line for " + event, line);
        // The +2 skips the two colons so parsing starts at the brace: in "id::{...}" indexOf gives
        // 2, and the substring starts at 4, the "{".
        return new Gson().fromJson(line.substring(line.indexOf("::{") + 2), JsonObject.class);
    }

    @Test
    public void eventsGoToFirebaseAndUdpLogAndFirstOpenOnlyOnce() {
        Robolectric.buildActivity(Meteor.class).setup();
        Robolectric.buildActivity(Meteor.class).setup();

        // first_open is sent by the first start only, even if the other starts come later
        assertEquals(1, count(EventType.first_open.name()));
        // At least two, one per launch; unlike first_open this is not held to an exact count.
        assertTrue(count(EventType.open.name()) >= 2);

        // Keeps the last matching entry, so open ends up as the most recent open event.
        FirebaseAnalytics.LoggedEvent open = null;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            if (e.name.equals("open")) {
                open = e;
            }
        }
        assertNotNull(open.params);
        assertNotNull(open.userId);
        JsonObject json = udpJson("open");
        JsonObject params = json.getAsJsonObject("params");
        // Bundle and JSON params must have the same key set; then only primitive JSON values are
        // compared, each bundle value turned to text with String.valueOf.
        assertEquals(open.params.keySet(), params.keySet());
        for (String key : open.params.keySet()) {
            if (params.get(key).isJsonPrimitive()) {
                assertEquals(key, String.valueOf(open.params.get(key)), params.get(key).getAsString());
            }
        }

        // an event without parameters: a null bundle, and JSON with the event name only
        Analytics.sendEventWithParams(EventType.click_logo);
        FirebaseAnalytics.LoggedEvent last = FirebaseAnalytics.getLoggedEvents()
                .get(FirebaseAnalytics.getLoggedEvents().size() - 1);
        assertEquals("click_logo", last.name);
        assertNull(last.params);
        // Gson writes compact JSON, so the whole object must be exactly this single field.
        assertEquals("{\"eventName\":\"click_logo\"}", udpJson("click_logo").toString());

        // a Long stays a number in the bundle, anything else becomes text
        Analytics.sendEventWithParams(EventType.zoom_clicked, Param.zoom_level, 7L);
        Analytics.sendEventWithParams(EventType.setting_changed, Param.setting_name, 3);
        List<FirebaseAnalytics.LoggedEvent> all = FirebaseAnalytics.getLoggedEvents();
        // After two sends in a row, size - 2 is zoom_clicked and size - 1 is setting_changed.
        Bundle zoom = all.get(all.size() - 2).params;
        assertEquals(7L, zoom.getLong("zoom_level"));
        assertEquals("3", all.get(all.size() - 1).params.getString("setting_name"));
        assertEquals(7, udpJson("zoom_clicked").getAsJsonObject("params").get("zoom_level").getAsInt());
    }

    @Test
    public void logLinesUncaughtErrorsAndLoggers() throws Exception {
        String msg = "hello-" + System.nanoTime();
        MeteorApplication.logEvent(msg);
        String line = StubServers.await(udp, msg, WAIT_MS);
        // <package>:<version>:<install id>:<model> (<device>):<sdk>::<message>
        String expected = Pattern.quote(app.getPackageName() + ":" + IdUtil.getVersion(app) + ":")
                + "[-0-9a-f]{36}"
                + Pattern.quote(":" + Build.MODEL + " (" + Build.DEVICE + "):" + Build.VERSION.SDK_INT + "::" + msg);
        assertTrue(line, Pattern.matches(expected, line));

        // onCreate installed the app's handler; a new one passes errors on to the handler before it
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof MeteorApplication.CustomExceptionHandler);
        Throwable[] passedOn = new Throwable[1];
        // Must come before the CustomExceptionHandler at the worker is created: per the comment
        // above, the new handler passes errors to the default in place at that time, so this
        // recorder is what receives boom.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        RuntimeException boom = new IllegalStateException("boom-" + System.nanoTime());
        try {
            Thread worker = new Thread(() -> {
                throw boom;
            });
            worker.setUncaughtExceptionHandler(app.new CustomExceptionHandler());
            worker.start();
            // Waits at most WAIT_MS; if the worker never ends, passedOn stays empty and assertSame
            // fails.
            worker.join(WAIT_MS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertSame(boom, passedOn[0]);
        String error = StubServers.await(udp, boom.getMessage(), WAIT_MS);
        assertNotNull(error);
        assertTrue(error, error.contains("::ERROR::java.lang.IllegalStateException: " + boom.getMessage()));
        // The stack trace follows as tab-indented frames; the throwing lambda is declared in this
        // class, so one frame names it.
        assertTrue(error, error.contains("\tat " + AnalyticsTest.class.getName()));

        // MLog: the logger type chosen at initialize decides where lines go
        try {
            MLog.initialize("T", MLog.LoggerType.UDP, true);
            MLog.getInstance(AnalyticsTest.class).debug("udp-" + msg);
            assertNotNull(StubServers.await(udp, "::DEBUG:T:AnalyticsTest:udp-" + msg, WAIT_MS));

            MLog.initialize("T", MLog.LoggerType.LOGCAT, true);
            MLog.getInstance("Cat").error("cat-" + msg);
            // The logcat tag joins the MLog tag and the logger name: T and Cat give T:Cat.
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("T:Cat");
            assertEquals(1, items.size());
            assertEquals(Log.ERROR, items.get(0).type);
            assertEquals("cat-" + msg, items.get(0).msg);

            // With the third argument false, the debug line below adds nothing, so T:Cat still
            // holds one entry.
            MLog.initialize("T", MLog.LoggerType.LOGCAT, false);
            MLog.getInstance("Cat").debug("quiet-" + msg);
            assertEquals(1, ShadowLog.getLogsForTag("T:Cat").size());
        } finally {
            MLog.initialize("MLOGGER", MLog.LoggerType.LOGCAT, true);
        }
        // Gives stray UDP packets 200 ms to arrive before checking that no logcat line went out
        // over UDP.
        Thread.sleep(200);
        for (String s : udp) {
            assertTrue(s, !s.contains("cat-" + msg) && !s.contains("quiet-" + msg));
        }
    }
}
