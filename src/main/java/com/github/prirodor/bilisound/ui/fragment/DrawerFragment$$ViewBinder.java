/*
 * Copies four views from a DrawerFragment's inflated layout into its package-level fields, looking
 * each one up by id. findRequiredView fails and reports the quoted field name when an id is
 * absent. Two views are cast to the field types, and the other two are kept as plain View. unbind
 * sets all four fields back to null.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

public class DrawerFragment$$ViewBinder<T extends DrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_drawer, "field 'drawerContentsContainer'");
    target.drawerContentsContainer = finder.castView(view, R.id.main_drawer, "field 'drawerContentsContainer'");
    view = finder.findRequiredView(source, R.id.inc_drawer_task_queue, "field 'vTaskQueue'");
    target.vTaskQueue = view;
    view = finder.findRequiredView(source, R.id.inc_drawer_bschan_bg, "field 'imageViewBSChan'");
    target.imageViewBSChan = finder.castView(view, R.id.inc_drawer_bschan_bg, "field 'imageViewBSChan'");
    view = finder.findRequiredView(source, R.id.inc_drawer_settings, "field 'vSettings'");
    target.vSettings = view;
  }

  @Override public void unbind(T target) {
    target.drawerContentsContainer = null;
    target.vTaskQueue = null;
    target.imageViewBSChan = null;
    target.vSettings = null;
  }
}
