/*
 * Binds TaskMgrActivity's tab strip and view pager by id with required, typed lookups, and clears
 * both in unbind.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

import io.karim.MaterialTabs;

public class TaskMgrActivity_ViewBinding implements Unbinder {
  private TaskMgrActivity target;

  @UiThread
  public TaskMgrActivity_ViewBinding(TaskMgrActivity target, View source) {
    this.target = target;

    // This fails unless the view with this id is a MaterialTabs.
    target.materialTabs = Utils.findRequiredViewAsType(source, R.id.taskmgr_tab, "field 'materialTabs'", MaterialTabs.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.taskmgr_viewpager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskMgrActivity target = this.target;
    // A second unbind throws rather than clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.materialTabs = null;
    target.viewPager = null;
  }
}
