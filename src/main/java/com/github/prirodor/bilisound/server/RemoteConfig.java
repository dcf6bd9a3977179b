/*
 * Holds remotely fetched configuration in a shared static instance. parseConfig fills the flag
 * list, the trusted host patterns, the parser server list and two booleans from a JSON text, then
 * broadcasts a config-updated event. The static helpers hasFlag, isTrustedUrl and
 * showDeprecatedDialog read that instance and throw IllegalStateException while it is unset, so it
 * must be assigned before any of them runs. Flags are filtered by the app's version code when
 * parsed, so later queries only see flags meant for this build.
 */
package com.github.prirodor.bilisound.server;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.activity.BaseActivity;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

@LoggerTag("")
public final class RemoteConfig {
    /**
     * Nothing in this class assigns it; every static helper here, and the ones in ServerManager
     * and VideoFetcher that read it, throw IllegalStateException while it is null.
     */
    public static RemoteConfig instance = null;

    public static boolean hasFlag(String flag) {
        if (instance == null) throw new IllegalStateException("");
        return instance.containsFlag(flag);
    }

    public static boolean isTrustedUrl(String url) {
        if (instance == null) throw new IllegalStateException("");
        try {
            URL target = new URL(url);
            return instance.matchesTrustedHost(target.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a non-cancelable dialog only when the DEPRECATED flag survived version filtering; with
     * autoDismiss(false) and an empty positive callback, pressing OK leaves it open. Any exception
     * while building it is swallowed.
     */
    public static void showDeprecatedDialog(Context context) {
        if (instance == null) throw new IllegalStateException("");
        final RemoteConfig config = instance;
        try {
            if (config.containsFlag("DEPRECATED")) {
                new MaterialDialog.Builder(context)
                        .content(R.string.version_deprecated)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveText(R.string.ui_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        })
                        .show();
            }
        } catch (Exception e) {

        }
    }

    public boolean serviceSuspended = false;
    /**
     * Package-private so ServerManager can read it while rewriting server URLs.
     */
    boolean httpsFallback = false;
    /**
     * Compiled from trusted_hosts and matched with find(), so a pattern hits anywhere in the host
     * unless it is anchored.
     */
    private List<Pattern> trustedHosts = new ArrayList<>();
    private List<String> parserServers = new ArrayList<>();
    private List<String> clientFlags = new ArrayList<>();

    /**
     * Builds a new array, so changing it does not touch the stored list.
     */
    public String[] getClientFlags() {
        String[] array = new String[clientFlags.size()];
        for (int i = 0; i < clientFlags.size(); i++) {
            array[i] = clientFlags.get(i);
        }
        return array;
    }

    public String[] getParserServers() {
        String[] array = new String[parserServers.size()];
        for (int i = 0; i < parserServers.size(); i++) {
            array[i] = parserServers.get(i);
        }
        return array;
    }

    /**
     * Gives back each pattern's source regex, not the compiled object.
     */
    public String[] getTrustedHosts() {
        String[] array = new String[trustedHosts.size()];
        for (int i = 0; i < trustedHosts.size(); i++) {
            array[i] = trustedHosts.get(i).toString();
        }
        return array;
    }

    private boolean containsFlag(String flag) {
        return clientFlags.contains(flag);
    }

    /**
     * Expects service_suspended and https_fallback as booleans, parser_server and trusted_hosts as
     * string arrays, and client_flags as objects with min_version, max_version and flag. Each list
     * is cleared just before refilling, so a missing key or wrong type throws midway: earlier
     * fields stay updated, later ones keep old values, nothing is broadcast, and the exception is
     * swallowed.
     */
    final void parseConfig(String json) {
        try {
            JSONObject node = (JSONObject) JSONValue.parse(json);

            serviceSuspended = (Boolean) node.get("service_suspended");
            httpsFallback = (Boolean) node.get("https_fallback");
            JSONArray array = (JSONArray) node.get("parser_server");
            parserServers.clear();
            for (int i = 0; i < array.size(); i++) {
                parserServers.add((String) array.get(i));
            }
            array = (JSONArray) node.get("trusted_hosts");
            trustedHosts.clear();
            for (int i = 0; i < array.size(); i++) {
                trustedHosts.add(Pattern.compile((String) array.get(i)));
            }
            array = (JSONArray) node.get("client_flags");
            clientFlags.clear();
            for (int i = 0; i < array.size(); i++) {
                JSONObject flag = (JSONObject) array.get(i);
                // Bounds are inclusive: with version code 42, a flag with min 40 and max 42 is
                // kept, one with max 41 is dropped, and a second copy of a kept flag is skipped.
                int min = (Integer) flag.get("min_version");
                int max = (Integer) flag.get("max_version");
                String f = (String) flag.get("flag");
                // Only keep flags whose version range covers this build
                if (min <= AppUtils.getVersionCode()
                        && max >= AppUtils.getVersionCode() &&
                        !clientFlags.contains(f)) {
                    clientFlags.add(f);
                }
            }
            // Sent only after every field was rebuilt, so listeners see the whole new config.
            EventBus.broadcast(BaseActivity.EVENT_CONFIG_UPDATED);
        } catch (Exception e) {

        }
    }

    /**
     * True on the first pattern found anywhere in target; false when the list is empty.
     */
    private boolean matchesTrustedHost(String target) {
        for (Pattern pattern : trustedHosts) {
            if (pattern.matcher(target).find()) {
                return true;
            }
        }
        return false;
    }
}
