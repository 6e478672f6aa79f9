/*
 * Robolectric tests for the screens reached from the main activity: settings imported from a VIEW
 * link, the location permission flow, the about screen, the custom map dialog and feedback by
 * mail. Most tests follow one path: act on Meteor, find the intent it started with started(),
 * build the target activity from that intent, act on it, then hand its result back to Meteor with
 * receiveResult. The shown map is recognised by its tile source name, which for a custom URL is
 * the md5 of that URL. StubServers are started before each test.
 */
package org.velrolia.meteor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.velrolia.stubs.StubServers;

/** Jobs 7-11: settings import link, permissions, about, custom map and feedback. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A tile URL template whose {z}, {x} and {y} parts are filled per tile, e.g. 7/69/43 for tile
     * 69/43 at zoom 7.
     */
    private static final String CUSTOM = "http://map.tiles-server.example/custom/1.0/{z}/{x}/{y}.png";

    @Before
    public void setUp() {
        StubServers.ensureStarted();
    }

    /** Drops other starts (e.g. the permissions screen) and returns the first one for target. */
    private static IntentForResult started(Activity from, String target) {
        IntentForResult r;
        // Every intent read here is taken off the queue, matching or not, so a later call never
        // sees the skipped ones; null means none matched.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent i = r.intent;
            // Matches either an implicit intent by action or an explicit one by target class name.
            if (target.equals(i.getAction())
                    || i.getComponent() != null && target.equals(i.getComponent().getClassName())) {
                return r;
            }
        }
        return null;
    }

    /** ButterKnife ignores further clicks until the main looper has run. */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String tileSourceName(Meteor m) {
        return m.myMapView.getTileProvider().getTileSource().name();
    }

    @Test
    public void settingsLink() {
        // One bad parameter rejects the whole link: the error toast shows and the map type, custom
        // map and tile source all stay at their defaults.
        Uri bad = Uri.parse("https://app.example/meteoradar/settings?edit_tileserverurl=not-a-url&list_maptype=3");
        ActivityController<Meteor> c = Robolectric.buildActivity(Meteor.class,
                new Intent(Intent.ACTION_VIEW, bad)).setup();
        Meteor m = c.get();
        assertTrue(ShadowToast.showedToast(m.getString(R.string.import_settings_err)));
        assertEquals(SettingMapType.BASIC.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));
        assertEquals(Setting.SETTING_CUSTOM_MAP.getDefaultValue(), m.getSetting(Setting.SETTING_CUSTOM_MAP));
        assertTrue(tileSourceName(m).startsWith("tiles5"));

        // The link reaches the running (singleTask) screen, which rebuilds the map.
        Uri ok = Uri.parse("https://app.example/meteoradar/settings").buildUpon()
                .appendQueryParameter("edit_tileserverurl", CUSTOM)
                .appendQueryParameter("list_maptype", "3")
                .appendQueryParameter("list_tilesizex", "256").build();
        // newIntent reaches the same activity instance m, which applies the link without a new
        // screen.
        c.newIntent(new Intent(Intent.ACTION_VIEW, ok));
        assertTrue(ShadowToast.showedToast(m.getString(R.string.import_settings_ok)));
        // The URL is written both under the default shared preferences key and to the app's own
        // custom map setting.
        assertEquals(CUSTOM, PreferenceManager.getDefaultSharedPreferences(m).getString("edit_tileserverurl", null));
        assertEquals(CUSTOM, m.getSetting(Setting.SETTING_CUSTOM_MAP));
        assertEquals(SettingMapType.EXTERNAL.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));
        assertEquals(MeteorTileSource.md5(CUSTOM), tileSourceName(m));
    }

    @Test
    public void permissions() {
        // Location is on by default and not granted: the main screen asks for it.
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        // With location on by default and not granted, starting the main screen must launch the
        // permission screen.
        IntentForResult req = started(m, PermissionsActivity.class.getName());
        assertNotNull(req);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Refused by the user (the answer came after the dialog was read).
        PermissionsActivity p = Robolectric.buildActivity(PermissionsActivity.class, req.intent).setup().get();
        assertEquals(m.getString(R.string.permissions_title), text(p, R.id.header));
        click(p, R.id.go);
        assertEquals(PermissionUtil.PERMISSIONS_REQUEST_LOCATION, shadowOf(p).getLastRequestedPermission().requestCode);
        // Moving the click time back by twice MIN_DECISION_MS makes the answer look slow enough to
        // have come from a shown dialog.
        p.buttonClickedMs -= 2 * PermissionsActivity.MIN_DECISION_MS;
        p.onRequestPermissionsResult(PermissionUtil.PERMISSIONS_REQUEST_LOCATION, perms,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(m.getString(R.string.location_not_granted)));
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        // Handing the cancelled result back to Meteor turns the location setting off.
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_CANCELED, shadowOf(p).getResultIntent());
        assertEquals(Boolean.FALSE, m.getSetting(Setting.SETTING_LOCATION));

        // Answered at once: no dialog was shown, so the app settings are offered.
        p = Robolectric.buildActivity(PermissionsActivity.class, req.intent).setup().get();
        p.findViewById(R.id.go).performClick();
        // No time shift here: a denial right after the click is taken as no dialog shown, so the
        // screen stays open.
        p.onRequestPermissionsResult(PermissionUtil.PERMISSIONS_REQUEST_LOCATION, perms,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The header change is posted, so the looper must run before it is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(p.isFinishing());
        assertEquals(m.getString(R.string.permissions_to_settings_title), text(p, R.id.header));
        click(p, R.id.go);
        Intent settings = shadowOf(p).getNextStartedActivity();
        // The second go opens the app details settings for this package and closes the screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", m.getPackageName(), null), settings.getData());
        assertTrue(p.isFinishing());

        // Granted.
        p = Robolectric.buildActivity(PermissionsActivity.class, req.intent).setup().get();
        click(p, R.id.go);
        shadowOf(m.getApplication()).grantPermissions(perms);
        p.buttonClickedMs -= 2 * PermissionsActivity.MIN_DECISION_MS;
        // The grant is applied to the application first so a later permission check agrees with
        // the result.
        p.onRequestPermissionsResult(PermissionUtil.PERMISSIONS_REQUEST_LOCATION, perms,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
    }

    @Test
    public void about() throws Exception {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        m.settingsViewHolder.about();
        IntentForResult req = started(m, About.class.getName());
        assertNotNull(req);
        About a = Robolectric.buildActivity(About.class, req.intent).setup().get();

        PackageInfo pi = m.getPackageManager().getPackageInfo(m.getPackageName(), 0);
        // The expected text is the label, the version name and the build number in the form "label
        // name (build code)".
        assertEquals(m.getString(R.string.about_version) + " " + pi.versionName + " (build " + pi.versionCode + ")",
                text(a, R.id.TextAboutVersion));
        assertTrue(text(a, R.id.aboutCopy).contains("" + Calendar.getInstance().get(Calendar.YEAR)));
        click(a, R.id.back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void customMap() {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        String saved = "http://map.tiles-server.example/saved/1.0/{z}/{x}/{y}.png";
        // A saved URL is set first so the dialog can be checked to open with it.
        m.saveSetting(Setting.SETTING_CUSTOM_MAP, saved);
        String before = tileSourceName(m);

        // Close: cancelled, nothing changes.
        m.settingsViewHolder.showCustomMapDialog();
        IntentForResult req = started(m, CustomMapActivity.class.getName());
        assertNotNull(req);
        CustomMapActivity d = Robolectric.buildActivity(CustomMapActivity.class, req.intent).setup().get();
        assertEquals(saved, text(d, R.id.url));
        ((TextView) d.findViewById(R.id.url)).setText(CUSTOM);
        // Close must cancel even with a changed URL in the field: the saved setting and the tile
        // source stay as they were.
        click(d, R.id.close);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertEquals(saved, m.getSetting(Setting.SETTING_CUSTOM_MAP));
        assertEquals(before, tileSourceName(m));

        // Go: saved, and the main screen switches to the custom map.
        m.settingsViewHolder.showCustomMapDialog();
        req = started(m, CustomMapActivity.class.getName());
        d = Robolectric.buildActivity(CustomMapActivity.class, req.intent).setup().get();
        ((TextView) d.findViewById(R.id.url)).setText(CUSTOM);
        click(d, R.id.go);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // After go, Meteor saves the new URL, switches to the EXTERNAL map type and rebuilds the
        // tile source.
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals(CUSTOM, m.getSetting(Setting.SETTING_CUSTOM_MAP));
        assertEquals(SettingMapType.EXTERNAL.ordinal(), m.getSetting(Setting.SETTING_MAPTYPE));
        assertEquals(MeteorTileSource.md5(CUSTOM), tileSourceName(m));

        // Another URL from the custom chip, with the custom map already shown: the map switches to it.
        String other = "http://map.tiles-server.example/other/1.0/{z}/{x}/{y}.png";
        m.settingsViewHolder.showCustomMapDialog();
        req = started(m, CustomMapActivity.class.getName());
        d = Robolectric.buildActivity(CustomMapActivity.class, req.intent).setup().get();
        ((TextView) d.findViewById(R.id.url)).setText(other);
        click(d, R.id.go);
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals(MeteorTileSource.md5(other), tileSourceName(m));
        // The placeholders are filled with zoom 7, x 69 and y 43.
        assertEquals("http://map.tiles-server.example/other/1.0/7/69/43.png", ((MeteorTileSource) m.myMapView
                .getTileProvider().getTileSource()).getTileURLString(MapTileIndex.getTileIndex(7, 69, 43)));
    }

    @Test
    public void feedback() throws Exception {
        Meteor m = Robolectric.buildActivity(Meteor.class).setup().get();
        m.settingsViewHolder.feedback();
        IntentForResult mail = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the looper each time, until a
        // SEND intent has been started.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            mail = started(m, Intent.ACTION_SEND);
        }
        assertNotNull(mail);
        Uri uri = mail.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        // The attachment is shared through the app's file provider, with the path under the shared
        // folder of the files directory.
        assertEquals("org.velrolia.meteor.fileprovider", uri.getAuthority());
        assertEquals("/shared/info.json", uri.getPath());
        String json = new String(Files.readAllBytes(new File(m.getFilesDir(), "shared/info.json").toPath()),
                StandardCharsets.UTF_8);
        // The attached JSON must name this package.
        assertTrue(json, json.contains("\"packageName\":\"" + m.getPackageName() + "\""));
    }
}
