/*
 * Runs the app for real under Robolectric on a 411 x 731 dp screen and saves pictures of the main
 * screen and of a widget. The main activity is drawn again and again while the main looper runs,
 * until frames and map tiles stop arriving; then it is saved and its frames printed. The widget is
 * added with a size and the mock location the widget code supplies, its service is run until it
 * stops itself, and its picture and stored levels are written out. The servers run from the first
 * step and are stopped in a finally block whatever happens.
 */
package org.velrolia.meteor;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.velrolia.meteor.wg.MeteorWidgetManager;
import org.velrolia.meteor.wg.MeteorWidgetProvider;
import org.velrolia.meteor.wg.MeteorWidgetService;
import org.velrolia.stubs.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts the stand-in servers, the real
 * MeteorApplication and launcher activity Meteor, and a home-screen widget, and writes what they
 * show to target/screens/. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartMeteor {
    /**
     * Relative to the working directory of the run.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        StubServers.ensureStarted();
        try {
            SCREENS.mkdirs();
            startMeteor();
            startWidget();
        } finally {
            StubServers.stop();
        }
    }

    private void startMeteor() throws Exception {
        Meteor meteor = Robolectric.buildActivity(Meteor.class).setup().get();
        MeteorApplication app = MeteorApplication.getInstance();
        View screen = meteor.getWindow().getDecorView();
        // Tiles are asked for while the map draws, so draw until the frames and tiles have come.
        int[] tiles = {-1, 0};
        waitFor(() -> {
            draw(screen);
            tiles[0] = tiles[1];
            tiles[1] = meteor.myMapView.getTileProvider().getTileCache().getSize();
            // Done once loading has ended, at least one frame loaded, and the tile count is
            // nonzero and unchanged between two draws: sizes 0, 4, 9, 9 finish on the second 9.
            return !app.isLoading() && loaded(app) > 0 && tiles[1] > 0 && tiles[0] == tiles[1];
        });
        // One more draw, so the saved picture shows the state that ended the wait.
        save(draw(screen), "meteor.png");
        System.out.println("Meteor: " + loaded(app) + " frames loaded, " + tiles[1] + " map tiles, clock "
                + meteor.<android.widget.TextView>findViewById(R.id.time).getText());
        for (MeteorImage mi : app.getImages()) {
            System.out.println("  past frame " + mi);
        }
        for (MeteorImage mi : app.getFutures()) {
            System.out.println("  future frame " + mi);
        }
    }

    private void startWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude at index 0, longitude at 1, as the Location setters below use them.
        Double[] where = MeteorWidgetManager.getMockLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(where[0]);
        here.setLongitude(where[1]);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The launcher's part: add the widget and tell it its size (dp), then run the service it asks for.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MeteorWidgetProvider.class, R.layout.wg2_root);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<MeteorWidgetService> service =
                Robolectric.buildService(MeteorWidgetService.class, started).create().startCommand(0, 1);
        // Waits until the service stops itself, after it has loaded data and drawn the widget.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        ImageView image = widgets.getViewFor(id).findViewById(R.id.wgimage);
        save(((BitmapDrawable) image.getDrawable()).getBitmap(), "widget.png");
        SharedPreferences data = app.getSharedPreferences("METEOR_WIDGET_DATA", 0);
        StringBuilder levels = new StringBuilder();
        // Six keys, PREF_F10 up to PREF_F60; a missing one prints -1.
        for (int m = 10; m <= 60; m += 10) {
            levels.append(' ').append(data.getInt("PREF_F" + m, -1));
        }
        System.out.println("Widget " + id + " at " + where[0] + ", " + where[1] + ": frame "
                + new java.util.Date(data.getLong("PREF_DATE", 0)) + ", levels" + levels);
    }

    /**
     * Counts loaded past frames; null slots and frames in any other state are skipped.
     */
    private static int loaded(MeteorApplication app) {
        int n = 0;
        for (MeteorImage mi : app.getImages()) {
            if (mi != null && mi.getState() == MeteorImage.State.SUCCESS) n++;
        }
        return n;
    }

    /** Runs the main looper's due tasks until done holds, for a minute at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after the looper has run its due tasks, so a single round can finish the
            // wait without sleeping.
            if (done.getAsBoolean()) return;
            Thread.sleep(500);
        }
        System.out.println("Gave up waiting after a minute");
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw.
     */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void save(Bitmap b, String name) throws Exception {
        File f = new File(SCREENS, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value has no effect on the result.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + f + " (" + b.getWidth() + " x " + b.getHeight() + ")");
    }
}
