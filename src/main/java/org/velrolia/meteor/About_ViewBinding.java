package org.velrolia.meteor;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class About_ViewBinding implements Unbinder {
    private About target;

    private View backView;

    public About_ViewBinding(About target) {
        this(target, target.getWindow().getDecorView());
    }

    public About_ViewBinding(final About target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.back, "method 'back'");
        backView = view;
        // The debouncing listener turns rapid repeated taps into a single back() call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {
        // target is cleared first, so any second unbind() call fails this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Detaching the listener drops the anonymous click handler's reference to the activity.
        backView.setOnClickListener(null);
        backView = null;
    }
}
