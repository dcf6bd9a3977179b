/*
 * Attaches six views of the smart-download screen to the fields BilibiliSmartActivity marks for
 * binding, and releases them in unbind. A binding is single use: after unbind the stored target is
 * null and any later unbind throws.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class BilibiliSmartActivity_ViewBinding implements Unbinder {
  private BilibiliSmartActivity target;

  @UiThread
  public BilibiliSmartActivity_ViewBinding(BilibiliSmartActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.bili_smart_recycler, "field 'recyclerView'", RecyclerView.class);
    // nothingView, progressBar and bottomBar are fetched as plain View without a type check, since
    // the activity only toggles, measures or shows them. The other three are cast to the widget
    // type their fields declare.
    target.nothingView = Utils.findRequiredView(source, R.id.bili_smart_nothing, "field 'nothingView'");
    target.progressBar = Utils.findRequiredView(source, R.id.bili_smart_progress_bar, "field 'progressBar'");
    target.bottomBar = Utils.findRequiredView(source, R.id.bili_smart_bottom_bar, "field 'bottomBar'");
    target.selectAllCheckbox = Utils.findRequiredViewAsType(source, R.id.bili_smart_select_all_checkbox, "field 'selectAllCheckbox'", CheckBox.class);
    target.startButton = Utils.findRequiredViewAsType(source, R.id.bili_smart_start_button, "field 'startButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BilibiliSmartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.nothingView = null;
    target.progressBar = null;
    target.bottomBar = null;
    target.selectAllCheckbox = null;
    target.startButton = null;
  }
}
