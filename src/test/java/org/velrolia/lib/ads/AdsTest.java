/*
 * Exercises the ad manager end to end under Robolectric. Ad folders are written to temporary
 * directories and StubServers is pointed at them, and the tests wait for the manager's
 * asynchronous loads before checking its config, the stored preferences and the local files. Later
 * tests start AdActivity directly on a prepared storage folder, click its views, and check the
 * started intents and the reactions that reach the UDP log and the collect endpoint of
 * StubServers. The manager is one shared instance, so its state is read under its lock, and
 * tearDown restores the servers' ad folder.
 */
package org.velrolia.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.velrolia.R;
import org.velrolia.lib.FileUtil;
import org.velrolia.stubs.StubServers;

/**
 * Jobs 18-20: the ad manager as MeteorApplication sets it up (ad server stand-in at
 * http://ads.example:9999, GALoggingAdCallback), called as Meteor.onStart calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String PAST = "2020-01-01T00:00:00+0000";
    private static final String FUTURE = "2099-01-01T00:00:00+0000";
    /**
     * The bytes written for every image file an ad references.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private AdManager am;

    @Before
    public void setUp() {
        // Starts StubServers if an earlier test has not already done so.
        StubServers.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        am = AdManager.getInstance();
    }

    @After
    public void tearDown() {
        StubServers.setAdsDir(new File("stubs/ads")); // the default, for the other tests
    }

    // ---- job 18 ----

    @Test
    public void loadingStoresActivatesReplacesAndDropsAds() throws Exception {
        File srv = tmp.newFolder("srv");
        // Each ad is valid from a past date to a far future date, so all four should load.
        for (String id : new String[]{"keep", "shown", "gone", "old"}) {
            ad(srv, id, dialog(id + " v1"), meta(1, PAST, FUTURE, 0, 0, false, ""));
        }
        StubServers.setAdsDir(srv);
        am.mainActivityStart(); // first start: the list is due
        // Loading is asynchronous, so the test polls until all four ads are stored and active.
        await(() -> am.getAdConfig().getAds().size() == 4 && allActive());
        File base = new File(app.getFilesDir(), "ads");
        assertTrue(read(new File(base, "keep/ad.json")).contains("keep v1"));

        // the stored config reads back the same
        String saved = app.getSharedPreferences("org.velrolia.meteorlib.ads.PREF_FILE_NAME", 0)
                .getString("org.velrolia.meteorlib.ads.PREF_SETTINGS", null);
        Ad stored = MyGsonBuilder.build().fromJson(saved, AdConfig.class).adsAsIdMap().get("keep");
        assertEquals(Ad.AdState.ACTIVE, stored.getState());
        assertEquals(ad("keep").getHash(), stored.getHash());
        assertEquals(ad("keep").getValidTo(), stored.getValidTo());

        // Loading runs on other threads, so state is changed under the manager's lock, the same
        // lock await reads under.
        synchronized (am) {
            ad("shown").setState(Ad.AdState.SHOWN);
        }
        final int keepHash = ad("keep").getHash();
        // A null meta leaves the old meta.json in place, so only ad.json changes for keep and
        // shown.
        ad(srv, "keep", dialog("keep v2"), null);
        ad(srv, "shown", dialog("shown v2"), null);
        // old keeps its ad but its validTo moves into the past, and gone vanishes from the server;
        // both are expected to be dropped along with their local folders.
        ad(srv, "old", null, meta(1, PAST, "2021-01-01T00:00:00+0000", 0, 0, false, ""));
        FileUtil.deleteDirectory(new File(srv, "gone"));
        am.loadNewAdds();
        // A new hash, back in the ACTIVE state, marks that keep's new content has been fetched.
        await(() -> ad("keep") != null && ad("keep").getHash() != keepHash
                && ad("keep").getState() == Ad.AdState.ACTIVE);
        assertTrue(read(new File(base, "keep/ad.json")).contains("keep v2"));
        // As the following asserts require, a shown ad keeps both its state and its old content.
        assertEquals(Ad.AdState.SHOWN, ad("shown").getState());
        assertTrue(read(new File(base, "shown/ad.json")).contains("shown v1"));
        assertNull(ad("gone"));
        assertFalse(new File(base, "gone").exists());
        assertNull(ad("old"));
        assertFalse(new File(base, "old").exists());

        // a list that only drops an ad is stored too
        FileUtil.deleteDirectory(new File(srv, "shown"));
        am.loadNewAdds();
        await(() -> ad("shown") == null);
        saved = app.getSharedPreferences("org.velrolia.meteorlib.ads.PREF_FILE_NAME", 0)
                .getString("org.velrolia.meteorlib.ads.PREF_SETTINGS", null);
        // The stored JSON must match the in-memory removal.
        assertNull(MyGsonBuilder.build().fromJson(saved, AdConfig.class).adsAsIdMap().get("shown"));
    }

    // ---- job 19 ----

    @Test
    public void showsHighestPriorityEligibleAdAndNonRecurringOnce() throws Exception {
        File srv = tmp.newFolder("srv");
        // Of these six, only low and high are expected to be eligible. notyet starts in 2098,
        // waiting needs 100000 s since the last ad, starts sets waitExecutions to 5, and installed
        // lists the test's own package.
        ad(srv, "low", dialog("low"), meta(1, PAST, FUTURE, 0, 0, false, ""));
        ad(srv, "high", dialog("high"), meta(5, PAST, FUTURE, 0, 0, false, ""));
        ad(srv, "notyet", dialog("x"), meta(9, "2098-01-01T00:00:00+0000", FUTURE, 0, 0, false, ""));
        ad(srv, "waiting", dialog("x"), meta(9, PAST, FUTURE, 100000, 0, false, ""));
        ad(srv, "starts", dialog("x"), meta(9, PAST, FUTURE, 0, 5, false, ""));
        ad(srv, "installed", dialog("x"), meta(9, PAST, FUTURE, 0, 0, false, app.getPackageName()));
        StubServers.setAdsDir(srv);
        am.mainActivityStart();
        await(() -> am.getAdConfig().getAds().size() == 6 && allActive());

        // show(true) backdates the last ad by 600 s. That is enough for high and low (wait 0) but
        // far short of waiting's 100000 s, and priority 5 wins over 1.
        assertEquals("high", show(true));
        assertEquals(Ad.AdState.SHOWN, ad("high").getState());
        assertNull(show(false)); // no wait since the last ad
        assertEquals("low", show(true));
        assertNull(show(true)); // both shown once, the rest not eligible
    }

    // ---- job 20 ----

    @Test
    public void eachTypeOpensFromItsFolderAndReportsReactions() throws Exception {
        File base = tmp.newFolder("ads");
        // One DIALOG1 folder with three buttons, each using a different link form: plain http,
        // gotomarket and intent URIs.
        ad(base, "t_d1", json("{'type':'DIALOG1','params':{'title':'Hi','text1':'Body','positiveTitle':'Go',"
                + "'positiveClick':'http://ads.example:9999/more','negativeTitle':'No',"
                + "'negativeClick':'gotomarket://org.example.app','neutralTitle':'Later',"
                + "'neutralClick':'intent:#Intent;action=org.example.SHOW;end'}}"), null);
        int[] created = {0}; // each open creates the activity once
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created[0]++; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        AdActivity a = open(base, "t_d1");
        assertEquals(1, created[0]);
        assertEquals("Hi", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // With no text2 in params, that view stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.text2).getVisibility());
        click(a, R.id.btn1);
        assertEquals("http://ads.example:9999/more", nextStarted().getDataString());
        reported("t_d1", "positive");
        click(open(base, "t_d1"), R.id.btn2);
        assertEquals("market://details?id=org.example.app", nextStarted().getDataString());
        reported("t_d1", "negative");
        click(open(base, "t_d1"), R.id.btn3);
        Intent i = nextStarted();
        assertEquals("org.example.SHOW", i.getAction());
        // The intent: URI is parsed into an intent that has its action and the browsable category.
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        reported("t_d1", "neutral");
        a = open(base, "t_d1");
        // Back finishes the activity and is reported as a reaction of its own.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        reported("t_d1", "back");

        File img = ad(base, "t_img", json("{'type':'IMAGE','params':{'img1':'a.png','img2':'b.png'}}"), null);
        png(img, "a.png", "b.png");
        a = open(base, "t_img");
        // IMAGE ads show the close view; closing counts as negative and tapping the image as
        // positive.
        assertEquals(View.VISIBLE, a.findViewById(R.id.closeView).getVisibility());
        click(a, R.id.closeView);
        reported("t_img", "negative");
        click(open(base, "t_img"), R.id.imageView);
        reported("t_img", "positive");

        ad(base, "t_d2", json("{'type':'DIALOG2','params':{'theme':'light','title':'T','text1':'Body',"
                + "'positiveTitle':'Yes','neutralTitle':'Maybe'}}"), null);
        a = open(base, "t_d2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs whatever the button click posted to the main looper before checking that the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        reported("t_d2", "neutral");

        File web = ad(base, "t_web", json("{'type':'HTML','params':{'dataURL':'index.html'}}"), null);
        Files.write(new File(web, "index.html"), "<html><body>Hi</body></html>", "UTF-8");
        a = open(base, "t_web");
        WebView wv = a.findViewById(R.id.webView);
        // The HTML file loads from the ad's own folder.
        assertEquals("file://" + new File(web, "index.html").getPath(), shadowOf(wv).getLastLoadedUrl());
        a.jsReportReaction("positive");
        reported("t_web", "positive");

        File vid = ad(base, "t_vid", json("{'type':'VIDEO','params':{'title':'Clip','videoFile':'v.mp4','positiveTitle':'OK'}}"), null);
        // An empty file is enough, since only the URI handed to the VideoView is checked.
        Files.write(new File(vid, "v.mp4"), "", "UTF-8");
        a = open(base, "t_vid");
        ViewGroup wrapper = (ViewGroup) ((ViewGroup) a.findViewById(R.id.videoViewHolder)).getChildAt(0);
        VideoView video = (VideoView) wrapper.getChildAt(0); // made on the first layout
        assertEquals(Uri.fromFile(new File(vid, "v.mp4")).toString(), shadowOf(video).getVideoURIString());
        click(a, R.id.btn1);
        reported("t_vid", "positive");
    }

    @Test
    public void starsReportRatingAgainstMinRatingAndBadFolderCloses() throws Exception {
        File base = tmp.newFolder("ads");
        // minRating is 4, so rating 5 is reported as positive and rating 2 as negative, each with
        // the rating attached.
        File st = ad(base, "t_st", json("{'type':'STARS','params':{'title':'Rate','minRating':'4',"
                + "'positiveTitle':'Send','cancelTitle':'No','negativeToastText':'Thanks','negativeToastWait':'500',"
                + "'starBg':'e.png','starHalf':'h.png','starFull':'f.png'}}"), null);
        png(st, "e.png", "h.png", "f.png");
        AdActivity a = open(base, "t_st");
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(5);
        click(a, R.id.btn1);
        // reported splits on the comma: the UDP log must hold :t_st:REACT:[positive, 5.0] and the
        // collect body must hold ea=positive%2C5.0&el=t_st.
        reported("t_st", "positive,5.0");

        a = open(base, "t_st");
        ((RatingBar) a.findViewById(R.id.ratingBar)).setRating(2);
        click(a, R.id.btn1);
        reported("t_st", "negative,2.0");
        // A low rating swaps the dialog for the toast text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.toast).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dialogLayout).getVisibility());
        assertFalse(a.isFinishing()); // the toast shows first
        // Advancing the looper by negativeToastWait, 500 ms, lets the delayed finish run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());

        // A folder without ad.json must close the activity and log the error.
        tmp.newFolder("ads", "t_bad"); // no ad.json
        a = open(base, "t_bad");
        assertTrue(a.isFinishing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("General Ad activity error");
        }
        assertTrue(logged);
    }

    // ---- helpers ----

    private static String json(String s) {
        // Lets JSON be written with single quotes inside Java strings; no value may contain a
        // quote itself.
        return s.replace('\'', '"');
    }

    private static String dialog(String text) {
        return json("{'type':'DIALOG1','params':{'text1':'" + text + "','positiveTitle':'OK'}}");
    }

    private static String meta(int priority, String from, String to, int waitSec, int waitExec, boolean recurent,
                               String app) {
        // Builds meta.json; an empty app name gives an empty dontShowIfAppsInstaled list.
        return json("{'validFrom':'" + from + "','validTo':'" + to + "','waitSeconds':" + waitSec
                + ",'waitExecutions':" + waitExec + ",'priority':" + priority + ",'recurent':" + recurent
                + ",'dontShowIfAppsInstaled':[" + (app.isEmpty() ? "" : "'" + app + "'") + "]}");
    }

    /** Writes an ad folder; a null part is left as it is. */
    private static File ad(File dir, String id, String adJson, String meta) throws Exception {
        File f = new File(dir, id);
        // mkdirs does not fail on an existing folder, so a test can rewrite the same ad later.
        f.mkdirs();
        if (adJson != null) {
            Files.write(new File(f, "ad.json"), adJson, "UTF-8");
        }
        if (meta != null) {
            Files.write(new File(f, "meta.json"), meta, "UTF-8");
        }
        return f;
    }

    private static void png(File dir, String... names) throws Exception {
        for (String n : names) {
            java.nio.file.Files.write(new File(dir, n).toPath(), PNG);
        }
    }

    private static String read(File f) throws Exception {
        return Files.readFileToString(f, "UTF-8");
    }

    private Ad ad(String id) {
        // Null when the manager's config has no ad with that id.
        return am.getAdConfig().adsAsIdMap().get(id);
    }

    private boolean allActive() {
        for (Ad ad : am.getAdConfig().getAds()) {
            if (ad.getState() != Ad.AdState.ACTIVE) {
                return false;
            }
        }
        return true;
    }

    /** OkHttp answers on its own threads: waits at most 10 s, reading under the manager's lock. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make up the 10 s limit.
        for (int i = 0; i < 200; i++) {
            synchronized (am) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        // A final check turns a timeout into an assertion failure instead of a silent return.
        synchronized (am) {
            assertTrue(done.getAsBoolean());
        }
    }

    /** The ad id tryToShowAd opens, or null; waited says the last ad was shown 10 min ago. */
    private String show(boolean waited) {
        if (waited) {
            // 600000 ms is 10 minutes before now.
            am.getAdConfig().setShownTimestamp(System.currentTimeMillis() - 600000);
        }
        am.tryToShowAd();
        // The ad shown is read from the extra of the next activity start Robolectric recorded;
        // null means no activity was started.
        Intent i = nextStarted();
        return i == null ? null : i.getStringExtra(AdActivity.EXTRA_ADID);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private AdActivity open(File base, String id) {
        Intent i = new Intent(app, AdActivity.class)
                .putExtra(AdActivity.EXTRA_ADID, id)
                .putExtra(AdActivity.EXTRA_STORAGE_DIR, base.getPath());
        // setup runs the activity lifecycle up to visible.
        AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // first layout
        return a;
    }

    private static void click(AdActivity a, int id) {
        // performClick returns false when the view has no click listener, so this also asserts
        // that one is attached.
        assertTrue(a.findViewById(id).performClick());
    }

    /** The app's callback sends the reaction to the UDP log and to the collect URL. */
    private static void reported(String adId, String reaction) {
        // Waits up to 10 s for each of the two messages.
        assertNotNull(StubServers.await(StubServers.udpMessages(),
                ":" + adId + ":REACT:" + Arrays.toString(reaction.split(",")), 10000));
        assertNotNull(StubServers.await(StubServers.collectBodies(),
                "ea=" + reaction.replace(",", "%2C") + "&el=" + adId, 10000));
    }
}
