package org.velrolia.meteor;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the views of the target screen. Every view is required, and a missing id throws during
 * construction.
 */
public class Meteor_ViewBinding implements Unbinder {
  private Meteor target;

  private View locationView;

  private View logoView;

  private View preferencesView;

  private View timeView;

  public Meteor_ViewBinding(Meteor target) {
    // Searches the decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public Meteor_ViewBinding(final Meteor target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.location, "field 'location', method 'menuLocation', and method 'menuLocationLong'");
    target.location = Utils.castView(view, R.id.location, "field 'location'", AppCompatImageView.class);
    locationView = view;
    // Debouncing drops repeated taps that arrive before the first is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuLocation();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        target.menuLocationLong();
        // Returning true consumes the long press so a click does not follow.
        return true;
      }
    });
    view = Utils.findRequiredView(source, R.id.logo, "field 'logo' and method 'logoClicked'");
    target.logo = Utils.castView(view, R.id.logo, "field 'logo'", AppCompatImageView.class);
    logoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.logoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.preferences, "method 'menuPreferences'");
    preferencesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuPreferences();
      }
    });
    view = Utils.findRequiredView(source, R.id.time, "method 'timeClicked'");
    timeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.timeClicked();
      }
    });
  }

  @Override
  public void unbind() {
    Meteor target = this.target;
    // Unbinding is allowed once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.location = null;
    target.logo = null;

    // Detaching the listeners stops the views from keeping the target reachable.
    locationView.setOnClickListener(null);
    locationView.setOnLongClickListener(null);
    locationView = null;
    logoView.setOnClickListener(null);
    logoView = null;
    preferencesView.setOnClickListener(null);
    preferencesView = null;
    timeView.setOnClickListener(null);
    timeView = null;
  }
}
