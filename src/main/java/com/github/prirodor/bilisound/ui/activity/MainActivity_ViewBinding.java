/*
 * Fills the view fields of a MainActivity from the views under source, each looked up by its id,
 * and clears them again in unbind. Every lookup is a required one. A missing id fails with an
 * error naming the field given in the quoted string, and the typed lookups also fail when the view
 * is not of the class passed in. The target reference is held only between the constructor and
 * unbind, which is what makes a second unbind detectable.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound.R;

/**
 * The Unbinder type lets the holder of this object clear the bindings through unbind when the
 * views go away.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the fields have already been cleared.
   */
  private MainActivity target;

  /**
   * source is the root searched for every id; all the fields are set here before the constructor
   * returns.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredView returns a plain View with no type check, used for fields that need no
    // particular class.
    target.mainTitleArea = Utils.findRequiredView(source, R.id.main_title_area, "field 'mainTitleArea'");
    target.titleAreaLogo = Utils.findRequiredViewAsType(source, R.id.main_title_area_logo, "field 'titleAreaLogo'", TextView.class);
    target.titleAreaSlogan = Utils.findRequiredViewAsType(source, R.id.main_title_area_slogan, "field 'titleAreaSlogan'", TextView.class);
    target.headerButtonContainer = Utils.findRequiredView(source, R.id.main_header_button_container, "field 'headerButtonContainer'");
    target.headerButtonSettings = Utils.findRequiredViewAsType(source, R.id.main_header_button_settings, "field 'headerButtonSettings'", ImageButton.class);
    target.headerButtonBiliSmart = Utils.findRequiredViewAsType(source, R.id.main_header_button_bili_smart, "field 'headerButtonBiliSmart'", ImageButton.class);
    target.headerButtonTaskQueue = Utils.findRequiredViewAsType(source, R.id.main_header_button_task_queue, "field 'headerButtonTaskQueue'", ImageButton.class);
    target.headerButtonUtilities = Utils.findRequiredViewAsType(source, R.id.main_header_button_utilities, "field 'headerButtonUtilities'", ImageButton.class);
    target.mainBsChanImage = Utils.findRequiredView(source, R.id.main_bschan, "field 'mainBsChanImage'");
    // This typed lookup fails unless the view is a CardView.
    target.searchAreaCardContainer = Utils.findRequiredViewAsType(source, R.id.main_search_area_card_container, "field 'searchAreaCardContainer'", CardView.class);
    target.mainHexagonBackground = Utils.findRequiredView(source, R.id.main_background, "field 'mainHexagonBackground'");
    target.searchAreaContainer = Utils.findRequiredViewAsType(source, R.id.main_search_area_container, "field 'searchAreaContainer'", RelativeLayout.class);
    target.searchAreaInnerContainer = Utils.findRequiredViewAsType(source, R.id.main_search_area_inner_container, "field 'searchAreaInnerContainer'", ViewGroup.class);
    target.searchAreaURLEditText = Utils.findRequiredViewAsType(source, R.id.main_search_area_edit_text, "field 'searchAreaURLEditText'", EditText.class);
    target.searchAreaExtraContainer = Utils.findRequiredView(source, R.id.main_search_area_extra_container, "field 'searchAreaExtraContainer'");
    target.searchAreaExtraHint = Utils.findRequiredViewAsType(source, R.id.main_search_area_extra_hint, "field 'searchAreaExtraHint'", TextView.class);
    target.searchAreaExtraHistory = Utils.findRequiredViewAsType(source, R.id.main_search_area_extra_history, "field 'searchAreaExtraHistory'", ListView.class);
    target.searchAreaRightExtraBtnClear = Utils.findRequiredViewAsType(source, R.id.main_search_area_right_extra_btn_clear, "field 'searchAreaRightExtraBtnClear'", ImageButton.class);
    target.searchAreaRightExtraBtnScanCode = Utils.findRequiredViewAsType(source, R.id.main_search_area_right_extra_btn_scan_code, "field 'searchAreaRightExtraBtnScanCode'", ImageButton.class);
    target.searchAreaRightExtraLogo = Utils.findRequiredViewAsType(source, R.id.main_search_area_right_extra_logo, "field 'searchAreaRightExtraLogo'", TextView.class);
    target.mainGeneralFragmentContainer = Utils.findRequiredViewAsType(source, R.id.main_general_fragment_container, "field 'mainGeneralFragmentContainer'", LinearLayout.class);
    // Root of the screen's layout, bound last; each field is set independently, so the order
    // carries no meaning.
    target.mainRootView = Utils.findRequiredViewAsType(source, R.id.main_root, "field 'mainRootView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the fields can still be reached after this.target is nulled below.
    MainActivity target = this.target;
    // A second unbind throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are, so the bindings count as cleared from this point on.
    this.target = null;

    // Dropping each reference keeps the activity from holding its views after unbinding.
    target.mainTitleArea = null;
    target.titleAreaLogo = null;
    target.titleAreaSlogan = null;
    target.headerButtonContainer = null;
    target.headerButtonSettings = null;
    target.headerButtonBiliSmart = null;
    target.headerButtonTaskQueue = null;
    target.headerButtonUtilities = null;
    target.mainBsChanImage = null;
    target.searchAreaCardContainer = null;
    target.mainHexagonBackground = null;
    target.searchAreaContainer = null;
    target.searchAreaInnerContainer = null;
    target.searchAreaURLEditText = null;
    target.searchAreaExtraContainer = null;
    target.searchAreaExtraHint = null;
    target.searchAreaExtraHistory = null;
    target.searchAreaRightExtraBtnClear = null;
    target.searchAreaRightExtraBtnScanCode = null;
    target.searchAreaRightExtraLogo = null;
    target.mainGeneralFragmentContainer = null;
    // This is the last of the fields set in the constructor; a field added there needs a matching
    // line here.
    target.mainRootView = null;
  }
}
