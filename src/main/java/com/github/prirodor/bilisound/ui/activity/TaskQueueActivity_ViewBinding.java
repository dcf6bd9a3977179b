/*
 * Connects TaskQueueActivity's view fields to the views in its layout and disconnects them again.
 * The constructor looks up each id in the given root view, casts it to the field's declared type
 * and stores it in the activity's package-private fields; a missing or mistyped view fails at that
 * point with the quoted field name in the message. unbind nulls every one of those fields and
 * drops the activity reference, so a second call throws. The ids here must stay in step with the
 * @BindView annotations on the activity.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class TaskQueueActivity_ViewBinding implements Unbinder {
  private TaskQueueActivity activity;

  @UiThread
  public TaskQueueActivity_ViewBinding(TaskQueueActivity activity, View view) {
    this.activity = activity;

    activity.bottomSelectAllCheckBox = Utils.findRequiredViewAsType(view, R.id.bili_smart_select_all_checkbox, "field 'bottomSelectAllCheckBox'", CheckBox.class);
    activity.bottomStart = Utils.findRequiredViewAsType(view, R.id.bili_smart_start_button, "field 'bottomStart'", ImageButton.class);
    activity.bottomStop = Utils.findRequiredViewAsType(view, R.id.taskMgr_stop, "field 'bottomStop'", ImageButton.class);
    activity.bottomDelete = Utils.findRequiredViewAsType(view, R.id.taskMgr_delete, "field 'bottomDelete'", ImageButton.class);
    activity.bottomBar = Utils.findRequiredView(view, R.id.taskMgr_bottom_bar, "field 'bottomBar'");
    activity.taskMgrNothing = Utils.findRequiredView(view, R.id.task_queue_nothing_placeholder, "field 'taskMgrNothing'");
    activity.dataSectionContainer = Utils.findRequiredViewAsType(view, R.id.task_queue_data_section_container, "field 'dataSectionContainer'", ViewGroup.class);
    activity.taskQueueRecyclerView = Utils.findRequiredViewAsType(view, R.id.task_queue_recycler_view, "field 'taskQueueRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskQueueActivity activity = this.activity;
    // Clearing the reference before the fields are nulled makes unbind work only once; a repeated
    // call fails here.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    activity.bottomSelectAllCheckBox = null;
    activity.bottomStart = null;
    activity.bottomStop = null;
    activity.bottomDelete = null;
    activity.bottomBar = null;
    activity.taskMgrNothing = null;
    activity.dataSectionContainer = null;
    activity.taskQueueRecyclerView = null;
  }
}
