/*
 * Connects the eleven views used by DownloadPathSelectorActivity to that activity's fields and
 * clears all of them in unbind. These range from the OK and cancel buttons and the browsing list
 * to the storage choice rows and the two selector panels. The constructor must run after the
 * activity's layout is set, because every lookup is required and fails if its id is absent under
 * source.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class DownloadPathSelectorActivity_ViewBinding implements Unbinder {
  private DownloadPathSelectorActivity target;

  /**
   * Each field is assigned in turn, so a missing view aborts binding part way through.
   */
  @UiThread
  public DownloadPathSelectorActivity_ViewBinding(DownloadPathSelectorActivity target,
      View source) {
    this.target = target;

    target.btnOK = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_ok, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_cancel, "field 'btnCancel'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.dir_selector_list_view, "field 'listView'", ListView.class);
    target.currentPath = Utils.findRequiredViewAsType(source, R.id.dir_selector_current_path, "field 'currentPath'", TextView.class);
    target.internalStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_internal_storage, "field 'internalStorage'", LinearLayout.class);
    target.externalStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_external_storage, "field 'externalStorage'", LinearLayout.class);
    target.intStoragePath = Utils.findRequiredViewAsType(source, R.id.dir_selector_internal_storage_path, "field 'intStoragePath'", TextView.class);
    target.extStoragePath = Utils.findRequiredViewAsType(source, R.id.dir_selector_external_storage_path, "field 'extStoragePath'", TextView.class);
    target.customStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_custom, "field 'customStorage'", LinearLayout.class);
    // simple and complex are the two panels the activity swaps between with gone and visible, so
    // they are bound as ViewGroup rather than a concrete layout class.
    target.simple = Utils.findRequiredViewAsType(source, R.id.dir_selector_simple_selector, "field 'simple'", ViewGroup.class);
    target.complex = Utils.findRequiredViewAsType(source, R.id.dir_selector_complex_selector, "field 'complex'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadPathSelectorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first turns a repeated unbind into an IllegalStateException rather than a
    // second pass over already-cleared fields.
    this.target = null;

    target.btnOK = null;
    target.btnCancel = null;
    target.listView = null;
    target.currentPath = null;
    target.internalStorage = null;
    target.externalStorage = null;
    target.intStoragePath = null;
    target.extStoragePath = null;
    target.customStorage = null;
    target.simple = null;
    target.complex = null;
  }
}
