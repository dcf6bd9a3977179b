/*
 * Wires the feedback screen's views into the fields of a FeedbackActivity and later releases them.
 * The constructor looks up each view by id in the given source view and assigns it to the matching
 * field. unbind() reverses this by nulling the same fields. The instance holds the target only
 * between those two calls, so the calls must happen in that order.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  @UiThread
  public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
    this.target = target;

    target.scrollContainer = Utils.findRequiredViewAsType(source, R.id.feedback_scroll_container, "field 'scrollContainer'", ScrollView.class);
    target.contactEditText = Utils.findRequiredViewAsType(source, R.id.feedback_contact, "field 'contactEditText'", EditText.class);
    target.contentEditText = Utils.findRequiredViewAsType(source, R.id.feedback_content, "field 'contentEditText'", EditText.class);
    target.addScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_add_screenshot, "field 'addScreenshot'", Button.class);
    target.removeScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_remove_screenshot, "field 'removeScreenshot'", Button.class);
    target.draweeScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_screenshot, "field 'draweeScreenshot'", SimpleDraweeView.class);
    target.screenshotContainer = Utils.findRequiredViewAsType(source, R.id.feedback_screenshot_container, "field 'screenshotContainer'", ViewGroup.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.feedback_send, "field 'sendButton'", Button.class);
  }

  /**
   * Subclasses overriding this must call it. The target reference is cleared before the fields, so
   * a second call throws instead of nulling fields twice.
   */
  @Override
  @CallSuper
  public void unbind() {
    FeedbackActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollContainer = null;
    target.contactEditText = null;
    target.contentEditText = null;
    target.addScreenshot = null;
    target.removeScreenshot = null;
    target.draweeScreenshot = null;
    target.screenshotContainer = null;
    target.sendButton = null;
  }
}
