/*
 * Robolectric tests that build the main Meteor activity and drive it through the main looper:
 * startup layout and tile loading, radar frame download and refresh timing, playback through the
 * slider and play button, the settings sheet, location tracking, the zoom slider, setting
 * persistence and theme choice. setUp starts the StubServers and registers a local-broadcast
 * counter for the radar download start action. Each test can then count the loads a step caused by
 * comparing `starts` before and after it, and tearDown unregisters the counter. Most effects of a
 * click or setting are posted to the looper, so the helpers idle it before anything is asserted,
 * and they read private state of overlays and views by reflection.
 */
package org.velrolia.meteor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.velrolia.component.Slidebar2;
import org.velrolia.component.VerticalSlider;
import org.velrolia.lib.ads.AdManager;
import org.velrolia.stubs.StubServers;

/** Jobs 1-6: the main radar screen, and the setting rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeteorTest {
    /**
     * The test application, which holds the frame lists, the loading flag and the next query time
     * polled by awaitFrames.
     */
    private MeteorApplication app;
    /**
     * Raised by startCounter; tests take a snapshot before an action and compare it after the
     * looper has run.
     */
    private int starts;
    // Counts the radar downloads the app starts.
    private final BroadcastReceiver startCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            starts++;
        }
    };

    @Before
    public void setUp() {
        StubServers.ensureStarted();
        app = (MeteorApplication) RuntimeEnvironment.getApplication();
        // Registered on the LocalBroadcastManager, so only start broadcasts sent through that
        // manager with this exact action are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(startCounter,
                new IntentFilter(MeteorApplication.ACTION_RADAR_DATA_UPDATE_START));
    }

    @After
    public void tearDown() {
        // Without this the receiver of one test instance would stay registered on the shared
        // manager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(startCounter);
    }

    /**
     * Looks up the named field starting at the runtime class and moving to each superclass until
     * one declares it, then reads it with access checks off. If no class declares it,
     * getSuperclass ends at null and the next lookup throws NullPointerException rather than
     * returning.
     */
    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /**
     * Advances the main looper clock by ms and runs everything that falls due, so delayed posts
     * such as autorefresh or animation steps fire without real waiting.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * A null entry or any state other than SUCCESS counts as not loaded.
     */
    private static boolean done(MeteorImage mi) {
        return mi != null && MeteorImage.State.SUCCESS.equals(mi.getState());
    }

    /** Runs the main looper until all frames are in (bounded). */
    private void awaitFrames() throws Exception {
        // Downloads progress in real time, so each of up to 600 rounds idles the looper to pick up
        // posted results and then sleeps 50 ms, about 30 s in all.
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            // Requiring a scheduled next query and a non-empty past list keeps an empty list from
            // passing the per-frame checks below vacuously.
            boolean all = !app.isLoading() && app.getNextQuery() != null && !app.getImages().isEmpty();
            // The &= lets one unfinished frame in either list keep the wait going.
            for (MeteorImage mi : app.getImages()) all &= done(mi);
            for (MeteorImage mi : app.getFutures()) all &= done(mi);
            if (all) return;
            Thread.sleep(50);
        }
        throw new AssertionError("frames did not arrive");
    }

    private static String clock(Meteor m) {
        return m.<android.widget.TextView>findViewById(R.id.time).getText().toString();
    }

    /**
     * Formats in 24-hour form in the default time zone, the form the clock label is compared
     * against.
     */
    private static String hhmm(MeteorImage mi) {
        return new SimpleDateFormat("HH:mm").format(mi.getDate());
    }

    private static Bitmap radarBitmap(Meteor m) throws Exception {
        return (Bitmap) field(m.radarOverlay, "radarBitmap");
    }

    /**
     * Decodes the frame's raw bytes afresh and compares size, config and pixels with the overlay
     * bitmap, so it proves which frame is on screen, not only that some bitmap is set.
     */
    private static boolean shows(Meteor m, MeteorImage mi) throws Exception {
        Bitmap b = BitmapFactory.decodeByteArray(mi.getRawBytes(), 0, mi.getRawBytes().length);
        return radarBitmap(m).sameAs(b);
    }

    /**
     * A tap: DOWN then UP at the same point and time, in the view's own coordinates; each event is
     * recycled after dispatch.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void click(Meteor m, int id) {
        m.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * setProgress from code reports fromUser false to the listener, so the listener is called once
     * more with fromUser true to mimic a drag by the user.
     */
    private static void seek(Meteor m, int id, int value) {
        SeekBar sb = m.settingsViewHolder.view.findViewById(id);
        sb.setProgress(value);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, value, true);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through to resume and makes it visible, so the view sizes
        // used below are laid out.
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        assertSame(app, MeteorApplication.getInstance());
        assertNotNull(app.getOrientationProvider());
        assertNotNull(AdManager.getInstance());

        assertSame(m.myMapViewHolder, m.myMapView.getParent());
        assertEquals("tiles51.0", m.myMapView.getTileProvider().getTileSource().name());
        assertTrue(m.mapOverlays.contains(m.radarOverlay));
        assertTrue(m.mapOverlays.contains(m.myLocationOverlay));
        // Zoom 7 is the default map state, the same value settingValues checks in SValMapState.
        assertEquals(7.0, m.myMapView.getZoomLevelDouble(), 0.01);
        assertEquals(MeteorConstants.CENTER_GEO.getLatitude(), m.myMapView.getMapCenter().getLatitude(), 0.01);
        for (int id : new int[] {R.id.time, R.id.Slidebar, R.id.PlayButton, R.id.location, R.id.SettingsIcon,
                R.id.mapZoomer, R.id.logo}) {
            assertTrue(m.findViewById(id).isShown());
        }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, m.bottomSheetBehavior.getState());

        // The centre tile comes from the tile server.
        m.myMapView.draw(new Canvas(Bitmap.createBitmap(m.myMapView.getWidth(), m.myMapView.getHeight(),
                Bitmap.Config.ARGB_8888)));
        // Drawing once makes the map request its visible tiles; the loop then polls the tile cache
        // up to 200 times, 50 ms apart (about 10 s), for tile 69/43 at zoom 7 to arrive.
        long tile = MapTileIndex.getTileIndex(7, 69, 43);
        for (int i = 0; i < 200 && m.myMapView.getTileProvider().getMapTile(tile) == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(m.myMapView.getTileProvider().getMapTile(tile));
    }

    @Test
    public void radarFrames() throws Exception {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        awaitFrames();
        int loads = starts;
        assertTrue(loads >= 1);
        // The default count setting fixes how many past and future frames the first load must
        // hold.
        SValCounts counts = (SValCounts) Setting.SETTING_COUNT.getDefaultValue();
        assertEquals(counts.past, app.getImages().size());
        assertEquals(counts.future, app.getFutures().size());

        // The newest past frame is shown with its time.
        MeteorImage newest = app.getImages().get(0);
        assertTrue(shows(m, newest));
        assertEquals(hhmm(newest), clock(m));
        Slidebar2 sb = m.findViewById(R.id.Slidebar);
        // The slider runs oldest to newest, so the newest past frame sits at past - 1; with 10
        // past frames the progress is 9.
        assertEquals(counts.past - 1, sb.getProgress());
        // One enabled flag per past and future frame; all true means every frame is ready to show.
        boolean[] enabled = (boolean[]) field(sb, "enableds");
        assertEquals(counts.past + counts.future, enabled.length);
        for (boolean e : enabled) assertTrue(e);

        // Next refresh at the stand-in's next frame time (frame + 5 min step + 1 min delay).
        long next = newest.getDate().getTime() + 6 * 60_000L;
        // A 3000 ms tolerance absorbs the time taken between the download and this check.
        assertEquals(next, app.getNextQuery(), 3000);
        long wait = app.getNextQuery() - System.currentTimeMillis();
        // Idling to 1.5 s before the due time must start no load, which shows the refresh is not
        // early; with 300000 ms left, idle(298500) leaves starts unchanged.
        if (wait > 2000) {
            idle(wait - 1500);
            assertEquals(loads, starts);
        }
        // (Close to the stand-in's next frame the app may ask again until that frame is out.)
        idle(3000);
        // Three more seconds pass the due time by at least 1.5 s, so at least one new load must
        // have started.
        assertTrue(starts > loads);
    }

    @Test
    public void refreshWhenNetworkBack() throws Exception {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        awaitFrames();
        // Only the network change may start a load here.
        m.handler.removeCallbacks(m.autorefresh);
        int loads = starts;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going down must start nothing; coming back up must start exactly one load.
        for (boolean up : new boolean[] {false, true}) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, up));
            // Sent as a global broadcast, the route the app's connectivity receiver listens on,
            // not through the local manager.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
            assertEquals(up ? loads + 1 : loads, starts);
        }
    }

    @Test
    public void browseFrames() throws Exception {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        awaitFrames();
        m.handler.removeCallbacks(m.autorefresh); // no refresh while browsing
        // getActualFrameIndex counts from 0 at the oldest past frame up to past - 1 at the newest,
        // then past to total - 1 over the future frames in order.
        int past = app.getImages().size();
        int total = past + app.getFutures().size();
        Slidebar2 sb = m.findViewById(R.id.Slidebar);

        // Play runs from the oldest past frame to the newest, then stops.
        click(m, R.id.PlayButton);
        assertTrue(m.animating);
        assertEquals(0, app.getActualFrameIndex());
        // Each idle advances one step at the delay for speed 5; 50 steps is only a bound, and the
        // loop ends as soon as the run stops.
        for (int i = 0; i < 50 && m.animating; i++) idle(Util.toSpeed(5));
        assertFalse(m.animating);
        assertEquals(past - 1, app.getActualFrameIndex());

        // Touching segment 2 shows the third-oldest frame.
        View seg = sb.getChildAt(2);
        // Taps the horizontal middle of child view 2 of the slider.
        touch(sb, seg.getLeft() + seg.getWidth() / 2f, sb.getHeight() / 2f);
        assertEquals(2, app.getActualFrameIndex());
        // Slider index 2 maps to list position past - 1 - 2 because the past list is newest first;
        // with 10 past frames that is images.get(7).
        MeteorImage shown = app.getImages().get(past - 1 - 2);
        assertTrue(shows(m, shown));
        assertEquals(hhmm(shown), clock(m));

        // A long press runs the future frames.
        m.findViewById(R.id.PlayButton).performLongClick();
        // The long press starts at the first future frame, index past.
        assertEquals(past, app.getActualFrameIndex());
        for (int i = 0; i < 50 && m.animating; i++) idle(Util.toSpeed(5));
        assertEquals(total - 1, app.getActualFrameIndex());
        // The last index, total - 1, maps to futures.get(total - 1 - past), the final future
        // frame.
        assertTrue(shows(m, app.getFutures().get(total - 1 - past)));
        assertEquals(hhmm(app.getFutures().get(total - 1 - past)), clock(m));

        // With a future frame shown, a press plays the future and a long press the past.
        click(m, R.id.PlayButton);
        // From the last future frame a press starts again at the first future frame.
        assertEquals(past, app.getActualFrameIndex());
        click(m, R.id.PlayButton);
        m.findViewById(R.id.PlayButton).performLongClick();
        // After a further press, a long press starts from the oldest past frame.
        assertEquals(0, app.getActualFrameIndex());
        click(m, R.id.PlayButton);

        // One future frame: the run stops on it. None: a long press runs nothing.
        m.saveAndUpdateSetting(Setting.SETTING_COUNT, new SValCounts(past, 1));
        awaitFrames();
        m.findViewById(R.id.PlayButton).performLongClick();
        for (int i = 0; i < 50 && m.animating; i++) idle(Util.toSpeed(5));
        assertTrue(shows(m, app.getFutures().get(0)));
        m.saveAndUpdateSetting(Setting.SETTING_COUNT, new SValCounts(past, 0));
        awaitFrames();
        m.findViewById(R.id.PlayButton).performLongClick();
        // With no future frames the long press neither animates nor moves off the newest past
        // frame.
        assertFalse(m.animating);
        assertEquals(past - 1, app.getActualFrameIndex());
    }

    @Test
    public void settingsSheet() throws Exception {
        ActivityController<Meteor> c = Robolectric.buildActivity(Meteor.class).setup();
        Meteor m = c.get();
        // The click half-expands the bottom sheet and places the settings view inside it.
        click(m, R.id.SettingsIcon);
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, m.bottomSheetBehavior.getState());
        assertSame(m.findViewById(R.id.bottomSheet), m.settingsViewHolder.view.getParent());

        click(m, R.id.smooth);
        // A single click yields FALSE, and the value reaches both the overlay and the preferences
        // file under the enum's name.
        assertEquals(Boolean.FALSE, m.getSetting(Setting.SETTING_SMOOTH));
        assertEquals(Boolean.FALSE, field(m.radarOverlay, "smoothing"));
        assertTrue(m.getSharedPreferences("meteor_settings", 0).contains("SETTING_SMOOTH"));

        seek(m, R.id.transparency, 40);
        assertEquals(40, m.getSetting(Setting.SETTING_TRANSPARENCY_LIGHT));
        // 102 is 40 % of 255; in the light theme this bar writes the light transparency setting.
        assertEquals(102, field(m.radarOverlay, "alpha"));
        seek(m, R.id.saturation, 30);
        // Progress 30 arrives at the tiles overlay as saturation 0.3.
        assertEquals(0.3f, (Float) field(m.tilesOverlay, "saturation"), 0.001f);
        seek(m, R.id.speed, 10);
        assertEquals(Util.toSpeed(10), field(m, "animationSpeed"));
        // Dragging "Past frames" from 10 to 6 reloads once, with 6 frames, when the touch ends.
        awaitFrames();
        int loads = starts;
        // The drag values 9 down to 6 arrive with fromUser true, yet the count must show only one
        // load after the touch ends.
        for (int v = 9; v >= 6; v--) seek(m, R.id.countPast, v);
        SeekBar past = m.settingsViewHolder.view.findViewById(R.id.countPast);
        shadowOf(past).getOnSeekBarChangeListener().onStopTrackingTouch(past);
        awaitFrames();
        // Only the past part changes; the future part stays 5.
        assertEquals(new SValCounts(6, 5), m.getSetting(Setting.SETTING_COUNT));
        assertEquals(6, app.getImages().size());
        assertEquals(loads + 1, starts);

        // Compass needs location: switching location off turns the compass off, compass on turns
        // location on again.
        click(m, R.id.compas);
        // The compass is switched on first, so turning location off has something to switch off.
        click(m, R.id.settingLocation);
        assertEquals(Boolean.FALSE, m.getSetting(Setting.SETTING_COMPAS));
        click(m, R.id.compas);
        assertEquals(Boolean.TRUE, m.getSetting(Setting.SETTING_LOCATION));
        // The location switch itself must also show checked, not just the stored setting.
        assertTrue(m.<android.widget.CompoundButton>findViewById(R.id.settingLocation).isChecked());

        // A map of the same theme rebuilds the map in place.
        click(m, R.id.map_green);
        // The controller still holds the same activity, so no recreate happened.
        assertSame(m, c.get());
        assertEquals(SettingMapType.GREEN.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));
        // Both the current map type and the light-theme map type are written.
        assertEquals(SettingMapType.GREEN.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE_LIGHT));
        assertEquals("tiles101.0", m.myMapView.getTileProvider().getTileSource().name());

        // The dark map recreates the screen in the dark theme and turns auto theme off.
        click(m, R.id.autoTheme);
        assertEquals(Boolean.TRUE, m.getSetting(Setting.SETTING_AUTO_THEME));
        click(m, R.id.map_dark);
        // The recreate is posted, so the looper must run before the controller returns the new
        // instance.
        shadowOf(getMainLooper()).idle();
        Meteor d = c.get();
        assertNotSame(m, d);
        assertEquals(MeteorTheme.DARK, d.mt);
        assertEquals(Boolean.FALSE, d.getSetting(Setting.SETTING_AUTO_THEME));
        assertEquals(SettingMapType.DARK.ordinal(), d.getSetting(Setting.SETTING_MAPTYPE_DARK));
        assertEquals("tiles141.0", d.myMapView.getTileProvider().getTileSource().name());
        // In the dark theme the transparency bar is bound to the dark setting, whose value shows
        // as 80.
        assertEquals(Setting.SETTING_TRANSPARENCY_DARK, d.settingsViewHolder.getTransparencySetting());
        assertEquals(80, d.<SeekBar>findViewById(R.id.transparency).getProgress());
    }

    @Test
    public void myLocation() throws Exception {
        // Permissions are granted and GPS enabled before the activity is built, so it can listen
        // for fixes as soon as it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<Meteor> c = Robolectric.buildActivity(Meteor.class).setup();
        Meteor m = c.get();

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(50.08);
        l.setLongitude(14.42);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // The posted location callback runs here; the fix is shown by the overlay and also stored
        // as the last location.
        shadowOf(getMainLooper()).idle();
        assertEquals(50.08, m.myLocationOverlay.getLocation().getLatitude(), 1e-6);
        assertEquals(14.42, ((SValLocation) m.getSetting(Setting.SETTING_LAST_LOCATION)).longitude, 1e-6);

        // The dot is drawn in the location colour at the fix.
        Bitmap b = Bitmap.createBitmap(m.myMapView.getWidth(), m.myMapView.getHeight(), Bitmap.Config.ARGB_8888);
        m.myMapView.draw(new Canvas(b));
        Point p = m.myMapView.getProjection().toPixels(new GeoPoint(50.08, 14.42), null);
        int px = b.getPixel(p.x, p.y);
        // In the ARGB pixel the low byte is blue and bits 16 to 23 are red, so this asks for a
        // bluish dot; the hex value is the failure message.
        assertTrue(Integer.toHexString(px), (px & 0xff) > 0x90 && ((px >> 16) & 0xff) < 0x60);

        // The button pans to it; a long press also zooms to 6.
        click(m, R.id.location);
        // Two seconds let the animated pan finish before the centre is read.
        idle(2000);
        assertEquals(50.08, m.myMapView.getMapCenter().getLatitude(), 0.01);
        assertEquals(14.42, m.myMapView.getMapCenter().getLongitude(), 0.01);
        m.findViewById(R.id.location).performLongClick();
        idle(2000);
        assertEquals(6.0, m.myMapView.getZoomLevelDouble(), 0.01);

        // The button pulses while the map shows nothing of the radar area.
        assertNotNull(m.locationAnimator);
        // A one-element array so the anonymous listener can change the count.
        final int[] pulses = {0};
        m.locationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                pulses[0]++;
            }
        });
        // A centre far from the radar area starts the pulsing; four seconds must bring at least
        // two animation starts.
        m.myMapView.getController().setCenter(new GeoPoint(20.0, -40.0));
        idle(4000);
        assertTrue(pulses[0] >= 2);
        // Stopped, it pulses no more; started again, it pulses again.
        c.pause().stop();
        int stopped = pulses[0];
        idle(4000);
        assertEquals(stopped, pulses[0]);
        c.restart().resume();
        idle(4000);
        assertTrue(pulses[0] > stopped);
        // Back at the radar centre, after two seconds to settle, four more seconds must bring no
        // new pulse.
        m.myMapView.getController().setCenter(MeteorConstants.CENTER_GEO);
        idle(2000);
        int n = pulses[0];
        idle(4000);
        assertEquals(n, pulses[0]);
    }

    @Test
    public void zoomSlider() {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        VerticalSlider z = m.findViewById(R.id.mapZoomer);
        // Slider progress is linear in zoom: (zoom - ZOOM_MIN) / range.
        float range = MeteorConstants.ZOOM_MAX - MeteorConstants.ZOOM_MIN;
        assertEquals((7 - MeteorConstants.ZOOM_MIN) / range, z.getProgress(), 0.01f);

        // A tap at the top edge (y 0) gives progress 1, the maximum zoom.
        touch(z, z.getWidth() / 2f, 0);
        assertEquals(1f, z.getProgress(), 0.001f);
        assertEquals(MeteorConstants.ZOOM_MAX, m.myMapView.getZoomLevelDouble(), 0.01);
        touch(z, z.getWidth() / 2f, z.getHeight() / 2f);
        // The middle gives the zoom midpoint; 0.3 allows for the tap landing off the exact centre.
        assertEquals(MeteorConstants.ZOOM_MIN + range / 2, m.myMapView.getZoomLevelDouble(), 0.3);

        m.myMapView.getController().setZoom(9.0);
        // A zoom change on the map moves the slider in turn.
        assertEquals((9 - MeteorConstants.ZOOM_MIN) / range, z.getProgress(), 0.001f);
    }

    @Test
    public void settingValues() {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        for (Setting s : Setting.values()) {
            Object def = s.getDefaultValue();
            // A default is either null or an instance of the setting's declared class.
            assertTrue(s.name(), def == null || s.clazz.isInstance(def));
            // Defaults are read back as their own type after a save.
            m.saveSetting(s, def);
            Object back = m.getSetting(s);
            // Comparing Gson JSON checks field values without relying on the value classes'
            // equals.
            assertEquals(s.name(), def == null ? null : m.gson.toJson(def), back == null ? null : m.gson.toJson(back));
        }
        SValMapState st = (SValMapState) Setting.SETTING_MAP_STATE.getDefaultValue();
        assertEquals(7.0, st.zoomLevel, 0);
        assertEquals(SettingMapType.DARK.ordinal(), Setting.SETTING_MAPTYPE_DARK.getDefaultValue());

        // A value that does not parse falls back to the default.
        m.meteorPreferences.edit().putString("SETTING_COUNT", "{broken").commit();
        assertEquals(Setting.SETTING_COUNT.getDefaultValue(), m.getSetting(Setting.SETTING_COUNT));
        // The open event can only carry settings that are never null.
        for (Object v : m.getAllInterestingSettings().values()) assertNotNull(v);
        assertNull(Setting.SETTING_LAST_LOCATION.getDefaultValue());
        assertFalse(Setting.SETTING_LAST_LOCATION.interesting);

        // A higher speed setting animates faster, over the whole range of the control.
        for (int i = 1; i <= 10; i++) {
            // The delay must fall strictly from setting 0 to 10 and stay positive; toSpeed(0)
            // serves as the first comparison base.
            assertTrue(Util.toSpeed(i) < Util.toSpeed(i - 1));
            assertTrue(Util.toSpeed(i) > 0);
        }
    }

    @Test
    public void autoThemeFollowsSystem() {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        // Saved on one activity, read by the next one built, since both share the preferences.
        m.saveSetting(Setting.SETTING_AUTO_THEME, true);
        m.saveSetting(Setting.SETTING_MAPTYPE_LIGHT, SettingMapType.GREEN.ordinal());
        m = Robolectric.buildActivity(Meteor.class).setup().get();
        assertEquals(MeteorTheme.LIGHT, m.mt);
        assertEquals(SettingMapType.GREEN.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));

        // The night qualifier stands for the system dark mode; with auto theme on, the new
        // activity takes the dark theme and the dark map type.
        RuntimeEnvironment.setQualifiers("+night");
        m = Robolectric.buildActivity(Meteor.class).setup().get();
        assertEquals(MeteorTheme.DARK, m.mt);
        assertEquals(SettingMapType.DARK.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));
        assertEquals("tiles141.0", m.myMapView.getTileProvider().getTileSource().name());
    }
}
