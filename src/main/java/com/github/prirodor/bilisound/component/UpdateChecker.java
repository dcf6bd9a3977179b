/*
 * Checks a remote update endpoint and shows the result in dialogs. The static checkForUpdate needs
 * the static instance assigned beforehand. It hands a callback to the private instance method,
 * which cancels any pending request, fetches the JSON over OkHttp asynchronously and calls back
 * with an UpdateInfo, or null on any failure. That callback runs off the UI thread, so each dialog
 * is posted through runOnUiThread. A newer version code always produces an update prompt, while
 * the failure and already-latest notices appear only when silent is false.
 */
package com.github.prirodor.bilisound.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class UpdateChecker {
    /**
     * Must be assigned before the static checkForUpdate is called, or that call throws
     * IllegalStateException.
     */
    public static UpdateChecker instance;
    /**
     * One client per checker; its dispatcher is what the private checkForUpdate cancels, so only
     * requests made through this client are affected.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Values for one release channel, parsed from the response: channel 0 comes from the "rel"
     * object and 1 from "beta". The version code is what gets compared with the installed build.
     */
    public final static class UpdateInfo {
        int channel;
        String versionName;
        int versionCode;
        String whatsNew;
        String downloadUrl;
        String auxDownloadUrl;
    }

    /**
     * silent suppresses the failure and up-to-date dialogs, but an available update is still
     * shown. The activity supplies UI-thread posting, string lookup and the dialog context.
     */
    public static void checkForUpdate(final Activity activity, final boolean silent) {
        if (instance == null) throw new IllegalStateException("");
        instance.checkForUpdate(new Callback1() {
            @Override
            public void onCallback(Object result) {
                // Null covers a network failure, a non-2xx status, unparsable JSON or a code field
                // other than 200; the user is not told which.
                final UpdateInfo updateInfo = (UpdateInfo) result;
                if (updateInfo == null) {
                    if (!silent) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialDialog.Builder(activity)
                                        .content(R.string.update_agent_failed)
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .positiveText(R.string.ui_close)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } else {
                    // Strictly greater: with an installed code of 41, a remote 42 prompts an
                    // update while a remote 41 falls to the up-to-date branch.
                    if (updateInfo.versionCode > AppUtils.getVersionCode()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The content is the formatted found-message, followed by "<br>"
                                // plus the notes rendered through Html.fromHtml when whatsNew is
                                // non-empty. Joining the Spanned into a String keeps only its
                                // plain text, with the break becoming a line break.
                                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                                        .content(
                                                String.format(activity.getString(R.string.update_agent_found), updateInfo.versionName)
                                                        + (Html.fromHtml("".equals(updateInfo.whatsNew) ? "" : "<br>" + updateInfo.whatsNew))
                                        )
                                        .cancelable(false)
                                        .autoDismiss(false)
                                        .positiveText(R.string.ui_update)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(updateInfo.downloadUrl));
                                                // Starting an activity from a context that is not an
                                                // Activity requires NEW_TASK.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                App.getInstance().startActivity(intent);
                                            }
                                        })
                                        .negativeText(R.string.ui_ignore)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        });
                                // The secondary download button is added only when the aux URL is
                                // non-empty; the field comes from getString, so it is not null
                                // here.
                                if (!"".equals(updateInfo.auxDownloadUrl)) {
                                    builder.neutralText(R.string.ui_update_aux);
                                    builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(updateInfo.auxDownloadUrl));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            App.getInstance().startActivity(intent);
                                        }
                                    });
                                }
                                builder.show();
                            }
                        });
                    } else {
                        if (!silent) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialDialog.Builder(activity)
                                            .content(R.string.update_agent_latest)
                                            .cancelable(false)
                                            .autoDismiss(false)
                                            .positiveText(R.string.ui_close)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Issues one asynchronous GET and reports the outcome to the callback from an OkHttp worker
     * thread.
     */
    private void checkForUpdate(final Callback1 callback) {
        // Cancelling first leaves at most one check in flight. A cancelled call ends in onFailure,
        // so its callback receives null and shows the failure dialog if that check was not silent.
        httpClient.dispatcher().cancelAll();
        Request request = new Request.Builder()
                .url(ServerManager.resolveHost("https://updates.example/s/update"))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onCallback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed here because this return comes before the try, so the
                // finally block below does not run.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onCallback(null);
                    return;
                }
                ResponseBody body = null;
                try {
                    body = response.body();
                    // Reads the whole body as one string; a null body throws here and the catch
                    // turns that into a null result.
                    String jsonData = body.string();
                    JSONObject json = new JSONObject(jsonData);
                    // The payload's own code must be 200 on top of the HTTP status; getInt throws
                    // when the field is missing, which also ends in null.
                    if (json.getInt("code") == 200) {
                        // Both "rel" and "beta" objects must be present with all five keys, or the
                        // exception makes the whole result null.
                        JSONObject channels = json.getJSONObject("channels");
                        JSONObject stable = channels.getJSONObject("rel");
                        JSONObject beta = channels.getJSONObject("beta");
                        UpdateInfo updateInfoStable = new UpdateInfo();
                        UpdateInfo updateInfoBeta = new UpdateInfo();
                        updateInfoStable.channel = 0;
                        updateInfoStable.versionName = stable.getString("version_name");
                        updateInfoStable.versionCode = stable.getInt("version_code");
                        updateInfoStable.whatsNew = stable.getString("whats_new");
                        updateInfoStable.downloadUrl = stable.getString("download_url");
                        updateInfoStable.auxDownloadUrl = stable.getString("download_url_aux");
                        updateInfoBeta.channel = 1;
                        updateInfoBeta.versionName = beta.getString("version_name");
                        updateInfoBeta.versionCode = beta.getInt("version_code");
                        updateInfoBeta.whatsNew = beta.getString("whats_new");
                        updateInfoBeta.downloadUrl = beta.getString("download_url");
                        updateInfoBeta.auxDownloadUrl = beta.getString("download_url_aux");
                        // The callback receives the channel-1 entry built from the beta object.
                        callback.onCallback(updateInfoBeta);
                    } else callback.onCallback(null);
                } catch (Exception e) {
                    callback.onCallback(null);
                } finally {
                    // Closing here releases the connection on every path after the status check,
                    // including parse failures.
                    response.close();
                }
            }
        });
    }
}
