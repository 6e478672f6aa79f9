/*
 * Drives the home-screen radar widget under Robolectric, against the servers StubServers runs:
 * adding a widget starts MeteorWidgetService, which loads a thumb for the device location, stores
 * it with its validity and schedules the next update. Helpers add a widget as a launcher would,
 * read the bitmap the widget shows, and pump the main looper until a condition holds. Further
 * tests cover the retry backoff, keeping the stored picture when a download fails, the settings
 * and permission screens, redraw versus service start, and the small parsers for levels and sizes.
 */
package org.velrolia.meteor.wg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.preference.ListPreference;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.velrolia.component.AndroSeekBarPreference;
import org.velrolia.meteor.MeteorThumb;
import org.velrolia.meteor.R;
import org.velrolia.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Fixed coordinates, used both as the GPS last known location and for direct
     * loadMeteorThumbData calls.
     */
    private static final double LAT = 49.9476117;
    private static final double LON = 15.8113224;

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        StubServers.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A widget as a launcher adds it: 250 x 160 dp in portrait. */
    private int addWidget() {
        int id = widgets.createWidget(MeteorWidgetProvider.class, R.layout.wg2_root);
        Bundle opts = new Bundle();
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        // Sending the options is what leads to a MeteorWidgetService start, which the first test
        // then takes from the started-service queue.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, opts);
        return id;
    }

    /**
     * Reads the bitmap set on the widget's image view; a drawable that is not a BitmapDrawable
     * would fail the cast.
     */
    private Bitmap widgetPicture(int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.wgimage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Up to 300 rounds of running due main-looper tasks and sleeping 100 ms, about 30 s, then
     * fails the test if done still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void addedWidgetLoadsThumbSchedulesAndShowsPicture() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service finds a location only with the permission granted, the GPS provider on and a
        // last known fix set, as done above.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        int id = addWidget();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeteorWidgetService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; the service ends itself when its work is done, which the wait
        // below watches for.
        MeteorWidgetService service = Robolectric.buildService(MeteorWidgetService.class, started)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // stored for this location, valid for X-Next-Query ms, and the next update scheduled then
        assertTrue(new File(app.getFilesDir(), "thumb.png").length() > 0);
        assertTrue(app.getSharedPreferences("METEOR_WIDGET_DATA", 0).contains("PREF_LAT"));
        MeteorWidgetManager.Validity v = MeteorWidgetManager.dataValidity(app);
        assertTrue(v.to > 0);
        // (a next query within 10 s counts as a retry, the second in a row: 20 s)
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Worked values: v.to of 60000 gives a trigger 60000 ms out; v.to of 5000 counts as a
        // second retry and gives 20000.
        assertEquals(SystemClock.elapsedRealtime() + (v.to > 10000 ? v.to : 20000),
                alarms.getNextScheduledAlarm().getTriggerAtMs());

        // the widget shows a picture of its size with radar dots on it
        Bitmap b = widgetPicture(id);
        float density = app.getResources().getDisplayMetrics().density;
        // Width is the 250 dp minimum width in pixels, within 1 px of rounding: 250 at density 1,
        // 500 at density 2.
        assertEquals(Math.round(250 * density), b.getWidth(), 1);
        int colored = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                // Spread is the largest channel minus the smallest: grey (128, 128, 128) gives 0,
                // pure red gives 255, so only strongly colored pixels count.
                int spread = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)))
                        - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
                // Alpha over 100 also drops faint pixels, such as the light background near the
                // edges.
                if (Color.alpha(c) > 100 && spread > 100) colored++;
            }
        }
        assertTrue("radar dots drawn", colored > 50);

        // the gear opens this widget's settings
        widgets.getViewFor(id).findViewById(R.id.wgsettings).performClick();
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MeteorWidgetSettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra(MeteorWidgetSettingsActivity.EXTRA_WIDGET_ID, 0));
    }

    @Test
    public void failedLoadsRetryAfter10Then20Then40Seconds() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each call with 0 counts as one more failure in a row and doubles the delay: 10 s, then
        // 20 s, then 40 s.
        for (long expected : new long[]{10000, 20000, 40000}) {
            MeteorWidgetManager.scheduleUpdateAlarm(app, 0L);
            assertEquals(SystemClock.elapsedRealtime() + expected, alarms.getNextScheduledAlarm().getTriggerAtMs());
        }
        // a successful load resets the backoff
        MeteorWidgetManager.scheduleUpdateAlarm(app, 60000L);
        MeteorWidgetManager.scheduleUpdateAlarm(app, 0L);
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.getNextScheduledAlarm().getTriggerAtMs());

        // a failed download fails the load and keeps the stored picture
        MeteorWidgetManager.loadMeteorThumbData(app, LAT, LON);
        File thumb = new File(app.getFilesDir(), "thumb.png");
        long size = thumb.length();
        // With the servers stopped the download fails; fail() runs only if no RuntimeException
        // comes, and the finally restarts the servers for later tests.
        StubServers.stop();
        try {
            MeteorWidgetManager.loadMeteorThumbData(app, LAT, LON);
            fail();
        } catch (RuntimeException expected) {
        } finally {
            StubServers.ensureStarted();
        }
        assertEquals(size, thumb.length());
    }

    @Test
    public void settingsScreenSavesOnStopAndRedrawsWidget() throws Exception {
        int id = addWidget();
        Intent i = new Intent(app, MeteorWidgetSettingsActivity.class)
                .putExtra(MeteorWidgetSettingsActivity.EXTRA_WIDGET_ID, id);
        ActivityController<MeteorWidgetSettingsActivity> c =
                Robolectric.buildActivity(MeteorWidgetSettingsActivity.class, i).setup();
        shadowOf(getMainLooper()).idle();
        MeteorWidgetPrefFragment f = (MeteorWidgetPrefFragment) c.get().getSupportFragmentManager()
                .findFragmentById(R.id.content);
        ListPreference theme = f.findPreference(MeteorWidgetPrefFragment.pref_widget_theme);
        // A new widget starts with the DARK theme.
        assertEquals("DARK", theme.getValue());
        // A preference made in code, with no key, so the fragment must cope with preferences it
        // did not inflate.
        f.getPreferenceScreen().addPreference(new AndroSeekBarPreference(c.get())); // one made in code
        // The size preference rejects "N/A": the listener returns false and the stored value is
        // not changed.
        assertFalse(f.findPreference(MeteorWidgetPrefFragment.pref_widget_size).callChangeListener("N/A"));
        shadowOf(getMainLooper()).idle();
        assertTrue(theme.callChangeListener("LIGHT"));
        // Loads data so that the redraw after stop has a picture to draw.
        MeteorWidgetManager.loadMeteorThumbData(app, LAT, LON);
        // Pausing and stopping the activity is what saves the changed theme and redraws the
        // widget.
        c.pause().stop();

        assertEquals(MeteorWidgetGenerator.WidgetTheme.LIGHT,
                MeteorWidgetManager.getWidgetConfiguration(app, id).renderParams.theme);
        // redrawn with the light background (alpha 0.25) along the top edge
        Bitmap b = widgetPicture(id);
        // Row 1 at mid width lies in the top background band: the light background at alpha 0.25
        // is about 64 of 255, under 100, with a high red channel.
        int top = b.getPixel(b.getWidth() / 2, 1);
        assertTrue(Color.alpha(top) < 100 && Color.red(top) > 200);
    }

    @Test
    public void permissionScreenReturnsOkWithWidgetIdAndAsksForRedraw() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int id = addWidget();
        // Drops the service start that addWidget caused, so the one read below comes from the
        // permission screen.
        shadowOf(app).clearStartedServices();
        Intent i = new Intent(app, MeteorWidgetPermissionsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Only create is run; with the permission already granted the activity finishes at once.
        Activity a = Robolectric.buildActivity(MeteorWidgetPermissionsActivity.class, i).create().get();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeteorWidgetService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void freshDataRedrawsAtOnceStaleDataStartsService() throws Exception {
        int id = addWidget();
        shadowOf(app).clearStartedServices();
        // With no stored data the widget cannot be drawn, so true is returned and the service is
        // started.
        assertTrue(MeteorWidgetManager.updateWidgetIfNeeded(app, id));
        assertNotNull(shadowOf(app).getNextStartedService());

        MeteorWidgetManager.loadMeteorThumbData(app, LAT, LON);
        // Fresh data after the load: false, the widget is drawn directly and no service is
        // started.
        assertFalse(MeteorWidgetManager.updateWidgetIfNeeded(app, id));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(widgetPicture(id));
        // a widget the launcher gave no size is drawn at the provider's minimum size
        int bare = widgets.createWidget(MeteorWidgetProvider.class, R.layout.wg2_root);
        assertFalse(MeteorWidgetManager.updateWidgetIfNeeded(app, bare));
        // With no size options, the picture is 180 dp wide, in pixels within 1 px.
        assertEquals(Math.round(180 * app.getResources().getDisplayMetrics().density), widgetPicture(bare).getWidth(), 1);

        // The three asserts show the window is open at both ends: 1000 and 1500 fall outside, 1001
        // inside.
        MeteorWidgetManager.Validity v = new MeteorWidgetManager.Validity(1000, 500);
        assertFalse(v.isWithinWindow(1000));
        assertTrue(v.isWithinWindow(1001));
        assertFalse(v.isWithinWindow(1500));
    }

    @Test
    public void parsesLevelsAndSizes() {
        // Exactly six slots: non-numbers such as " x" are skipped, so 5 takes the second slot;
        // missing slots become -1, a seventh value is dropped, and null gives all -1.
        assertArrayEquals(new int[]{3, 5, -1, -1, -1, -1}, MeteorThumb.parseLevels("3, x,5"));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, MeteorThumb.parseLevels("1,2,3,4,5,6,7"));
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1}, MeteorThumb.parseLevels(null));

        // Takes "WxH"; a missing x, a non-number or a third part each give null.
        MeteorWidgetManager.Size s = MeteorWidgetManager.Size.parseString("120x80");
        assertEquals(120, s.w);
        assertEquals(80, s.h);
        assertNull(MeteorWidgetManager.Size.parseString("120"));
        assertNull(MeteorWidgetManager.Size.parseString("ax80"));
        assertNull(MeteorWidgetManager.Size.parseString("1x2x3"));
    }
}
