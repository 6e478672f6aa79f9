/*
 * Draws a vertical track with a round thumb and turns touch positions into a progress value from 0
 * at the bottom to 1 at the top. onDraw and onTouchEvent derive the same track ends from the
 * padding and the thumb radius, so a touch and the drawn thumb use the same mapping.
 */
package org.velrolia.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.velrolia.meteor.R;

/**
 * A vertical slider with progress 0 (bottom) .. 1 (top). Only touches report progress to the
 * listener; setProgress does not.
 */
public class VerticalSlider extends View {
  private float progress = 0;
  private OnProgressChangeListener listener;
  private final float scale = getResources().getDisplayMetrics().density;
  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public VerticalSlider(Context context) {
    this(context, null);
  }

  public VerticalSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    int color = getResources().getColor(R.color.primary);
    trackPaint.setColor(ColorUtils.setAlphaComponent(color, 96));
    trackPaint.setStrokeWidth(4 * scale);
    trackPaint.setStrokeCap(Paint.Cap.ROUND);
    thumbPaint.setColor(color);
  }

  private float thumbRadius() {
    // Half the width, capped at 10 dp: a 16 px wide view at density 2 gets min(8, 20) = 8 px.
    return Math.min(getWidth() / 2f, 10 * scale);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float r = thumbRadius();
    float cx = getWidth() / 2f;
    float top = getPaddingTop() + r;
    float bottom = getHeight() - getPaddingBottom() - r;
    canvas.drawLine(cx, top, cx, bottom, trackPaint);
    // With top 20, bottom 220 and progress 0.25, the thumb center is at 220 - 0.25 * 200 = 170.
    canvas.drawCircle(cx, bottom - progress * (bottom - top), r, thumbPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
        && action != MotionEvent.ACTION_UP) {
      // Other actions are consumed without moving the thumb.
      return true;
    }
    float r = thumbRadius();
    float top = getPaddingTop() + r;
    float bottom = getHeight() - getPaddingBottom() - r;
    // A view too short for the thumb has no track to map onto, and returning here avoids dividing
    // by zero.
    if (bottom <= top) return true;
    // The inverse of onDraw: touching y 70 on that track gives (220 - 70) / 200 = 0.75, which is
    // then clamped to 0..1.
    float p = (bottom - event.getY()) / (bottom - top);
    setProgress(Math.max(0f, Math.min(1f, p)));
    if (listener != null) {
      listener.onProgress(progress);
    }
    return true;
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
    invalidate();
  }

  public void setOnSliderProgressChangeListener(OnProgressChangeListener listener) {
    this.listener = listener;
  }

  public interface OnProgressChangeListener {
    void onProgress(float progress);
  }
}
