package com.github.prirodor.bilisound.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

/**
 * Sets both fields by id; the lookups fail if either view is missing from the layout. unbind
 * nulls them so the fragment keeps no views after its layout is gone.
 */
public class TaskMgrFragment_ViewBinding implements Unbinder {
    private TaskMgrFragment target;

    @UiThread
    public TaskMgrFragment_ViewBinding(TaskMgrFragment target, View source) {
        this.target = target;

        target.taskMgrNothing = Utils.findRequiredView(source, R.id.fragment_taskmgr_nothing, "field 'taskMgrNothing'");
        target.taskMgrListView = Utils.findRequiredViewAsType(source, R.id.fragment_taskmgr_listview, "field 'taskMgrListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TaskMgrFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.taskMgrNothing = null;
        target.taskMgrListView = null;
    }
}
