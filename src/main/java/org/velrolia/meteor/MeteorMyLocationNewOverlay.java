/*
 * Draws the device position as a layered dot (soft shadow, white ring, fgColor centre), optionally
 * with an accuracy circle and a quarter arc showing the compass heading. Positions arrive through
 * changeLocation and headings through changeOrientation; both post to the map's thread, where
 * setLocation and setCompasBearing run. setLocation stores the fix as projected pixels, which each
 * draw converts to screen pixels. Headings are smoothed by a circular rolling average, and each
 * change invalidates only the map area the marker covers.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.ColorUtils;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.PointL;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.IOverlayMenuProvider;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class MeteorMyLocationNewOverlay extends Overlay implements IMyLocationConsumer, IOverlayMenuProvider, Overlay.Snappable {

    /**
     * Diameters in dp of the shadow, white ring and coloured centre; setPointRect multiplies by
     * scale, so at density 2 the shadow is 44 px across.
     */
    private static final float LOCPOINT_INNER_DP=10;
    private static final float LOCPOINT_OUTER_DP=15;
    private static final float LOCPOINT_SHADOW_DP=22;
    public static int LINE_SIZE = 25;
    Paint gradPaint;
    private Location mLocation;
    float scale;
    int line;

    protected final Paint mPaint = new Paint();
    protected final Paint mCirclePaint = new Paint();
    /**
     * Projected pixel position of the last fix, written only by setLocation and read by every
     * method that needs screen coordinates, including getMyLocationDrawingBounds.
     */
    private final PointL mMapCoordsProjected = new PointL();
    private final Point mMapCoordsTranslated = new Point();
    protected final Bitmap mPersonBitmap;
    protected final PointF mPersonHotspot;
    private Integer rotation = null;

    private boolean mIsLocationEnabled = true;
    protected boolean mDrawAccuracyEnabled = false;

    private final Rect mMyLocationRect = new Rect();
    private final Rect mMyLocationPreviousRect = new Rect();
    private int fgColor = 0xffff0000;
    private int bgColor = 0xffffffff;
    RectF pointR=new RectF();

    /**
     * Smooths the last 20 compass readings; compasBearing holds the smoothed value last drawn, or
     * null when no arc is shown.
     */
    RollingEngle bearingAverage = new RollingEngle(20);
    Float compasBearing=null;
    private Paint compPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Smoothed headings less than this many degrees from the drawn one are ignored, limiting
     * redraws.
     */
    private  int  BEARING_DEV=5;
    private Context context;

    public MeteorMyLocationNewOverlay(Context c, Integer rotation) {
        this.rotation=rotation;
        this.context=c;
        scale=c.getResources().getDisplayMetrics().density;
        line= (int) (scale*LINE_SIZE);
        mCirclePaint.setARGB(0, 100, 100, 255);
        mCirclePaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        this.mPersonBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.point);
        // Offset of the marker centre from the bitmap's top-left corner, 30 dp on each axis, used
        // to place the redraw box.
        this.mPersonHotspot = new PointF(scale*30, scale*30);
        createGradientPaint(LOCPOINT_SHADOW_DP);
    }

    public int getFgColor() {
        return fgColor;
    }

    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override public void onDetach(final MapView mapView) {
        super.onDetach(mapView);
    }

    public void setDrawAccuracyEnabled(final boolean aDrawAccuracyEnabled) {
        this.mDrawAccuracyEnabled = aDrawAccuracyEnabled;
    }

    public boolean isDrawAccuracyEnabled() {
        return mDrawAccuracyEnabled;
    }

    protected void drawMyLocation(final Canvas canvas, final MapView mapView,
            final Location lastFix) {
        final Projection pj = mapView.getProjection();

        pj.toPixelsFromProjected(mMapCoordsProjected, mMapCoordsTranslated);

        if (mDrawAccuracyEnabled) {
            // Accuracy in metres divided by metres per pixel at this latitude and zoom gives
            // pixels; e.g. 30 m at 1.5 m/px draws a 20 px radius.
            final float radius = lastFix.getAccuracy()
                    / (float) TileSystem.GroundResolution(lastFix.getLatitude(),
                    mapView.getZoomLevel());

            mCirclePaint.setAlpha(50);
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mMapCoordsTranslated.x, mMapCoordsTranslated.y, radius,
                    mCirclePaint);
            mCirclePaint.setAlpha(150);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mMapCoordsTranslated.x, mMapCoordsTranslated.y, radius,
                    mCirclePaint);
        }

        if (compasBearing!=null) {
            drawCompass(canvas, compasBearing, mMapCoordsTranslated);
        }

        canvas.save();
        // Moves the origin to the position so the origin-centred rectangles from setPointRect land
        // on it; restore undoes this for later drawing.
        canvas.translate(mMapCoordsTranslated.x, mMapCoordsTranslated.y);
        setPointRect(LOCPOINT_SHADOW_DP);
        canvas.drawOval(pointR,gradPaint);
        setPointRect(LOCPOINT_OUTER_DP);
        pointPaint.setColor(0xffffffff);
        canvas.drawOval(pointR, pointPaint);
        setPointRect(LOCPOINT_INNER_DP);
        pointPaint.setColor(this.fgColor);
        canvas.drawOval(pointR, pointPaint);
        canvas.restore();

    }

    /**
     * Centres a square of outerDp times scale on the origin; e.g. 10 dp at density 2 gives
     * (-10,-10) to (10,10).
     */
    private void setPointRect(float outerDp) {
        float size = outerDp * scale;
        pointR.top=-size/2;
        pointR.left=-size/2;
        pointR.bottom=pointR.top+size;
        pointR.right=pointR.left+size;
    }

    /**
     * Radial gradient centred on the origin with radius half the shadow diameter: black at alpha
     * 90 out to half that radius, then fading to transparent at the edge; e.g. 22 dp at density 2
     * is solid to 11 px and gone at 22 px.
     */
    private void createGradientPaint(float shadowDp) {
        float size = shadowDp * scale;
        gradPaint=new Paint();
        gradPaint.setAntiAlias(true);
        int c=ColorUtils.setAlphaComponent(0xff000000,90);
        int[] colors=new int[] {c,c,0};
        float[] pos=new float[] {0, 0.5f, 1};
        Shader shader=new RadialGradient(0,0,size/2,colors,pos,Shader.TileMode.CLAMP);
        gradPaint.setShader(shader);
    }

    /**
     * Returns the screen rectangle the marker can cover, filling reuse or a new Rect when it is
     * null. Position comes from mMapCoordsProjected, not lastFix, which only supplies accuracy and
     * latitude.
     */
    protected Rect getMyLocationDrawingBounds(final MapView mapView, final int aZoomLevel,
            final Location lastFix, Rect reuse) {
        if (reuse == null) {
            reuse = new Rect();
        }

        // get the location on the screen
        final Projection pj = mapView.getProjection();
        pj.toPixelsFromProjected(mMapCoordsProjected, mMapCoordsTranslated);

        reuse.set(mMapCoordsTranslated.x, mMapCoordsTranslated.y,
                mMapCoordsTranslated.x + mPersonBitmap.getWidth(),
                mMapCoordsTranslated.y +
                        mPersonBitmap.getHeight());
        // Shifts the box so the hotspot sits on the position; the cast truncates, so a 60 px
        // hotspot gives (int)(-59.5) = -59.
        reuse.offset((int) (-mPersonHotspot.x + 0.5f), (int) (-mPersonHotspot.y + 0.5f));

        /*
         * To take into account the accuracy circle.
         */
        if (mDrawAccuracyEnabled) {
            final int radius = (int) Math.ceil(lastFix.getAccuracy()
                    / (float) TileSystem.GroundResolution(lastFix.getLatitude(), aZoomLevel));
            reuse.union(mMapCoordsTranslated.x - radius, mMapCoordsTranslated.y - radius,
                    mMapCoordsTranslated.x + radius, mMapCoordsTranslated.y + radius);

            // Grows the box by the outline width, at least 1 px when the stroke width is zero.
            int strokeWidth = (int) Math.ceil(mCirclePaint.getStrokeWidth() == 0 ? 1 : mCirclePaint.getStrokeWidth());
            reuse.inset(-strokeWidth, -strokeWidth);
        }

        return reuse;
    }

    @Override
    public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        if (shadow) {
            return;
        }
        if (this.mLocation != null && isMyLocationEnabled()) {
                drawMyLocation(c, mapView, this.mLocation);
        }
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        //not needed here, but could be useful in a sub class to get single taps.
        return false;
    }

    public void changeLocation(final MapView mapView,final Location location) {
        // Null fixes are dropped; others are applied later on the map's thread via post.
        if (location != null) {
                mapView.post(new Runnable() {
                    public void run() {
                        setLocation(mapView, location);
                    }
                });
        }
    }

    public Location getLocation()
    {
        return mLocation;
    }

    protected void setLocation(MapView mapView,Location location)
    {
        // Old bounds must be captured before mMapCoordsProjected is overwritten below, because
        // getMyLocationDrawingBounds reads the stored projection.
        final Location oldLocation = this.mLocation;
        if (oldLocation != null) {
            getMyLocationDrawingBounds(mapView, mapView.getZoomLevel(), oldLocation,
                    mMyLocationPreviousRect);
        }
        this.mLocation = location;

        final Projection pj = mapView.getProjection();
        // Degrees are scaled to integer microdegrees, e.g. 52.5 becomes 52500000.
        pj.toProjectedPixels((int) (this.mLocation.getLatitude() * 1E6),
                (int) (this.mLocation.getLongitude() * 1E6), mMapCoordsProjected);

        getMyLocationDrawingBounds(mapView, mapView.getZoomLevel(), this.mLocation,
                mMyLocationRect);
        // The union covers where the marker was and where it now is, so the old image is erased
        // and the new one drawn in one invalidation.
        if (oldLocation != null) {
            mMyLocationRect.union(mMyLocationPreviousRect);
        }

        mapView.invalidateMapCoordinates(mMyLocationRect.left, mMyLocationRect.top,
                mMyLocationRect.right, mMyLocationRect.bottom);

    }

    private boolean isMyLocationEnabled() {
        return mIsLocationEnabled;
    }

    /**
     * Ignored until a location exists; null removes the arc. Otherwise the reading enters the
     * rolling average and replaces the drawn value only if it differs by at least BEARING_DEV
     * degrees; e.g. with 100 drawn, 103 gives 98 < 100 < 108 and is skipped, while 106 is applied.
     */
    public void setCompasBearing(MapView mapView, Float compasBearing) {
        if (mLocation==null) return;
        if (compasBearing==null) {
            this.compasBearing=null;
            invalidateLocationArea(mapView);
            return;
        }
        bearingAverage.add(compasBearing);
        compasBearing= (float) bearingAverage.getAverage();
        if (this.compasBearing!=null) {
            if (compasBearing - BEARING_DEV < this.compasBearing && compasBearing + BEARING_DEV > this.compasBearing) {
                return;
            }
        }
        this.compasBearing=compasBearing;
        invalidateLocationArea(mapView);
    }

    /**
     * Invalidates the current bounds only, since the marker has not moved.
     */
    private void invalidateLocationArea(MapView mapView) {
        getMyLocationDrawingBounds(mapView, mapView.getZoomLevel(), this.mLocation,
                mMyLocationRect);
        mapView.invalidateMapCoordinates(mMyLocationRect.left, mMyLocationRect.top,
                mMyLocationRect.right, mMyLocationRect.bottom);
    }


    // from IOverlayMenuProvider
    @Override public boolean onCreateOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        return false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        return false;
    }

    @Override public boolean onOptionsItemSelected(MenuItem pItem, int pMenuIdOffset, MapView pMapView) {
        return false;
    }

    @Override public boolean isOptionsMenuEnabled() {
        return false;
    }

    @Override public void setOptionsMenuEnabled(boolean pOptionsMenuEnabled) {
    }

    // from IMyLocationConsumer
    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
    }

    public void changeOrientation(MapView mapView, Float orientation) {
        // Posts so averaging and redraw happen on the map's thread; null passes through and clears
        // the arc.
        mapView.post(new Runnable() {
            public void run() {
                setCompasBearing(mapView, orientation);
            }
        });
    }

    protected void drawCompass(Canvas canvas, Float compasBearing, Point mMapCoordsTranslated) {
        if (mMapCoordsTranslated==null || compasBearing==null) return;
        float add=rotation!=null && rotation>0?(90*rotation):0;
        // The arc spans 0 to 90 degrees, centred at 45; subtracting 135 puts its centre at the
        // heading measured clockwise from straight up. E.g. heading 0 with no rotation gives -135,
        // so the arc runs from -135 to -45, centred at the top.
        compasBearing=(compasBearing-135+add)%360;
        canvas.save();
        canvas.translate(mMapCoordsTranslated.x,mMapCoordsTranslated.y);
        canvas.rotate(compasBearing);
        float rad=15*scale;
        RectF r=new RectF(-rad,-rad,rad,rad);
        compPaint.setStyle(Paint.Style.STROKE);
        compPaint.setColor(0xffff0000);
        compPaint.setStrokeCap(Paint.Cap.ROUND);
        compPaint.setStrokeJoin(Paint.Join.ROUND);
        // A wider bgColor stroke with a narrower fgColor stroke over it gives the arc an outline.
        compPaint.setColor(bgColor);
        compPaint.setStrokeWidth(3*scale);
        canvas.drawArc(r, 0, 90,false,compPaint);
        compPaint.setColor(fgColor);
        compPaint.setStrokeWidth(2*scale);
        canvas.drawArc(r, 0, 90,false,compPaint);
        canvas.restore();

    }

    /**
     * Averages angles in degrees as a circular mean of unit vectors, so 350 and 10 average to 0,
     * not 180. Slots not yet filled hold zero vectors and do not pull the direction.
     */
    public class RollingEngle {
        private double[] samplesSin,samplesCos;
        private double totalSin=0,totalCos=0;

        private int index=0;
        private int size;

        public RollingEngle(int size)
        {
            this.size=size;
            samplesSin=new double[size];
            samplesCos=new double[size];
            for (int i = 0; i < size; i++) {
                samplesSin[i]=0;
                samplesCos[i]=0;
            }
        }

        public void add(double sample)
        {
            sample=Math.toRadians(sample);
            // The slot's old contribution is removed before overwriting so the running sums always
            // match the window.
            totalSin -= samplesSin[index];
            totalCos -= samplesCos[index];
            double sin=Math.sin(sample);
            double cos=Math.cos(sample);
            samplesSin[index]=sin;
            samplesCos[index]=cos;
            totalSin+=sin;
            totalCos+=cos;
            index++;
            if (index==size) {
                index=0;
            }
        }

        public double getAverage()
        {
            return Math.toDegrees(Math.atan2(totalSin,totalCos));
        }
    }




    /**
     * Arithmetic rolling mean over a fixed window; getAverage divides by size even before the
     * window fills, so with size 4 one sample of 8 averages 2.
     */
    public class Rolling {
        private double[] samples;
        private double total=0;
        private int index=0;
        private int size;

        public Rolling(int size)
        {
            this.size=size;
            samples=new double[size];
            for (int i = 0; i < size; i++) {
                samples[i]=0;
            }
        }

        public void add(double sample)
        {
            total -= samples[index];
            samples[index]=sample;
            total+=sample;
            index++;
            if (index==size) {
                index=0;
            }
        }

        public double getAverage()
        {
            return total/size;
        }

	}


}
