/*
 * Map overlay that draws a radar image stretched over a fixed geographic rectangle and shades
 * everything outside it. On each draw, measure projects the rectangle's corners to screen pixels
 * and works out which whole cells of the bw by bh bitmap are on screen and where to place them.
 * draw then paints that crop directly or, with smoothing on, blurs it through RenderScript one or
 * more times. drawOuterSpace finally darkens the area outside a rounded version of the rectangle
 * and adds corner arcs.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.DisplayMetrics;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RadarOverlay2 extends Overlay {

    Rect rectMap = new Rect();
    Rect rectViewPort = new Rect();
    Rect rectVisible = new Rect();
    RectF rectRadar = new RectF();
    RectF rectFRadarViewPort = new RectF();
    RectF rectFRadarVisible = new RectF();
    Rect rectRadarVisible = new Rect();
    RectF rectRadarWriteTo = new RectF();
    private Point pointTL = new Point();
    private Point pointBR = new Point();
    private Bitmap radarBitmap;
    private int alpha = 255;
    float dotW, dotH;
    /**
     * Cell grid of the radar bitmap; crop bounds are computed against 0..bw and 0..bh, so measure
     * assumes the bitmap has this size.
     */
    int bw = 597;
    int bh = 377;
    boolean isRadarVisible = false;
    private boolean dark;
    private int decorColor = 0xFF000000;
    DisplayMetrics metrics;
    Paint paintOriginal, paintFinal, paintLines, paintPrimaryLine, paintLineBg;
    RenderScript rs;
    Context ctx;

    Path p = new Path();
    RectF maprf = new RectF(rectMap);

    public RadarOverlay2(Context ctx, boolean dark) {
        super(ctx);
        this.ctx = ctx;
        this.dark = dark;
        metrics = ctx.getResources().getDisplayMetrics();
        paintOriginal = new Paint();
        paintFinal = new Paint();

        paintLines = new Paint();
        paintPrimaryLine = new Paint();
        paintPrimaryLine.setStyle(Paint.Style.STROKE);
        paintPrimaryLine.setStrokeWidth(2 * metrics.density);
        paintPrimaryLine.setStrokeCap(Paint.Cap.ROUND);
        paintPrimaryLine.setColor(0xFF000000);
        paintPrimaryLine.setAntiAlias(true);

        paintLineBg = new Paint();
        paintLineBg.setStyle(Paint.Style.STROKE);
        paintLineBg.setStrokeCap(Paint.Cap.ROUND);
        paintLineBg.setStrokeWidth(3 * metrics.density);
        paintLineBg.setColor(0xFFFFFFFF);
        paintLineBg.setAntiAlias(true);




        // The outside shading is translucent black in both cases and darker on a dark map: alpha
        // 85 versus 15 out of 255.
        if (dark) {
            paintLines.setColor(0xFF000000);
            paintLines.setAlpha(85);
        } else {
            paintLines.setColor(0xFF000000);
            paintLines.setAlpha(15);
        }
        // With bitmap filtering off, radar cells stay hard-edged blocks when scaled up.
        paintFinal.setFilterBitmap(false);
        paintOriginal.setFilterBitmap(false);
        this.rs = RenderScript.create(ctx);

    }

    private void measure(Canvas canvas, Projection pj) {
        // Corners of the radar area in screen pixels for the current zoom and scroll;
        // drawOuterSpace reuses these points.
        pj.toPixels(MeteorConstants.RADAR_TOP_LEFT, pointTL);
        pj.toPixels(MeteorConstants.RADAR_BOTTOM_RIGHT, pointBR);

        rectMap.left = pointTL.x;
        rectMap.top = pointTL.y;
        rectMap.right = pointBR.x;
        rectMap.bottom = pointBR.y;

        rectViewPort.top = 0;
        rectViewPort.left = 0;
        rectViewPort.right = canvas.getWidth();
        rectViewPort.bottom = canvas.getHeight();


        rectVisible.set(rectMap);
        // intersect clips rectVisible to the canvas and returns false when the two do not overlap,
        // which makes draw skip the bitmap.
        isRadarVisible = rectVisible.intersect(rectViewPort);

        // Screen pixels per radar cell; for example, a map rectangle 1194 px wide gives a dotW of
        // 2.
        dotW = (float) rectMap.width() / bw;
        dotH = (float) rectMap.height() / bh;

        rectRadar.top =0;
        rectRadar.left =0;
        rectRadar.bottom =bh;
        rectRadar.right =bw;

        // pt is in 597 x 377 dims


        rectFRadarViewPort.top = (-rectMap.top) / dotH;
        // Viewport in cell units: with rectMap.left at -597 and a dotW of 2, the screen's left
        // edge falls at cell 298.5.
        rectFRadarViewPort.left = (-rectMap.left) / dotW;
        rectFRadarViewPort.bottom = rectFRadarViewPort.top + (rectViewPort.height() / dotH);
        rectFRadarViewPort.right = rectFRadarViewPort.left + (rectViewPort.width() / dotW);

        // viewport in 597 x 377 dims clipped by Visible rect
        rectFRadarVisible = new RectF(rectFRadarViewPort);
        rectFRadarVisible.intersect(rectRadar);

        // Widened outward to whole cells so the crop never cuts a cell: 298.5 becomes 298, and a
        // right edge at 410.2 becomes 411.
        rectRadarVisible.left = (int) rectFRadarVisible.left;
        rectRadarVisible.right = (int) Math.ceil(rectFRadarVisible.right);
        rectRadarVisible.top = (int) rectFRadarVisible.top;
        rectRadarVisible.bottom = (int) Math.ceil(rectFRadarVisible.bottom);

        // Shifts the destination by the amount the crop was widened, in pixels: (298 - 298.5) * 2
        // = -1, so drawing starts one pixel left of the screen edge and the cells stay aligned
        // with the map.
        rectRadarWriteTo.left = rectVisible.left + dotW * (rectRadarVisible.left - rectFRadarVisible.left);
        rectRadarWriteTo.right = rectVisible.right + dotW * (rectRadarVisible.right - rectFRadarVisible.right);
        rectRadarWriteTo.top = rectVisible.top + dotH * (rectRadarVisible.top - rectFRadarVisible.top);
        rectRadarWriteTo.bottom = rectVisible.bottom + dotH * (rectRadarVisible.bottom - rectFRadarVisible.bottom);
    }

    /**
     * Base-2 logarithm as a ratio of natural logs; for example, log2(8) = 3.
     */
    public static double log2(double num) {
        return Math.log(num) / Math.log(2.0);
    }


    @Override
    public void draw(Canvas canvas, Projection pj) {
        measure(canvas, pj);
        if (isRadarVisible) {
            if (radarBitmap != null) {
                paintFinal.setAlpha(alpha);
                if (smoothing) {
                    // smoothing
                    int bs = (int) Math.round(log2(dotW));
                    if (bs <= 0) bs = 1;
                    // A single-pass result covers the whole bitmap and stays cached in
                    // fullSmoothCache until setRadarBitmap replaces the bitmap.
                    if (bs == 1 && this.fullSmoothCache != null) {
                        canvas.drawBitmap(fullSmoothCache, null, rectMap, paintFinal);
                        // fast draw
                    } else {
                        // load/zoom cache
                        Bitmap radarClip;
                        if (bs == 1) {
                            // Single pass: a mutable copy of the whole bitmap, which is later
                            // drawn over all of rectMap.
                            radarClip = radarBitmap.copy(radarBitmap.getConfig(), true);
                        } else {
                            // Several passes: only the visible cells are cropped, which keeps the
                            // later doublings small.
                            radarClip = Bitmap.createBitmap(
                                    radarBitmap,
                                    rectRadarVisible.left,
                                    rectRadarVisible.top,
                                    rectRadarVisible.width(),
                                    rectRadarVisible.height()
                            );
                        }
                        // multiple blur passes
                        for (int i = 0; i < bs; i++) {
                            // Each pass after the first doubles the size before blurring with
                            // radius 1, so with 3 passes a 100 by 60 crop ends at 400 by 240.
                            if (i > 0) {
                                // scale up
                                radarClip = Bitmap.createScaledBitmap(radarClip, radarClip.getWidth() * 2, radarClip.getHeight() * 2, false);
                            }

                            Allocation allInput = Allocation.createFromBitmap(rs, radarClip);
                            Allocation allOut = Allocation.createFromBitmap(rs, radarClip);

                            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                            theIntrinsic.setRadius(1.0f);
                            theIntrinsic.setInput(allInput);
                            theIntrinsic.forEach(allOut);
                            // The blurred output is copied back into radarClip, and the
                            // RenderScript objects are destroyed after each pass.
                            allOut.copyTo(radarClip);
                            allInput.destroy();
                            allOut.destroy();
                            theIntrinsic.destroy();
                        }
                        RectF rectWriteTo;
                        if (bs == 1) {
                            fullSmoothCache = radarClip;
                            rectWriteTo = new RectF(rectMap);
                        } else {
                            // Multi-pass crops are drawn where measure placed the whole-cell crop;
                            // their scaled size does not matter because drawBitmap stretches them
                            // to the target.
                            rectWriteTo = rectRadarWriteTo;
                        }
                        canvas.drawBitmap(radarClip, null, rectWriteTo, paintFinal);

                    }
                } else {
                    // no smoothing
                    canvas.drawBitmap(radarBitmap, rectRadarVisible, rectRadarWriteTo, paintFinal);
                }
            }
        }
        drawOuterSpace(canvas);
    }

    private Bitmap fullSmoothCache;
    private boolean smoothing;

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    private void drawOuterSpace(Canvas canvas) {
        // Corner radius of 15 dp converted to pixels, shared by the rounded clip and the arcs.
        float rr = 15 * metrics.density;

        maprf.set(rectMap);
        // lets try to draw outer space
        p.rewind();
        p.addRoundRect(maprf, rr, rr, Path.Direction.CW);
        canvas.save();
        // The DIFFERENCE clip leaves only the area outside the rounded rectangle, so the
        // full-viewport fill shades just the surroundings; save and restore undo the clip.
        canvas.clipPath(p, Region.Op.DIFFERENCE);
        canvas.drawRect(rectViewPort, paintLines);
        canvas.restore();

        paintPrimaryLine.setColor(decorColor);
        // little corners


        maprf.set(pointTL.x, pointTL.y, pointTL.x + rr * 2, pointTL.y + rr * 2);
        // Each arc is a quarter circle of radius rr in one corner: 180 to 270 degrees at top-left,
        // 0 to 90 at bottom-right, 90 to 180 at bottom-left and 270 to 360 at top-right.
        canvas.drawArc(maprf, 180, 90, false, paintPrimaryLine);
        maprf.set(pointBR.x - rr * 2, pointBR.y - rr * 2, pointBR.x, pointBR.y);
        canvas.drawArc(maprf, 0, 90, false, paintPrimaryLine);
        maprf.set(pointTL.x, pointBR.y - 2 * rr, pointTL.x + 2 * rr, pointBR.y);
        canvas.drawArc(maprf, 90, 90, false, paintPrimaryLine);
        maprf.set(pointBR.x - 2 * rr, pointTL.y, pointBR.x, pointTL.y + 2 * rr);
        canvas.drawArc(maprf, 270, 90, false, paintPrimaryLine);

    }

    /**
     * Clearing the cache forces the next smoothed draw to blur the new bitmap.
     */
    public void setRadarBitmap(Bitmap radarBitmap) {
        this.radarBitmap = radarBitmap;
        fullSmoothCache = null;
    }

    public void setDecorColor(int decorColor) {
        this.decorColor = decorColor;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }
}
