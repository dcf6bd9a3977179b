package com.github.prirodor.bilisound.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;

/**
 * Sets both fields by id; findRequiredView fails if either view is missing from the layout. unbind
 * nulls them so the fragment keeps no views after its layout is gone.
 */
public class TaskMgrFragment$$ViewBinder<T extends TaskMgrFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_taskmgr_nothing, "field 'taskMgrNothing'");
    target.taskMgrNothing = view;
    view = finder.findRequiredView(source, R.id.fragment_taskmgr_listview, "field 'taskMgrListView'");
    target.taskMgrListView = finder.castView(view, R.id.fragment_taskmgr_listview, "field 'taskMgrListView'");
  }

  @Override public void unbind(T target) {
    target.taskMgrNothing = null;
    target.taskMgrListView = null;
  }
}
