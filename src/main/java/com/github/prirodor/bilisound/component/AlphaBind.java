/*
 * Gates use of the app on an installation key. On construction it reuses a key saved in the
 * default preferences or asks for one. It then sends the key and the installation ID to a remote
 * bind service. A JSON reply with status 0 saves the key and shows a toast. Any other status, a
 * network error, a missing field or a parse failure shows a dialog whose only button exits the
 * process. Every dialog here uses cancelable(false) and autoDismiss(false), so the user can leave
 * one only through its buttons.
 */
package com.github.prirodor.bilisound.component;

import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.activity.BaseActivity;
import com.github.prirodor.bilisound.util.MktoUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class AlphaBind {

    /**
     * Kept current by the input callback, but the positive button reads the text field directly
     * instead.
     */
    private String keyInput = "";
    private String lastKey = "";
    private final BaseActivity mBaseActivity;

    public AlphaBind(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        // A key is stored only after a successful bind, so its presence means later launches skip
        // the prompt and verify silently.
        lastKey = MktoUtils.getDefaultPref().getString("__bind_key", "");
        if (lastKey == null || "".equals(lastKey))
            showDlg();
        else
            bind(lastKey);
    }

    /**
     * Prompts for a key; Continue verifies it through bind, Exit ends the process.
     */
    public void showDlg() {
        new MaterialDialog.Builder(mBaseActivity)
                .title(R.string.installation_verification)
                .content(R.string.installation_verification_help)
                .input(R.string.hint_verification_key, R.string.empty, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                        keyInput = charSequence.toString();
                    }
                })
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_continue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Dismissed first because bind shows its own waiting dialog.
                        materialDialog.dismiss();
                        bind(materialDialog.getInputEditText().getText().toString());
                    }
                })
                .negativeText(R.string.ui_exit)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        System.exit(0);
                    }
                }).show();
    }

    /**
     * Sends the key and the installation ID in the request path with a 15 second timeout, showing
     * a non-cancelable spinner until the reply arrives.
     */
    private void bind(final String key) {
        final String iid = App.getInstallationId();
        final MaterialDialog waitingDialog = new MaterialDialog.Builder(mBaseActivity).content(R.string.please_wait).cancelable(false).autoDismiss(false).progress(true, 1).progressIndeterminateStyle(false).build();
        waitingDialog.show();
        Ion.with(App.getInstance())
                .load("https://verify.example/bind/" + key + "/" + iid)
                .setTimeout(15000)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissed before any outcome is handled, so the result dialog or toast
                        // is not stacked under the spinner.
                        waitingDialog.dismiss();
                        if (e != null || result == null) {
                            failedToVerify();
                        } else {
                            try {
                                // If "status" is missing, Gson's get returns null and getAsInt
                                // throws; the catch below turns that into a failed verification.
                                int status = result.get("status").getAsInt();
                                if (status == 0) {
                                    // commit writes synchronously, so the key is on disk before
                                    // the toast appears.
                                    MktoUtils.getDefaultPref().edit().putString("__bind_key", key).commit();
                                    Toast.makeText(mBaseActivity, R.string.installation_verification_completed, Toast.LENGTH_LONG).show();
                                } else failedToVerify();
                            } catch (Exception re) {
                                failedToVerify();
                            }
                        }
                    }
                });
    }

    /**
     * Ends every failure path with a dialog whose only action exits the process; there is no
     * retry.
     */
    private void failedToVerify() {
        new MaterialDialog.Builder(mBaseActivity)
                .content(R.string.installation_verification_failed)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_exit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        System.exit(0);
                    }
                }).show();
    }
}
