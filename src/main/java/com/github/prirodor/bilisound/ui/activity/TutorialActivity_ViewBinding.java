/*
 * Connects TutorialActivity's webView field to the tutorial_webview view in its layout and clears
 * it again. The lookup fails in the constructor if the view is missing or is not a WebView, and
 * unbind can run only once.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity activity;

  @UiThread
  public TutorialActivity_ViewBinding(TutorialActivity activity, View view) {
    this.activity = activity;

    activity.webView = Utils.findRequiredViewAsType(view, R.id.tutorial_webview, "field 'webView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialActivity activity = this.activity;
    // The activity reference doubles as the "still bound" flag, so a second unbind throws here.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    activity.webView = null;
  }
}
