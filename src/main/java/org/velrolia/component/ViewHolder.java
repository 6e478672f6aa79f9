/*
 * Base for holders that inflate or adopt a view and let ButterKnife bind the subclass's annotated
 * fields to it.
 */
package org.velrolia.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public abstract class ViewHolder {
  public View view;
  public LayoutInflater inflater;

  public ViewHolder(Context ctx) {
    inflater = LayoutInflater.from(ctx);
    // getLayout runs inside the superclass constructor, before subclass fields are initialized, so
    // it must not depend on them.
    view = inflater.inflate(getLayout(), null, false);
    ButterKnife.bind(this, view);
  }

  public ViewHolder(ViewGroup root) {
    inflater = LayoutInflater.from(root.getContext());
    // The root supplies layout params, but the view is not attached to it.
    view = inflater.inflate(getLayout(), root, false);
    ButterKnife.bind(this, view);
  }

  /**
   * On this path inflater stays null.
   */
  public ViewHolder(View vw) {
    view = vw;
    ButterKnife.bind(this, vw);
  }

  abstract public int getLayout();

  public Context getContext() {
    return view.getContext();
  }

}
