/*
 * Binds the scanner viewfinder FrameLayout of CodeScannerActivity onto its scannerViewfinder field
 * and clears it on unbind; a second unbind throws because target is already null.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class CodeScannerActivity_ViewBinding implements Unbinder {
  private CodeScannerActivity target;

  @UiThread
  public CodeScannerActivity_ViewBinding(CodeScannerActivity target, View source) {
    this.target = target;

    // Fails with an exception if the layout lacks this id or the view there is not a FrameLayout.
    target.scannerViewfinder = Utils.findRequiredViewAsType(source, R.id.scanner_view_finder, "field 'scannerViewfinder'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CodeScannerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerViewfinder = null;
  }
}
