/*
 * Wires four views of a directory-picker layout onto fields of the given activity and later
 * detaches them. The constructor looks each view up by id under source and stores it in the
 * matching field. unbind nulls those same fields and may be called only once per binding.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class BilibiliDownloadPathSelectorActivity_ViewBinding implements Unbinder {
  private BilibiliDownloadPathSelectorActivity target;

  @UiThread
  public BilibiliDownloadPathSelectorActivity_ViewBinding(
      BilibiliDownloadPathSelectorActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception if the id is missing under source or the view there is
    // not of the stated class, so binding stops at the first absent view.
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_ok, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_cancel, "field 'btnCancel'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.dir_selector_list_view, "field 'listView'", ListView.class);
    target.currentPath = Utils.findRequiredViewAsType(source, R.id.dir_selector_current_path, "field 'currentPath'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BilibiliDownloadPathSelectorActivity target = this.target;
    // Clearing this.target before the fields makes a second unbind fail here instead of silently
    // succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOK = null;
    target.btnCancel = null;
    target.listView = null;
    target.currentPath = null;
  }
}
