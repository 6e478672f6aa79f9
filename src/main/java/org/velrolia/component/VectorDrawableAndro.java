/*
 * Parses a vector drawable resource once, in create, into paths with their XML colors and stroke
 * widths, plus the pixel and viewport sizes. draw maps each path from viewport units onto the
 * bounds through one shared matrix into a reused path. It then fills or strokes that path with one
 * shared paint that is reconfigured for every layer. Overrides from addPathParams, the alpha and
 * the color filter are all read at draw time, so a change shows on the next draw.
 */
package org.velrolia.component;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a vector drawable resource whose named paths can be restyled. A path with PathParams is
 * stroked in their color and width (over a wider halo when a background is given); other paths
 * keep the fill and stroke of the XML. Widths in PathParams are pixels, XML widths viewport units.
 */
public class VectorDrawableAndro extends Drawable {

  // Sorted by attribute id, as obtainAttributes needs.
  private static final int[] VECTOR_ATTRS = {android.R.attr.height, android.R.attr.width,
      android.R.attr.viewportWidth, android.R.attr.viewportHeight};
  private static final int[] PATH_ATTRS = {android.R.attr.name, android.R.attr.fillColor,
      android.R.attr.pathData, android.R.attr.strokeColor, android.R.attr.strokeWidth};

  /**
   * Kept in document order and drawn in that order, so later paths paint over earlier ones.
   */
  private final List<VectorPath> paths = new ArrayList<>();
  private final Map<String, PathParams> pathParams = new HashMap<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Matrix matrix = new Matrix();
  private final Path drawPath = new Path();
  private int width;
  private int height;
  private float viewportWidth;
  private float viewportHeight;
  private int alpha = 255;
  private ColorFilter colorFilter;

  public static class PathParams {
    Integer fg;
    Integer bg;
    Float width;
    Float bgWidth;

    public PathParams(int color, float width) {
      this(color, null, width, null);
    }

    public PathParams(Integer fg, Integer bg, Float width, Float bgWidth) {
      this.fg = fg;
      this.bg = bg;
      this.width = width;
      this.bgWidth = bgWidth;
    }
  }

  private static class VectorPath {
    String name;
    Path path;
    int fillColor;
    int strokeColor;
    float strokeWidth;
  }

  /**
   * The theme is not used: colors in the XML must be literals or plain color resources.
   */
  public static VectorDrawableAndro create(Resources res, int resId, Resources.Theme theme) {
    VectorDrawableAndro ret = new VectorDrawableAndro();
    XmlResourceParser parser = res.getXml(resId);
    try {
      int type;
      // Only vector and path start tags are read. Other tags, such as group, are passed over, but
      // path tags nested inside them are still collected.
      while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        if ("vector".equals(parser.getName())) {
          TypedArray a = res.obtainAttributes(parser, VECTOR_ATTRS);
          ret.height = a.getDimensionPixelSize(0, 0);
          ret.width = a.getDimensionPixelSize(1, 0);
          // A missing viewport falls back to the pixel size, so a 48 x 48 px vector gets a 48 x 48
          // viewport.
          ret.viewportWidth = a.getFloat(2, ret.width);
          ret.viewportHeight = a.getFloat(3, ret.height);
          a.recycle();
        } else if ("path".equals(parser.getName())) {
          TypedArray a = res.obtainAttributes(parser, PATH_ATTRS);
          VectorPath vp = new VectorPath();
          vp.name = a.getString(0);
          // A missing color reads as transparent, which draw treats as no fill (or, for the stroke
          // color, no stroke).
          vp.fillColor = a.getColor(1, Color.TRANSPARENT);
          vp.path = PathParser.createPathFromPathData(a.getString(2));
          vp.strokeColor = a.getColor(3, Color.TRANSPARENT);
          vp.strokeWidth = a.getFloat(4, 0);
          a.recycle();
          ret.paths.add(vp);
        }
      }
    } catch (Exception e) {
      // Any parse or attribute failure comes out as one exception naming the resource id; the
      // finally block closes the parser either way.
      throw new IllegalArgumentException("Cannot parse vector drawable " + resId, e);
    } finally {
      parser.close();
    }
    return ret;
  }

  public void addPathParams(String name, PathParams params) {
    pathParams.put(name, params);
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    Rect b = getBounds();
    // Empty bounds or a zero viewport would give no area to draw, or a division by zero in the
    // scale.
    if (b.isEmpty() || viewportWidth <= 0 || viewportHeight <= 0) {
      return;
    }
    float sx = b.width() / viewportWidth;
    float sy = b.height() / viewportHeight;
    // Scale first, then translate in pixels. With bounds (10,10)-(106,106) and a 24 x 24 viewport,
    // sx = sy = 4, and viewport point (24,24) lands at (106,106).
    matrix.setScale(sx, sy);
    matrix.postTranslate(b.left, b.top);
    paint.setColorFilter(colorFilter);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    for (VectorPath vp : paths) {
      // Overwrites drawPath with the scaled copy; the parsed path stays in viewport units for the
      // next draw.
      vp.path.transform(matrix, drawPath);
      PathParams pp = vp.name != null ? pathParams.get(vp.name) : null;
      if (pp != null) {
        // The background stroke goes first so the foreground lies on top of it. Either layer is
        // skipped unless both its color and its width are set.
        if (pp.bg != null && pp.bgWidth != null) {
          stroke(canvas, pp.bg, pp.bgWidth);
        }
        if (pp.fg != null && pp.width != null) {
          stroke(canvas, pp.fg, pp.width);
        }
      } else {
        if (vp.fillColor != Color.TRANSPARENT) {
          paint.setStyle(Paint.Style.FILL);
          setPaintColor(vp.fillColor);
          canvas.drawPath(drawPath, paint);
        }
        if (vp.strokeColor != Color.TRANSPARENT && vp.strokeWidth > 0) {
          // XML widths are in viewport units and are scaled by the smaller factor: width 2 with sx
          // 4 and sy 3 gives 6 px.
          stroke(canvas, vp.strokeColor, vp.strokeWidth * Math.min(sx, sy));
        }
      }
    }
  }

  private void stroke(Canvas canvas, int color, float strokeWidth) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    setPaintColor(color);
    canvas.drawPath(drawPath, paint);
  }

  private void setPaintColor(int color) {
    paint.setColor(color);
    // Replaces the alpha that setColor just set: color alpha 128 with drawable alpha 128 gives 128
    // * 128 / 255 = 64.
    paint.setAlpha(Color.alpha(color) * alpha / 255);
  }

  @Override
  public int getIntrinsicWidth() {
    return width;
  }

  @Override
  public int getIntrinsicHeight() {
    return height;
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
