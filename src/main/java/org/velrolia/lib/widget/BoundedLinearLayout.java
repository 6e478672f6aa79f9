/*
 * Caps the width spec passed to LinearLayout's measuring at maxWidth whenever one is set.
 */
package org.velrolia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that never grows wider than its maximum width.
 */
public class BoundedLinearLayout extends LinearLayout {

    // 0 means no bound
    private int maxWidth = 0;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // The new bound only applies on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // With maxWidth 300: AT_MOST 500 becomes AT_MOST 300, EXACTLY 500 becomes EXACTLY 300,
            // UNSPECIFIED becomes AT_MOST 300, and AT_MOST 200 is kept.
            if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                        mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
