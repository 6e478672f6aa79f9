/*
 * Holds app-wide preference keys, HTTP header names, time formats and the fixed radar geometry,
 * along with small helpers that test points and tiles against that geometry. When the class loads,
 * static initializers set both date formats to UTC and build DBZ_REV, the reverse lookup from
 * colour to level index.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class MeteorConstants {

    public static final String SHARED_PREFERENCES = "meteor_settings";
    public static final String PREF_KEY_TILESERVER_URL = "edit_tileserverurl";
    public static final String PREF_KEY_TILESIZE = "list_tilesizex";
    public static final String PREF_KEY_MAPTYPE = "list_maptype";
    public static final String PREF_KEY_MAPTYPE2 = "list_maptype2";


    public static final String DEFAULT_TILESOURCE_SUBTYPE="tiles5";

    /**
     * 60*60*1000 = 3,600,000 ms, one hour.
     */
    public static final long LOCATION_MAX_AGE=60*60*1000;
    public static final long LOCATION_SMALEST_DISPLACEMENT_METERS=100;
    public static final long LOCATION_UPDATES_MIN=10*1000;

    public static final boolean DEBUG_TILES=false;

    public static final long DEFAULT_RELOAD_DELAY=1*60*1000;
    public static final String PREFIX_IMAGE="image-";
    public static final String PREFIX_FUTURE="future-";

    public static final String HEADER_STEP_MIN="X-Step-Min";
    public static final String HEADER_DATE="X-Frame-Date";

    public static final String HEADER_FUTURE_DATE="X-Future-Date";
    public static final String HEADER_FUTURE_LEVELS="X-Future-Levels";
    public static final String HEADER_NEXTQ="X-Next-Query";
    public static DateFormat dfFrom=new SimpleDateFormat("yyyyMMdd.HHmm");
    public static DateFormat dfFromTime=new SimpleDateFormat("HHmm");

    static {
        dfFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfFromTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final GeoPoint CENTER_GEO= new GeoPoint(49.741344, 15.336227);

    public static final GeoPoint RADAR_TOP_LEFT=new GeoPoint(51.452389,11.289632);
    public static final GeoPoint RADAR_BOTTOM_RIGHT=new GeoPoint(48.062307,19.613042);

    public static boolean isLocationInCoveredArea(IGeoPoint p) {
        int lat=p.getLatitudeE6();
        int lon=p.getLongitudeE6();
        // Bounds are inclusive and compared as integer microdegrees. CENTER_GEO gives lat
        // 49741344, which lies between 48062307 and 51452389, and lon 15336227, which lies between
        // 11289632 and 19613042, so it counts as covered.
        return lat<=RADAR_TOP_LEFT.getLatitudeE6() && lat>=RADAR_BOTTOM_RIGHT.getLatitudeE6()
                && lon>=RADAR_TOP_LEFT.getLongitudeE6() && lon<=RADAR_BOTTOM_RIGHT.getLongitudeE6();
    }

    /**
     * One row per zoom level starting at ZOOM_MIN, each row holding {minX, maxX, minY, maxY} in
     * tile numbers; row 0 is zoom 5.
     */
    public static int[][] CACHE_BOUNDS = {{12,22,5,15},{31,38,17,25},
            {65, 73, 39, 47},
            {133, 144, 82, 91},
            {270, 285, 168, 179},
            {543, 568, 340, 356},
            {1088, 1135, 681, 711},
            {2176, 2271, 1363, 1422}};
    public static float ZOOM_MIN=5;
    /**
     * 5 + 8 - 1 + 0.5 = 12.5, so the integer zooms 5 through 12 each have a row.
     */
    public static float ZOOM_MAX=ZOOM_MIN+CACHE_BOUNDS.length-1+.5f;
    public static int[] DBZ_COLORS = {0x00000000,0xFF380070,
            0xFF3000A8,0xFF0000FC,0xFF006CC0,0xFF00A000,
            0xFF00BC00,0xFF34D800,0xFF9CDC00,0xFFE0DC00,0xFFFCB000,0xFFFC8400,0xFFFC5800,
            0xFFFC0000,0xFFA00000,0xFFA00000,};

    public static SparseIntArray DBZ_REV=new SparseIntArray();
    static {
        for (int i = 0; i < DBZ_COLORS.length; i++) {
            // 0xFFA00000 appears at indexes 14 and 15; the later put overwrites the earlier one,
            // so that colour maps back to 15.
            DBZ_REV.put(DBZ_COLORS[i],i);
        }
    }

    public static boolean isCachable(int zoom, int x, int y) {
        if (zoom < ZOOM_MIN || zoom > ZOOM_MAX) return false;
        // The range check keeps this index within 0..7; for example, zoom 12 selects row 7, {2176,
        // 2271, 1363, 1422}, so x 2200 with y 1400 is cachable.
        int[] b = CACHE_BOUNDS[zoom - (int) ZOOM_MIN];
        if (x < b[0] || x > b[1]) return false;
        if (y < b[2] || y > b[3]) return false;
        return true;
    }


    public static final File getTilePathBase(Context ctx) {
        // Tiles are stored in a "Tiles" subfolder of the app's private files directory.
        return new File(ctx.getFilesDir(), "Tiles");
    }
}
