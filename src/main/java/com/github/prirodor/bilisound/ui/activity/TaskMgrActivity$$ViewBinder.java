package com.github.prirodor.bilisound.ui.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

import io.karim.MaterialTabs;

public class TaskMgrActivity$$ViewBinder<T extends TaskMgrActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.taskmgr_tab, "field 'materialTabs'");
    target.materialTabs = finder.castView(view, R.id.taskmgr_tab, "field 'materialTabs'");
    view = finder.findRequiredView(source, R.id.taskmgr_viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.taskmgr_viewpager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.materialTabs = null;
    target.viewPager = null;
  }
}
