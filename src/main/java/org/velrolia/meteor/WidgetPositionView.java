package org.velrolia.meteor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Marks one pixel of the radar thumb that a sibling CircularPixelImageView draws: a ring in the
 * position color over a wider halo in the background color.
 */
public class WidgetPositionView extends View {
    Point position;
    Paint paint;
    int positionColor = Color.WHITE;
    int positionBgColor = Color.TRANSPARENT;
    float positionWidth = 1.0F;
    float positionBgWidth = 2.0F;

    public WidgetPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setPosition(Point position) {
        this.position = position;
        invalidate();
    }

    public void setPositionColor(int positionColor) {
        this.positionColor = positionColor;
    }

    public void setPositionBgColor(int positionBgColor) {
        this.positionBgColor = positionBgColor;
    }

    public void setPositionWidth(float positionWidth) {
        this.positionWidth = positionWidth;
    }

    public void setPositionBgWidth(float positionBgWidth) {
        this.positionBgWidth = positionBgWidth;
    }

    /**
     * Width in pixels of the bitmap the sibling CircularPixelImageView shows, 0 when there is none.
     */
    private int gridWidth() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                if (v instanceof CircularPixelImageView && ((CircularPixelImageView) v).src != null) {
                    return ((CircularPixelImageView) v).src.getWidth();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int grid = gridWidth();
        if (position == null || grid == 0) {
            return;
        }
        // Same scale as CircularPixelImageView: one dot per pixel across the view width.
        float dotSize = (float) getWidth() / grid;
        float cx = (position.x + 0.5F) * dotSize;
        float cy = (position.y + 0.5F) * dotSize;
        float radius = 1.5F * dotSize;

        paint.setColor(positionBgColor);
        paint.setStrokeWidth(positionBgWidth);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(positionColor);
        paint.setStrokeWidth(positionWidth);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
