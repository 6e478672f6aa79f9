/*
 * Renders a home-screen radar widget to a Bitmap. It inflates a layout chosen from the orientation
 * setting or the aspect ratio, applies theme colors and pen widths, and draws six forecast cloud
 * icons from the future levels. Latitude and longitude are projected into radar-image pixels
 * through a shared static Geo anchored at the radar's top-left corner. The radar pixel color at
 * the user's spot and at each listed city is mapped to a level bucket, and that bucket colors the
 * position marker, map border and city marks. Last, the view is measured to the requested dp size,
 * laid out and drawn onto an ARGB_8888 bitmap.
 */
package org.velrolia.meteor.wg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.ColorUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.velrolia.component.VectorDrawableAndro;
import org.velrolia.meteor.CircularPixelImageView;
import org.velrolia.meteor.Geo;
import org.velrolia.meteor.MeteorConstants;
import org.velrolia.meteor.R;
import org.velrolia.meteor.WidgetPositionView;

import timber.log.Timber;

@SuppressWarnings("ResourceType")
public class MeteorWidgetGenerator {

    /**
     * Width/height ratio cut-offs used only for AUTO orientation; see the layout choice in
     * generateWidgetBitmap.
     */
    public static final float PORTRAIT_EXTRA_RATIO = 0.9F;
    public static final float LAND_RATIO = 1.3F;
    public static final float LAND_EXTRA_RATIO = 1.8F;
    /**
     * Foreground and background colors that swap roles between the LIGHT theme and every other
     * theme.
     */
    public static int COLOR_DARK = 0xFF121212;
    public static int COLOR_LIGHT = 0xFFFFFFFF;
    /**
     * Exact ARGB values compared with radar pixels; mapToLevel returns the matching index 0..15,
     * which DBZ_MAP then turns into a bucket.
     */
    static int[] DBZ_COLORS = {
            0x00000000,
            0xFF380070,
            0xFF3000A8,
            0xFF0000FC,
            0xFF006CC0,
            0xFF00A000,
            0xFF00BC00,
            0xFF34D800,
            0xFF9CDC00,
            0xFFE0DC00,
            0xFFFCB000,
            0xFFFC8400,
            0xFFFC5800,
            0xFFFC0000,
            0xFFA00000,
            0xFFA00000,
    };
    /**
     * One color per bucket 0..5, indexed by a DBZ_MAP result; bucket 0 is fully transparent.
     */
    static int[] DBZ_COLORS_DARK = {
            0x00000000,
            0xFF3A00EA,
            0xFF0EAA00,
            0xFFF88C00,
            0xFFEE0000,
            0xFF000000
    };
    /**
     * Maps a DBZ_COLORS index (0..15) to a bucket 0..5, three indices per bucket. Example: pixel
     * 0xFF00BC00 is index 6, bucket 2, color 0xFF0EAA00.
     */
    static int[] DBZ_MAP = {0,
            1, 1, 1, //LOW
            2, 2, 2, //MID
            3, 3, 3, //HIGH
            4, 4, 4, //EXTREME
            5, 5, 5
    };
    /**
     * 24-hour hours:minutes text for the time label.
     */
    private static DateFormat dfTo = new SimpleDateFormat("HH:mm");

    /**
     * endPoints is the bottom-right radar corner projected with the same Geo, i.e. the full extent
     * that locationToPoint scales down to the bitmap size.
     */
    private static Geo geo = new Geo(MeteorConstants.RADAR_TOP_LEFT.getLatitude(), MeteorConstants.RADAR_TOP_LEFT.getLongitude(), 14);
    private static int[] endPoints = geo.projectLocation(MeteorConstants.RADAR_BOTTOM_RIGHT.getLatitude(), MeteorConstants.RADAR_BOTTOM_RIGHT.getLongitude());
    /**
     * Path names in the ic_cloud_full2 vector; getImageLevel styles every one, either emphasized
     * or faint.
     */
    String[] ELEMENTS = {
            "wgf_cloud", "wgf9", "wgf8", "wgf7", "wgf6", "wgf5", "wgf4", "wgf3", "wgf2", "wgf1",
    };
    /**
     * Indexed by bucket through VISIBLES, these list the paths emphasized for that bucket, 0, 2,
     * 4, 6, 8 and then all 10 of ELEMENTS.
     */
    String[] VISIBLE0 = {};
    String[] VISIBLE1 = {"wgf_cloud", "wgf5"};
    String[] VISIBLE2 = {"wgf_cloud", "wgf6", "wgf5", "wgf4"};
    String[] VISIBLE3 = {"wgf_cloud", "wgf7", "wgf6", "wgf5", "wgf4", "wgf3"};
    String[] VISIBLE4 = {"wgf_cloud", "wgf8", "wgf7", "wgf6", "wgf5", "wgf4", "wgf3", "wgf2"};
    String[] VISIBLE5 = {"wgf_cloud", "wgf9", "wgf8", "wgf7", "wgf6", "wgf5", "wgf4", "wgf3", "wgf2", "wgf1"};
    /**
     * CITIES and CITIES_LOC are parallel arrays: entry i in each describes the same city, as a
     * path name in ic_wg2_map and as {lat, lon}.
     */
    String[] CITIES = {"map_usti", "map_liberec", "map_hradec", "map_pardubice", "map_olomouc", "map_zlin", "map_budejovice", "map_plzen", "map_praha", "map_brno", "map_ostrava"};
    Double[][] CITIES_LOC = {
            {50.6604875, 14.0406928}, // "map_usti"
            {50.7699972, 15.0584492}, // "map_liberec"
            {50.2092283, 15.8327683}, // "map_hradec"
            {50.0378047, 15.7772939}, // "map_pardubice"
            {49.5938686, 17.2508706}, // "map_olomouc"
            {49.2266542, 17.6663339}, // "map_zlin"
            {48.9744689, 14.4743419}, // "map_budejovice"
            {49.7477831, 13.3783489}, // "map_plzen"
            {50.0835494, 14.4341414}, // "map_praha"
            {49.2002211, 16.6078411}, // "map_brno"
            {49.8346453, 18.2820442}, // "map_ostrava"
    };
    String MAP_BORDER = "map_border";
    String[][] VISIBLES = {VISIBLE0, VISIBLE1, VISIBLE2, VISIBLE3, VISIBLE4, VISIBLE5};
    private Context context;
    public MeteorWidgetGenerator(Context ctx) {
        context = ctx;
    }

    /**
     * width and height are in dp and loc is {lat, lon} or null. data must not be null, since its
     * pixels are read, and future needs at least six entries when showFuture is on and loc is set.
     */
    public Bitmap generateWidgetBitmap(
            Bitmap data, int[] future, int width, int height, Date date, Double[] loc, WidgetParams wgparams) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int wlayout;
        // With AUTO, e.g. 200x110 dp gives 1.82, at least 1.8, so the wide landscape layout is
        // used; 100x100 gives 1.0 and falls through to portrait.
        float currentRatio = ((float) width) / height;
        switch (wgparams.orientation) {
            case PORTRAIT:
                wlayout = R.layout.wg2v4_portrait;
                break;
            case PORTRAIT_EXTRA:
                wlayout = R.layout.wg2v4_portrait_extra;
                break;
            case LANDSCAPE:
                wlayout = R.layout.wg2v4_land;
                break;
            case LANDSCAPE_WIDE:
                wlayout = R.layout.wg2v4_land_extra;
                break;
            default:
                if (currentRatio <= PORTRAIT_EXTRA_RATIO) {
                    wlayout = R.layout.wg2v4_portrait_extra;
                } else if (currentRatio >= LAND_EXTRA_RATIO) {
                    wlayout = R.layout.wg2v4_land_extra;
                } else if (currentRatio >= LAND_RATIO) {
                    wlayout = R.layout.wg2v4_land;
                } else {
                    wlayout = R.layout.wg2v4_portrait;
                }
        }
        // Turning off the forecast forces the plain portrait layout whatever the orientation or
        // ratio.
        if (!wgparams.showFuture) {
            wlayout = R.layout.wg2v4_portrait;
        }
        View cv = inflater.inflate(wlayout, null);

        TextView time = (TextView) cv.findViewById(R.id.time);
        WidgetPositionView posw = (WidgetPositionView) cv
                .findViewById(R.id.position);
        AppCompatImageView map = (AppCompatImageView) cv
                .findViewById(R.id.map);

        AppCompatImageView f1 = (AppCompatImageView) cv.findViewById(R.id.f1);
        AppCompatImageView f2 = (AppCompatImageView) cv.findViewById(R.id.f2);
        AppCompatImageView f3 = (AppCompatImageView) cv.findViewById(R.id.f3);
        AppCompatImageView f4 = (AppCompatImageView) cv.findViewById(R.id.f4);
        AppCompatImageView f5 = (AppCompatImageView) cv.findViewById(R.id.f5);
        AppCompatImageView f6 = (AppCompatImageView) cv.findViewById(R.id.f6);
        AppCompatImageView l1 = (AppCompatImageView) cv.findViewById(R.id.l1);
        AppCompatImageView l2 = (AppCompatImageView) cv.findViewById(R.id.l2);
        AppCompatImageView l3 = (AppCompatImageView) cv.findViewById(R.id.l3);
        AppCompatImageView l4 = (AppCompatImageView) cv.findViewById(R.id.l4);
        AppCompatImageView l5 = (AppCompatImageView) cv.findViewById(R.id.l5);
        AppCompatImageView l6 = (AppCompatImageView) cv.findViewById(R.id.l6);

        AppCompatImageView settings = (AppCompatImageView) cv.findViewById(R.id.settings);
        View futureHolder = cv.findViewById(R.id.future);
        int bgRes;
        int bgColor, fgColor;
        // LIGHT draws dark on white; DARK and any other theme draw white on dark.
        switch (wgparams.theme) {
            case LIGHT:
                fgColor = MeteorWidgetGenerator.COLOR_DARK;
                bgColor = MeteorWidgetGenerator.COLOR_LIGHT;
                bgRes = R.drawable.wg_bg_light;
                break;
            default:
                fgColor = MeteorWidgetGenerator.COLOR_LIGHT;
                bgColor = MeteorWidgetGenerator.COLOR_DARK;
                bgRes = R.drawable.wg_bg_dark;
                break;
        }
        cv.setBackgroundResource(bgRes);
        Drawable bgd = cv.getBackground();
        // backgrounAlpha is a 0..1 fraction; the default 0.25 becomes (int) 63.75 = 63 out of 255.
        bgd.setAlpha((int) (255 * wgparams.backgrounAlpha));

        // defaultLine follows the chosen pen; normalLine is the NORMAL pen capped at defaultLine,
        // so THIN also thins the labels and settings icon while BOLD leaves them normal.
        float defaultLine = TypedValue.applyDimension(wgparams.lineWidth.unit, wgparams.lineWidth.weight, getResources().getDisplayMetrics());
        float normalLine = TypedValue.applyDimension(PenSize.NORMAL.unit, PenSize.NORMAL.weight, getResources().getDisplayMetrics());
        if (defaultLine < normalLine) {
            normalLine = defaultLine;
        }
        // The forecast strip is shown only with a location; otherwise the whole future holder is
        // removed from layout.
        if (wgparams.showFuture && loc != null) {
            f1.setImageDrawable(getImageLevel(fgColor, bgColor, future[0], defaultLine, wgparams.theme));
            f2.setImageDrawable(getImageLevel(fgColor, bgColor, future[1], defaultLine, wgparams.theme));
            f3.setImageDrawable(getImageLevel(fgColor, bgColor, future[2], defaultLine, wgparams.theme));
            f4.setImageDrawable(getImageLevel(fgColor, bgColor, future[3], defaultLine, wgparams.theme));
            f5.setImageDrawable(getImageLevel(fgColor, bgColor, future[4], defaultLine, wgparams.theme));
            f6.setImageDrawable(getImageLevel(fgColor, bgColor, future[5], defaultLine, wgparams.theme));


            l1.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_10, fgColor, normalLine));
            l2.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_20, fgColor, normalLine));
            l3.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_30, fgColor, normalLine));
            l4.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_40, fgColor, normalLine));
            l5.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_50, fgColor, normalLine));
            l6.setImageDrawable(createLabelDrawable(R.drawable.ic_cloud_60, fgColor, normalLine));
        } else {
            futureHolder.setVisibility(View.GONE);
        }
        CircularPixelImageView dataView = (CircularPixelImageView) cv.findViewById(R.id.image);

        dataView.setBitmapSource(data);
        dataView.setAlpha(wgparams.radarAlpha);

        Integer mapColor = null;
        Point p = null;
        if (loc != null) {
            // locationToPoint scales to this bitmap's own size, so the point indexes data
            // directly; it is null when the spot is outside the radar area.
            p = locationToPoint(loc[0], loc[1], data.getWidth(), data.getHeight());
        }
        if (p != null) {
            int locationLevelColor = data.getPixel(p.x, p.y);
            // A zero pixel is transparent, the same as DBZ_COLORS[0]; the marker then uses the
            // plain foreground and mapColor stays null.
            if (locationLevelColor == 0) {
                posw.setPositionColor(fgColor);
            } else {
                // mapColor is kept so the map border below takes the same level color as the
                // marker.
                mapColor = DBZ_COLORS_DARK[DBZ_MAP[mapToLevel(locationLevelColor)]];

                if (wgparams.theme == WidgetTheme.LIGHT) {
                    posw.setPositionBgColor(bgColor);
                    posw.setPositionColor(mapColor);
                } else {
                    posw.setPositionBgColor(mapColor);
                    posw.setPositionColor(fgColor);
                }
            }
            posw.setPosition(p);
            // w is the same value as defaultLine; the marker halo is drawn twice as wide behind
            // it.
            float w = TypedValue.applyDimension(wgparams.lineWidth.unit, wgparams.lineWidth.weight, getResources().getDisplayMetrics());
            float bgW = 2.0F * w;
            posw.setPositionWidth(w);
            posw.setPositionBgWidth(bgW);
            posw.setAlpha(0.5F);
            posw.invalidate();
        } else {
            posw.setVisibility(View.GONE);
        }

        settings.setImageDrawable(getSettingsDrawable(fgColor, normalLine, mapColor));
        map.setImageDrawable(getMapDrawable(fgColor, bgColor, defaultLine, mapColor, data, wgparams.theme));
        if (time != null) {
            if (date != null) {
                time.setText(dfTo.format(date));
                time.setTextColor(fgColor);
            } else {
                time.setVisibility(View.GONE);
            }
        }

        // dp are converted to pixels and truncated to int before measuring.
        final int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        final int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        // Width is exact, but height is allowed up to one pixel more than requested, so a layout
        // that needs extra room reports heightPx + 1 and triggers the second pass.
        cv.measure(View.MeasureSpec
                        .makeMeasureSpec(
                                widthPx,
                                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx + 1,
                        View.MeasureSpec.AT_MOST));
        int mW = cv.getMeasuredWidth();
        int mH = cv.getMeasuredHeight();

        // The second pass fixes the height exactly and lets the width shrink instead.
        if (mH > heightPx) { //too tall, measure again with exact height
            cv.measure(View.MeasureSpec
                            .makeMeasureSpec(
                                    widthPx,
                                    View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(heightPx,
                            View.MeasureSpec.EXACTLY));
            mW = cv.getMeasuredWidth();
            mH = cv.getMeasuredHeight();
        }
        Timber.d("MEASURED %sx%s", mW, mH);
        // The view is never attached to a window, so it must be laid out by hand at its measured
        // size before it can draw.
        cv.layout(0, 0, mW,
                mH);
        Bitmap bitmap = Bitmap.createBitmap(mW,
                mH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cv.draw(canvas);

        return bitmap;
    }

    /**
     * Linear search for an exact color match; any color not in DBZ_COLORS gives 0, the same as a
     * transparent pixel.
     */
    private int mapToLevel(int locationLevelColor) {
        for (int i = 0; i < DBZ_COLORS.length; i++) {
            if (DBZ_COLORS[i] == locationLevelColor) {
                return i;
            }
        }
        return 0;
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Strokes the path named "settings" with the given color and width.
     */
    private Drawable getSettingsDrawable(int color, float line, Integer bg) {

        VectorDrawableAndro ret = VectorDrawableAndro.create(getResources(), R.drawable.ic_settings_wire_24dp, null);
        VectorDrawableAndro.PathParams pp = new VectorDrawableAndro.PathParams(color, line);
        ret.addPathParams("settings", pp);
        return ret;
    }

    /**
     * The border path gets the location's level color with a 2x halo when there is one, else the
     * plain foreground stroke shared with rain-free cities.
     */
    private Drawable getMapDrawable(int fgColor, int bgColor, float line, Integer currentColor, Bitmap data, WidgetTheme theme) {
        VectorDrawableAndro ret = VectorDrawableAndro.create(getResources(), R.drawable.ic_wg2_map, null);
        VectorDrawableAndro.PathParams ppNo = new VectorDrawableAndro.PathParams(fgColor, line);
        if (currentColor != null) {
            Integer borderFg = theme == WidgetTheme.LIGHT ? currentColor : fgColor;
            Integer borderBg = theme == WidgetTheme.LIGHT ? bgColor : currentColor;
            Float borderWidth = line;
            Float borderBgWidth = 2.0F * line;
            VectorDrawableAndro.PathParams pp = new VectorDrawableAndro.PathParams(borderFg, borderBg, borderWidth, borderBgWidth);
            ret.addPathParams(MAP_BORDER, pp);
        } else {
            ret.addPathParams(MAP_BORDER, ppNo);
        }

        // Each city is checked against the radar pixel at its own spot, so several cities can show
        // different buckets at the same time.
        for (int i = 0; i < CITIES.length; i++) {
            String name = CITIES[i];
            Double[] loc = CITIES_LOC[i];
            Point p = locationToPoint(loc[0], loc[1], data.getWidth(), data.getHeight());
            int locationLevelColor = data.getPixel(p.x, p.y);
            if (locationLevelColor != 0) {
                int mapColor = DBZ_COLORS_DARK[DBZ_MAP[mapToLevel(locationLevelColor)]];


                Integer cityFg = mapColor;
                Integer cityBg = theme == WidgetTheme.LIGHT ? bgColor : fgColor;
                Float cityWidth = line;
                // City halos are 2.5x the line width, wider than the 2x border halo.
                Float cityBgWidth = 2.5F * line;

                VectorDrawableAndro.PathParams pp = new VectorDrawableAndro.PathParams(cityFg, cityBg, cityWidth, cityBgWidth);
                ret.addPathParams(name, pp);
            } else {
                ret.addPathParams(name, ppNo);
            }
        }
        return ret;
    }

    /**
     * Recolors the "wgf_num" path of the given label drawable.
     */
    public Drawable createLabelDrawable(int res, int fg, float line) {
        VectorDrawableAndro.PathParams pp = new VectorDrawableAndro.PathParams(fg, line);
        VectorDrawableAndro ret = VectorDrawableAndro.create(getResources(), res, null);
        ret.addPathParams("wgf_num", pp);
        return ret;
    }

    /**
     * Negative levels become 0, and level must be at most 15 to index DBZ_MAP. Example: level 8 is
     * bucket 3, so six paths are emphasized in 0xFFF88C00 and the other four of ELEMENTS are drawn
     * faint.
     */
    public Drawable getImageLevel(int fgColor, int bgColor, int level, float line, WidgetTheme theme) {
        if (level < 0) {
            level = 0;
        }
        int mLevel = DBZ_MAP[level];

        VectorDrawableAndro ret = VectorDrawableAndro.create(getResources(), R.drawable.ic_cloud_full2, null);
        String[] visibles = VISIBLES[mLevel];
        Set<String> visiblesSet = new HashSet<>();
        visiblesSet.addAll(Arrays.asList(visibles));

        // Faint paths keep the foreground hue at alpha 32 of 255.
        VectorDrawableAndro.PathParams ppInvisible = new VectorDrawableAndro.PathParams(ColorUtils.setAlphaComponent(fgColor, 32), line);
        for (String s : ELEMENTS) {
            VectorDrawableAndro.PathParams pp;
            if (visiblesSet.contains(s)) {
                int levelColor = DBZ_COLORS_DARK[mLevel];
                // LIGHT strokes the level color over a background-colored halo; other themes
                // stroke the foreground over a level-colored halo. The halo is always twice the
                // line width.
                pp = new VectorDrawableAndro.PathParams(theme == WidgetTheme.LIGHT ? levelColor : fgColor, theme == WidgetTheme.LIGHT ? bgColor : levelColor, line, line * 2.0F);
            } else {
                pp = ppInvisible;
            }
            ret.addPathParams(s, pp);
        }
        return ret;
    }

    /**
     * Scales the Geo projection by bitmap size over projected extent. With made-up numbers, an
     * extent of 2000 and width 500 turn projected x 1000 into round(1000 * 0.25) = 250. Points
     * outside [0,width) x [0,height) give null.
     */
    public static Point locationToPoint(double lat, double lon, int width, int height) {
        int[] points = geo.projectLocation(lat, lon);

        int x = (int) Math.round(points[0] * (((double) width) / endPoints[0]));
        int y = (int) Math.round(points[1] * (((double) height) / endPoints[1]));
        if (x >= 0 && y >= 0 && x < width && y < height) {
            return new Point(x, y);
        } else {
            Timber.w("Location is from outside covered area");
        }
        return null;
    }

    /**
     * Stroke widths in dp; applyDimension turns them into pixels for the current display.
     */
    public enum PenSize {
        THIN(0.7F, TypedValue.COMPLEX_UNIT_DIP),
        NORMAL(1.0F, TypedValue.COMPLEX_UNIT_DIP),
        BOLD(1.5F, TypedValue.COMPLEX_UNIT_DIP),
        EXTRABOLD(2.0F, TypedValue.COMPLEX_UNIT_DIP);

        float weight;
        int unit;


        PenSize(float weight, int unit) {
            this.weight = weight;
            this.unit = unit;
        }
    }

    /**
     * AUTO picks a layout from the aspect ratio; the other values name one layout each.
     */
    public enum WidgetOrientation {
        AUTO, PORTRAIT, PORTRAIT_EXTRA, LANDSCAPE, LANDSCAPE_WIDE
    }

    public enum WidgetTheme {DARK, LIGHT}

    /**
     * Serializable holder of widget settings; the defaults are AUTO, DARK, 25% background, 75%
     * radar, NORMAL pen, forecast shown.
     */
    public static class WidgetParams implements Serializable {
        public WidgetOrientation orientation = WidgetOrientation.AUTO;
        public WidgetTheme theme = WidgetTheme.DARK;
        public float backgrounAlpha = 0.25F;
        public float radarAlpha = 0.75F;
        public PenSize lineWidth = PenSize.NORMAL;
        public boolean showFuture = true;
    }

}
