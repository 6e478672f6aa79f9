/*
 * Horizontal bar of equal-width segment views grouped into parts, where touching across an enabled
 * segment makes it the selected progress. setMax builds the segments and resets state.
 * dispatchTouchEvent hit-tests the touch x against each child and calls setActiveInternal, which
 * redraws every segment and reports to the Listener. Progress is an index over all segments, -1
 * for none. Segments of part 0 use one frame color and later parts another, opaque when enabled
 * and translucent otherwise, and filled when selected.
 */
package org.velrolia.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import org.velrolia.meteor.R;

public class Slidebar2 extends LinearLayout {
  private Listener listener;
  private int[] parts;
  private int progress;
  private boolean[] enableds;

  /**
   * Field initializers run after super(), so resources are already available here.
   */
  final float scale = getResources().getDisplayMetrics().density;
  Rect frame = new Rect();

  public Slidebar2(Context context) {
    super(context);
    init(context, null);
    progress = -1;
  }

  public Slidebar2(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
    progress = -1;
  }

  private void init(Context context, AttributeSet attrs) {
    setOrientation(HORIZONTAL);
    // Default layout has two parts of 10 and 5 segments, 15 in total.
    setMax(10, 5);
  }

  public int getPartCount() {
    if (parts == null) return 0;
    return parts.length;
  }

  public int getMax(int part) {
    if (parts == null || part < 0 || part >= parts.length) return 0;
    return parts[part];
  }

  /**
   * setMax(3, 2) creates five children tagged 0,0,0,1,1; the enabled flags all start false, so
   * touch cannot select any segment until it is enabled.
   */
  public void setMax(int... size) {
    parts = size;
    progress = -1;

    removeAllViews();
    int partIdx = 0;
    int enSize = 0;
    for (int part : size) {
      enSize += part;
      for (int i = 0; i < part; i++) {
        ImageView segment = new ImageView(getContext());
        segment.setBackground(getShape(partIdx, false, false));
        LinearLayout.LayoutParams pars = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        segment.setTag(partIdx);
        addView(segment, pars);
      }

      partIdx++;
    }

    enableds = new boolean[enSize];
  }

  private Drawable getShape(int partIdx, boolean prepared, boolean selected) {
    GradientDrawable d = new GradientDrawable();
    d.setCornerRadius(inDP(3));
    int stroke = inDP(1);
    d.setColor(Color.TRANSPARENT);

    int color = getResources().getColor(R.color.bar_frame_reality);
    if (partIdx > 0) {
      color = getResources().getColor(R.color.bar_frame_future);
    }

    // Alpha 255 for enabled segments and 96 otherwise; a selected segment is also filled with that
    // color.
    if (prepared) {
      color = ColorUtils.setAlphaComponent(color, 255);
    } else {
      color = ColorUtils.setAlphaComponent(color, 96);
    }

    d.setStroke(stroke, color);

    if (selected) {
      d.setColor(color);
    }

    // The 2dp side and 4dp top and bottom insets leave visible gaps between segments.
    return new InsetDrawable(d, inDP(2), inDP(4), inDP(2), inDP(4));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    float x = ev.getX();
    // Adds the scroll offset so x is compared in the same coordinates as the children's hit rects.
    float scrolledX = x + getScrollX();

    int count = getChildCount();

    // Every touch event, including moves, can switch the selection. Returning true consumes all
    // touches, so the segment views never receive them.
    for (int i = count - 1; i >= 0; i--) {
      View child = getChildAt(i);

      child.getHitRect(frame);
      if (frame.left <= scrolledX && scrolledX < frame.right) {
        if (i != progress && enableds[i]) {
          setActiveInternal(i, true);
        }
      }
    }

    // onUp fires on finger lift, after any selection change from the same event.
    if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
      listener.onUp();
    }

    return true;
  }

  /**
   * Programmatic selection; the listener receives fromUser false.
   */
  public synchronized void setProgress(int i) {
    setActiveInternal(i, false);
  }

  private synchronized void setActiveInternal(int i, boolean user) {
    progress = i;
    updateView();

    if (listener != null) {
      listener.onProgressChanged(this, i, user);
    }
  }

  private void updateView() {
    for (int i = 0; i < getChildCount(); i++) {
      View vw = getChildAt(i);
      // progress2Part maps each segment index to its part for color choice.
      vw.setBackground(getShape(progress2Part(i), enableds[i], i == progress));
    }
  }

  /**
   * Converts dp to whole pixels with a floor of 1, so 1dp at density 0.75 becomes 1px.
   */
  private int inDP(float dp) {
    float px = dp * scale;
    if (px < 1) return 1;
    return Math.round(px);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * The index counts across all parts, 0 to total segments minus 1.
   */
  public void setEnabled(int sizeIdx) {
    enableds[sizeIdx] = true;
    updateView();
  }

  public void setDisabled(int sizeIdx) {
    enableds[sizeIdx] = false;
    updateView();
  }

  /**
   * With parts {3, 2} and index 4, the running count reaches 3 (4 is not below it, so part 1) and
   * then 5 (stop), returning 1.
   */
  private int progress2Part(int sizeIdx) {
    int ret = 0;
    int count = 0;
    for (int i : parts) {
      count += i;
      if (sizeIdx < count) break;
      ret++;
    }

    return ret;
  }

  public int getProgress() {
    return progress;
  }

  public static interface Listener {
    void onUp();

    void onProgressChanged(Slidebar2 slidebar, int i, boolean fromUser);
  }
}
