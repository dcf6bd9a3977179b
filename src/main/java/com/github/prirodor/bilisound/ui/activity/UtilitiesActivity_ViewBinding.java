/*
 * Connects UtilitiesActivity's listView field to the view with id listView inside source, failing
 * if that view is missing or has another type. unbind nulls both the stored activity and its
 * field, and a second unbind throws IllegalStateException.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class UtilitiesActivity_ViewBinding implements Unbinder {
  private UtilitiesActivity target;

  @UiThread
  public UtilitiesActivity_ViewBinding(UtilitiesActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UtilitiesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
