/*
 * Keeps the last downloaded meteor thumbnail and per-widget settings, and turns them into
 * home-screen widget views. loadMeteorThumbData downloads a thumbnail, writes its PNG to a file
 * and writes its levels, date, location and validity to shared preferences. getLastMeteorThumb
 * reads them back, getWidgetBitmap hands them to MeteorWidgetGenerator, and updateWidgetUI places
 * the result in RemoteViews sized from the launcher options or a per-widget preferred size.
 * updateWidgetIfNeeded renders at once while the stored data is inside its validity window and
 * otherwise starts MeteorWidgetService. Access to the data file and to both data and configuration
 * preferences goes through the class lock, and scheduleUpdateAlarm sets the next update alarm with
 * doubling delays for short waits.
 */
package org.velrolia.meteor.wg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.velrolia.meteor.JsonDeserializer;
import org.velrolia.meteor.Meteor;
import org.velrolia.meteor.MeteorApplication;
import org.velrolia.meteor.MeteorLoader2;
import org.velrolia.meteor.MeteorThumb;
import org.velrolia.meteor.R;

import timber.log.Timber;

public class MeteorWidgetManager {
    /**
     * Three separate preference files: downloaded thumbnail data, per-widget JSON configuration,
     * and alarm retry state.
     */
    private static final String METEOR_WIDGET_DATA = "METEOR_WIDGET_DATA";
    private static final String METEOR_WIDGET_CONFIG = "METEOR_WIDGET_CONFIG";
    private static final String METEOR_WIDGET_MANAGEMENT = "METEOR_WIDGET_MANAGEMENT";

    /**
     * Six future level values, one key each, read back in this same order into a six-element
     * array.
     */
    private static final String PREF_F10 = "PREF_F10";
    private static final String PREF_F20 = "PREF_F20";
    private static final String PREF_F30 = "PREF_F30";
    private static final String PREF_F40 = "PREF_F40";
    private static final String PREF_F50 = "PREF_F50";
    private static final String PREF_F60 = "PREF_F60";
    private static final String PREF_DATE = "PREF_DATE";
    /**
     * Coordinates are stored as longs in millionths of a degree, and both keys are written or
     * removed together.
     */
    private static final String PREF_LAT = "PREF_LAT";
    private static final String PREF_LON = "PREF_LON";
    private static final String PREF_SIZE = "PREF_SIZE";
    private static final String PREF_LOAD_TIME = "PREF_LOAD_TIME";
    /**
     * Validity treats this value as a span of milliseconds added to PREF_LOAD_TIME, not as an
     * absolute time.
     */
    private static final String PREF_VALID_UNTIL = "PREF_VALID_UNTIL";
    private static final String PREF_RETRY = "PREF_RETRY";

    /**
     * Delays at or below this 10 000 ms are treated as retries by scheduleUpdateAlarm.
     */
    private static final long MIN_RETRY_MS = 1000 * 10L;

    /**
     * If nothing is stored (getLastMeteorThumb returns null) or reading fails, every value not yet
     * read stays null and the generator is still called with those nulls.
     */
    private static Bitmap getWidgetBitmap(Context ctx, int width, int height, MeteorWidgetGenerator.WidgetParams renderParams) {
        Bitmap data = null;
        int[] future = null;
        Date date = null;
        Double[] loc = null;
        try {
            MeteorThumb mt = getLastMeteorThumb(ctx);
            future = mt.getFutureLevels();
            data = BitmapFactory.decodeByteArray(mt.getPngImage(), 0, mt.getPngImage().length);
            date = mt.getDate();
            loc = mt.getLocation();
        } catch (Exception e) {
            Timber.e(e, "Error getting thumb");
        }
        MeteorWidgetGenerator mwg = new MeteorWidgetGenerator(ctx);
        return mwg.generateWidgetBitmap(data, future, width, height, date, loc, renderParams);


    }


    public static Double[] getMockLocation() {
        return new Double[]{49.9476117, 15.8113224};
    }

    /**
     * Renders from whatever data is stored without checking its validity; updateWidgetIfNeeded is
     * the caller that makes that check.
     */
    public static void updateWidgetUI(Context ctx, int appWidgetId) {

        Timber.d("Rendering widget ID=%s", appWidgetId);
        MeteorWidgetConfig mwc = getWidgetConfiguration(ctx, appWidgetId);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.wg2_root);
        int w, h;
        WidgetDimensions wd = getWidgetDimensions(ctx, appWidgetId);
        if (wd == null) {
            // No size from the launcher: the provider's minimum size (appwidget_provider.xml).
            wd = new WidgetDimensions(180, 110, 180, 110);
        }
        boolean landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // A preferred size from the widget's configuration overrides the launcher size; otherwise
        // the current orientation chooses between the portrait and landscape dimensions.
        if (mwc.preferedSize != null) {
            w = mwc.preferedSize.w;
            h = mwc.preferedSize.h;
        } else {
            if (landscape) {
                w = wd.widthLandDp;
                h = wd.heightLandDp;
            } else {
                w = wd.widthDp;
                h = wd.heightDp;
            }
        }


        Bitmap b = getWidgetBitmap(ctx, w, h, mwc.renderParams);

        views.setImageViewBitmap(R.id.wgimage, b);

        Intent defineIntent = new Intent(ctx, Meteor.class);
        // Using the widget ID as request code gives each widget its own PendingIntent instead of
        // all widgets sharing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
                appWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wgwrapper, pendingIntent);

        views.setOnClickPendingIntent(R.id.wgsettings, MeteorWidgetSettingsActivity.start(ctx, appWidgetId));


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Timber.i("WG UPDATED");

    }

    private static void saveImage(Context ctx, Bitmap b) {
        try {
            File dir = new File(ctx.getFilesDir().getAbsolutePath() + "/" + "shared");
            if (!dir.exists()) {
                dir.mkdir();
            }
            b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "widget.png")));
        } catch (Exception e) {
            Timber.e(e, "Error saving image");
        }
    }


    /**
     * Launcher-reported widget size in dp for portrait and landscape, filled by
     * extractWidgetDimensions.
     */
    public static class WidgetDimensions {
        int widthDp;
        int heightDp;
        int widthLandDp;
        int heightLandDp;

        public WidgetDimensions(int width, int height, int widthLandDp, int heightLandDp) {
            this.widthDp = width;
            this.heightDp = height;
            this.widthLandDp = widthLandDp;
            this.heightLandDp = heightLandDp;
        }

        @Override
        public String toString() {
            return "WidgetDimensions{" +
                    "widthDp=" + widthDp +
                    ", heightDp=" + heightDp +
                    ", widthLandDp=" + widthLandDp +
                    ", heightLandDp=" + heightLandDp +
                    '}';
        }
    }

    /**
     * Returns null below Jelly Bean, where no options bundle is read, or when the launcher has not
     * reported a size; updateWidgetUI then falls back to 180 by 110.
     */
    public static WidgetDimensions getWidgetDimensions(Context ctx, int wgId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        Bundle bundle = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { //Jelly Bean adds additional parameters to the widget options so that we can know how large our widget is.
            bundle = manager.getAppWidgetOptions(wgId);

        }

        return extractWidgetDimensions(bundle);
    }


    /**
     * Blocks the calling thread on the download through blockingGet. As a static synchronized
     * method it holds the same class lock as getLastMeteorThumb, so a render never reads the file
     * and preferences in the middle of a rewrite. A failing download throws before the file or
     * preferences are touched. Returns the thumbnail's next-update value, which is also stored as
     * PREF_VALID_UNTIL.
     */
    public static synchronized long loadMeteorThumbData(Context ctx, Double lat, Double lon) throws Exception {

        MeteorLoader2 ml = new MeteorLoader2(ctx, MeteorApplication.getInstance().getInstId());

        MeteorThumb mt = ml.downloadThumb(lat, lon).blockingGet();
        File f = getThumbFile(ctx);
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(mt.getPngImage());
        fos.close();
        SharedPreferences preferences = ctx.getSharedPreferences(METEOR_WIDGET_DATA, Context.MODE_PRIVATE);
        int[] l = mt.getFutureLevels();
        // Indexes 0 to 5 of the levels array are read, so a shorter array throws here before
        // anything is applied; PREF_SIZE records the PNG length so the reader knows how many bytes
        // to take.
        SharedPreferences.Editor e = preferences.edit().putInt(PREF_F10, l[0]).putInt(PREF_F20, l[1]).putInt(PREF_F30, l[2]).putInt(PREF_F40, l[3]).putInt(PREF_F50, l[4]).putInt(PREF_F60, l[5]).putLong(PREF_DATE, mt.getDate().getTime())
                .putInt(PREF_SIZE, mt.getPngImage().length).putLong(PREF_LOAD_TIME, System.currentTimeMillis())
                .putLong(PREF_VALID_UNTIL, mt.getNextQ());
        if (lat != null && lon != null) {
            // Example: latitude 49.9476117 is stored as 49947611; the cast drops digits beyond the
            // sixth decimal.
            e = e.putLong(PREF_LAT, lat != null ? (long) (lat * 1000000) : null).putLong(PREF_LON, (lon != null ? (long) (lon * 1000000) : null));
        } else {
            e = e.remove(PREF_LAT).remove(PREF_LON);
        }
        e.apply();


        return mt.getNextQ();
    }

    /**
     * With nothing stored both values are 0, so the window is empty and updateWidgetIfNeeded takes
     * the service route.
     */
    public static Validity dataValidity(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(METEOR_WIDGET_DATA, Context.MODE_PRIVATE);
        return new Validity(preferences.getLong(PREF_LOAD_TIME, 0), preferences.getLong(PREF_VALID_UNTIL, 0));
    }

    /**
     * Returns true when the data was stale and MeteorWidgetService was started instead; the listed
     * widgets are then not redrawn by this call.
     */
    public static boolean updateWidgetIfNeeded(Context ctx, int... wgIds) {
        Validity valid = dataValidity(ctx);
        boolean async = !valid.isWithinWindow(System.currentTimeMillis());
        if (async) {
            MeteorWidgetService.start(ctx);
        } else {
            for (int wgid : wgIds) {
                updateWidgetUI(ctx, wgid);
            }
        }
        return async;
    }

    /**
     * Returns null while PREF_SIZE is 0, the state before any successful load. Missing level keys
     * come back as -1, and a missing or zero date as null.
     */
    private static MeteorThumb getLastMeteorThumb(Context ctx) throws Exception {
        MeteorThumb mt = null;
        synchronized (MeteorWidgetManager.class) {
            SharedPreferences p = ctx.getSharedPreferences(METEOR_WIDGET_DATA, Context.MODE_PRIVATE);
            int size = p.getInt(PREF_SIZE, 0);
            if (size == 0) {
                return null;
            }

            byte[] imageData = new byte[size];
            FileInputStream fis = new FileInputStream(getThumbFile(ctx));
            fis.read(imageData);
            fis.close();

            int[] levels = new int[]{
                    p.getInt(PREF_F10, -1)
                    , p.getInt(PREF_F20, -1)
                    , p.getInt(PREF_F30, -1)
                    , p.getInt(PREF_F40, -1)
                    , p.getInt(PREF_F50, -1)
                    , p.getInt(PREF_F60, -1)};

            Double[] loc = null;
            if (p.contains(PREF_LAT) && p.contains(PREF_LON)) {
                loc = new Double[2];
                // Reverses the micro-degree storage: 49947611 becomes 49.947611.
                double d = p.getLong(PREF_LAT, 0);
                d = d / 1000000;
                loc[0] = d;
                d = p.getLong(PREF_LON, 0);
                d = d / 1000000;
                loc[1] = d;

            }
            long ts = p.getLong(PREF_DATE, 0);
            Date d = null;
            if (ts > 0) {
                d = new Date(ts);
            }

            mt = MeteorThumb.create(imageData, levels, d, loc);

        }
        return mt;
    }

    private static File getThumbFile(Context ctx) {
        return new File(ctx.getFilesDir(), "thumb.png");
    }

    /**
     * Portrait pairs the minimum width with the maximum height, and landscape pairs the maximum
     * width with the minimum height. Only the portrait pair is checked: if either is 0 or missing
     * the result is null, while the landscape values may still be 0.
     */
    public static WidgetDimensions extractWidgetDimensions(Bundle opts) {
        if (opts == null) return null;
        int widthDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int heightDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        int widthLandDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        int heightLandDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        if (widthDp <= 0 || heightDp <= 0) {
            return null;
        } else {
            return new WidgetDimensions(widthDp, heightDp, widthLandDp, heightLandDp);
        }
    }

    public static void checkWidgetUpToDate(Context context, long wgid) {
    }


    /**
     * Each widget's config is a JSON string under its own key; an unknown widget gets a default
     * config with default render parameters and no preferred size.
     */
    public static synchronized MeteorWidgetConfig getWidgetConfiguration(Context ctx, long widgetId) {
        SharedPreferences preferences = ctx.getSharedPreferences(METEOR_WIDGET_CONFIG, Context.MODE_PRIVATE);
        JsonDeserializer json = new JsonDeserializer();
        String s = preferences.getString(getPrefKey(widgetId), null);
        if (s != null) {
            return json.deserialize(s, MeteorWidgetConfig.class);
        } else {
            return new MeteorWidgetConfig();
        }
    }

    /**
     * Saves, then redraws the widget at once, or starts the service if the data is stale, so new
     * settings show without waiting for the next alarm.
     */
    public static synchronized void updateWidgetSettings(Context ctx, int appWidgetId, MeteorWidgetConfig config) {
        SharedPreferences preferences = ctx.getSharedPreferences(METEOR_WIDGET_CONFIG, Context.MODE_PRIVATE);
        JsonDeserializer json = new JsonDeserializer();
        preferences.edit().putString(getPrefKey(appWidgetId), json.serialize(config)).apply();

        updateWidgetIfNeeded(ctx, appWidgetId);
    }

    /**
     * Widget 7 maps to the key widget_7.
     */
    private static String getPrefKey(long widgetId) {
        return "widget_" + widgetId;
    }


    /**
     * Stored as JSON per widget; a null preferedSize means the launcher-reported size is used.
     */
    public static class MeteorWidgetConfig implements Serializable {
        public MeteorWidgetGenerator.WidgetParams renderParams = new MeteorWidgetGenerator.WidgetParams();

        public Size preferedSize = null;
    }

    /**
     * Text form is width, SPILTTER, height: Size(320, 180) gives 320x180.
     */
    public static class Size implements Serializable {
        public static final String SPILTTER = "x";
        public int w;
        public int h;


        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public String sizeToString() {
            return w + SPILTTER + h;
        }

        /**
         * Returns null instead of throwing for null input, a part count other than two such as 320
         * or 1x2x3, or a non-numeric part such as ax3.
         */
        public static Size parseString(String str) {
            if (str == null) return null;
            String[] arr = str.split(SPILTTER);
            if (arr.length != 2) {
                return null;
            }

            try {
                return new Size(Integer.parseInt(arr[0]), Integer.parseInt((arr[1])));
            } catch (Exception e) {
                return null;
            }

        }
    }

    /**
     * Load time ts and validity span to, both in milliseconds.
     */
    public static class Validity {
        long ts;
        long to;

        public Validity(long ts, long to) {

            this.ts = ts;
            this.to = to;
        }

        /**
         * Both ends are exclusive: loaded at 1 000 000 with a span of 60 000, times 1 000 001 to 1
         * 059 999 are inside, and a clock earlier than the load time counts as outside.
         */
        public boolean isWithinWindow(long currentTs) {
            return currentTs > ts && currentTs < ts + to;
        }
    }

    /**
     * Window length passed to setWindow, so the alarm may fire up to 30 s after its target.
     */
    private static final long SEC30 = 30 * 1000;

    /**
     * Cancelling before setting replaces any pending alarm, because the same PendingIntent from
     * MeteorWidgetProvider is used each time, so only one update alarm exists.
     */
    public static void scheduleUpdateAlarm(Context ctx, long timeMs) {
        SharedPreferences preferences = ctx.getSharedPreferences(METEOR_WIDGET_MANAGEMENT, Context.MODE_PRIVATE);
        // Short delays are treated as retries with exponential backoff
        if (timeMs <= MIN_RETRY_MS) {
            // Repeated short delays give 10 000, 20 000, 40 000 ms and so on; zero and negative
            // delays also land here, and any delay above 10 000 ms clears the counter so the next
            // retry restarts at 10 000.
            long retry = preferences.getLong(PREF_RETRY, 0);
            if (retry > 0) retry *= 2;
            else retry = MIN_RETRY_MS;
            preferences.edit().putLong(PREF_RETRY, retry).apply();
            timeMs = retry;
        } else {
            preferences.edit().remove(PREF_RETRY).apply();
        }

        // Elapsed time since boot is used, so wall-clock changes do not move the alarm, and
        // ELAPSED_REALTIME without WAKEUP does not wake a sleeping device.
        long alarmMs = SystemClock.elapsedRealtime() + timeMs;

        PendingIntent pi = MeteorWidgetProvider.getUpdateIntent(ctx);

        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pi);
        if (timeMs > 0) {
            alarm.setWindow(AlarmManager.ELAPSED_REALTIME, alarmMs, SEC30, pi);
            Timber.d("Alarm will be triggered in: %s ms", timeMs);
        } else {
            Timber.d("Alarm stopped");

        }


    }


}
