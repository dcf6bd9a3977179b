/*
 * Fetches a remote JSON properties document and compares its head_version_code with the installed
 * version code, then shows a dialog for the result. checkUpdate cancels any request still in
 * flight and starts a new one with a 15-second timeout. The onStart flag marks automatic checks:
 * these stay silent unless an update is found, and even then they show it only when forced is 1 or
 * the check_update_auto preference is on. Manual checks also show the latest or failed dialog, so
 * every outcome is visible.
 */
package com.github.prirodor.bilisound.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.util.Logger;
import com.github.prirodor.bilisound.util.MktoUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * An update agent.
 */
public class UpdateAgent {

    /**
     * Holds the pending request so that a new check cancels the previous one before starting.
     */
    private Future<JsonObject> ionStub;

    /**
     * A manual check, so every outcome gets a dialog.
     */
    public void checkUpdate(final Context context) {
        checkUpdate(context, false);
    }

    public void checkUpdate(final Context context, final boolean onStart) {
        if (ionStub != null) {
            try {
                ionStub.cancel();
                ionStub = null;
            } catch (Exception e) {
                Logger.exc(e);
            }
        }
        ionStub = Ion.with(App.getInstance()).
                load("https://updates.example/properties")
                .setTimeout(15000).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null && result != null) {
                            try {
                                // A missing field or a value that is not a number throws, and the
                                // catch below handles it as a failure.
                                if (result.get("code").getAsInt() == 200) {
                                    int headVC = result.get("head_version_code").getAsInt();
                                    String headVN = result.get("head_version_name").getAsString();
                                    String headUrl = result.get("head_url").getAsString();
                                    String headDescription = result.get("head_description").getAsString();
                                    int forced = result.get("forced").getAsInt();
                                    // Only a strictly higher code counts as an update. For
                                    // example, head 12 against installed 12 shows the latest
                                    // dialog on a manual check and nothing on start.
                                    if (headVC > MktoUtils.getVersionCode()) {
                                        if (!onStart) {
                                            found(context, headVN, headUrl, headDescription);
                                        } else {
                                            // Automatic checks show a forced update regardless of
                                            // the preference; otherwise check_update_auto decides,
                                            // and it defaults to true.
                                            if (forced == 1)
                                                found(context, headVN, headUrl, headDescription);
                                            else {
                                                if (MktoUtils.getDefaultPref().getBoolean("check_update_auto", true))
                                                    found(context, headVN, headUrl, headDescription);
                                            }
                                        }
                                    } else {
                                        if (!onStart)
                                            latest(context);
                                    }
                                } else {
                                    // A code other than 200 is treated as up to date, not as a
                                    // failure.
                                    if (!onStart)
                                        latest(context);
                                }
                            } catch (Exception ex) {
                                Logger.exc(ex);
                                if (!onStart) failed(context);
                            }
                        } else {
                            if (e != null) {
                                Logger.exc(e);
                            }
                            // Network errors, like parse errors, show the failure dialog only on
                            // manual checks.
                            if (!onStart) failed(context);
                        }
                    }
                });
    }

    private void latest(Context context) {
        // With cancelable(false) and autoDismiss(false), the dialog closes only through the
        // dismiss call in the button handler.
        new MaterialDialog.Builder(context)
                .content(R.string.update_agent_latest)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                }).show();
    }

    /**
     * The description goes on its own line and only when it is non-empty. Ignore just dismisses
     * the dialog, and Update opens the URL.
     */
    private void found(Context context, String versionName, final String url, final String description) {
        new MaterialDialog.Builder(context)
                .content(String.format(context.getString(R.string.update_agent_found), versionName) +
                        ("".equals(description) ? "" : "\n" + description))
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_update)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // The intent is started from the application context rather than an
                        // activity, which on Android requires FLAG_ACTIVITY_NEW_TASK.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getInstance().startActivity(i);
                    }
                }).negativeText(R.string.ui_ignore)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                }).show();
    }

    private void failed(Context context) {
        new MaterialDialog.Builder(context)
                .content(R.string.update_agent_failed)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                }).show();
    }
}
