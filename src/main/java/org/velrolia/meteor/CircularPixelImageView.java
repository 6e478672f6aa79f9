/*
 * Custom view that draws a bitmap enlarged, painting each source pixel as a filled circle of its
 * color. The source comes from the pixelSource XML attribute or a setter, decoded without density
 * scaling so the circle count matches the resource's real pixels. The circle diameter is the view
 * width divided by the bitmap width, and rows use the same size. For example, a 20-pixel-wide
 * bitmap in a 200-pixel view gives 10-pixel circles.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularPixelImageView extends View {
    Bitmap src;
    Paint paint;
    RectF rect;

    public CircularPixelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        rect = new RectF();

        // The styled attributes are read once in the constructor and recycled right after use.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CircularPixelImageView, 0, 0);
        // Falls back to wsample.
        int res = a.getResourceId(R.styleable.CircularPixelImageView_pixelSource, R.drawable.wsample);
        setBitmapSource(res);
        a.recycle();
    }

    public void setBitmapSource(int drawableResourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning scaling off keeps the file's own dimensions. Density scaling would change how
        // many circles are drawn.
        options.inScaled = false;
        setBitmapSource(BitmapFactory.decodeResource(this.getContext().getResources(), drawableResourceId, options));
    }

    public void setBitmapSource(Bitmap bmp) {
        this.src = bmp;
        // Forces onDraw to run again with the new source.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Anti-aliasing smooths the circle edges.
        paint.setAntiAlias(true);

        // Each source pixel is drawn as a circle of its color
        float circleSize = (float) getWidth() / src.getWidth();
        float rowOffset, colOffset;
        int color;
        for (int row = 0; row < src.getHeight(); row++) {
            // The float cast on the circle size avoids integer truncation. For example, 200 / 30
            // gives 6.67 rather than 6, so the grid spans the full width.
            rowOffset = row * circleSize;
            for (int col = 0; col < src.getWidth(); col++) {
                colOffset = col * circleSize;
                color = src.getPixel(col, row);
                paint.setColor(color);
                // Each pixel gets a square cell, and drawOval fills the circle inscribed in it.
                rect.set(colOffset, rowOffset, colOffset + circleSize, rowOffset + circleSize);
                canvas.drawOval(rect, paint);
            }
        }
    }
}
