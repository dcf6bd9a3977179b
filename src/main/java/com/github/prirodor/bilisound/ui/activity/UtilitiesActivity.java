/*
 * Runs diagnostic and reset actions from a plain list, where the position of a tapped entry in
 * utilityNames selects a case in onItemClick. Some cases write to stored profile values, the video
 * task table or preferences and then call App.restartApp. Others probe storage writability, native
 * library loading, compatible cores or remote config flags, and show the collected text through
 * showMessageDialog. The download scan is the only asynchronous case, so its report has to be
 * moved back to the UI thread before the dialog opens. AVAnalytics is told about every resume and
 * pause of this screen.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.component.DownloadScanner;
import com.github.prirodor.bilisound.component.ProfileStore;
import com.github.prirodor.bilisound.component.VideoTaskStore;
import com.github.prirodor.bilisound.model.DownloadEntry;
import com.github.prirodor.bilisound.server.RemoteConfig;
import com.github.prirodor.bilisound.util.AppUtils;
import com.github.prirodor.bilisound.util.DbUtils;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UtilitiesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @BindView(R.id.listView)
    ListView listView;

    /**
     * The order of these names is what the switch in onItemClick matches on, so "api_test" at
     * position 4 opens ApiTestActivity. Inserting or removing a name shifts every later case onto
     * a different label.
     */
    private static final String[] utilityNames = {
            "reset_first_run_flag",
            "wipe_tasks",
            "wipe_query_history",
            "scan_bilibili",
            "api_test",
            "test_download_container",
            "test_file_containers",
            "wipe_all_settings",
            "avx_native_load_test",
            "avx_available_cores",
            "cloud_config_flags"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utilities);
        ButterKnife.bind(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, utilityNames));
        listView.setOnItemClickListener(this);
        Toast.makeText(this, "For professional users only. Use at your own risk!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so that each visible period of this screen is
        // reported once.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // index is the row position, which for this unfiltered ArrayAdapter equals the index into
        // utilityNames.
        switch (index) {
            case 0:
                ProfileStore.saveProfile("initial", "1");
                App.restartApp();
                Toast.makeText(this, "Profile reset OK", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // An uninitialised store ends the click with an IllegalStateException that has an
                // empty message.
                if (VideoTaskStore.instance == null) {
                    throw new IllegalStateException("");
                }
                VideoTaskStore store = VideoTaskStore.instance;
                // The store's monitor is held while the table is dropped and recreated, so any
                // other block synchronized on the same store object cannot interleave with it.
                synchronized (store) {
                    SQLiteDatabase database = null;
                    try {
                        database = store.dbHelper.getWritableDatabase();
                        // After the drop, the helper's onCreate is called directly on the open
                        // database to rebuild the schema, leaving an empty table in place of the
                        // old rows.
                        database.execSQL("DROP TABLE IF EXISTS VideoTasks");
                        store.dbHelper.onCreate(database);
                    } catch (Exception e) {
                        // failures while recreating the table are ignored
                    } finally {
                        DbUtils.closeQuietly(database);
                    }
                }
                App.restartApp();
                Toast.makeText(this, "DB reset OK", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // Replaces the stored history with the text "[]", an empty array literal.
                ProfileStore.saveProfile("query_history", "[]");
                App.restartApp();
                Toast.makeText(this, "Profile reset OK", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                String scanPath = AppUtils.getPreferences().getString("bilibili_dl_path", "");
                if (scanPath.length() == 0) {
                    Toast.makeText(this, "Set the path first, bro", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, "Scanning", Toast.LENGTH_SHORT).show();
                DownloadScanner.scanEntriesAsync(new File(scanPath), new Callback1() {
                    @Override
                    public void onCallback(Object object) {
                        // The callback hands over a plain Object, and this unchecked cast assumes
                        // it is the scanner's list of entries.
                        List<DownloadEntry> entryList = (List<DownloadEntry>) object;
                        StringBuilder stringBuilder = new StringBuilder();
                        // With two entries the report reads "entry_count=2" and then one
                        // "cid=<cid> <fileUri>" line per entry, in list order.
                        stringBuilder.append("entry_count=" + entryList.size() + "\n");
                        for (DownloadEntry entry : entryList) {
                            stringBuilder.append("cid=" + entry.cid + " " + entry.fileUri + "\n");
                        }
                        final String report = stringBuilder.toString();
                        // The scan calls back on its own thread; the dialog needs the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(report);
                            }
                        });
                    }
                });
                break;
            case 4:
                startActivity(new Intent(this, ApiTestActivity.class));
                break;
            case 5:
                // The permission is checked twice, once for the log line and once for the dialog
                // text.
                Log.w("Utilities", "hasPermission: " + hasStoragePermission());
                String message = "hasPermission: " + hasStoragePermission() + "\n";
                File container = AppUtils.getStorageDir();
                message += testContainerWrite(container);
                showMessageDialog(message);
                break;
            case 6:
                StringBuilder messageBuilder = new StringBuilder();
                // Storage is prepared before any permission check or probe, so the report reflects
                // the state after that call.
                AppUtils.prepareStorage(this);
                Log.w("Utilities", "hasPermission: " + hasStoragePermission());
                messageBuilder.append("hasPermission: " + hasStoragePermission() + "\n");
                // The platform returns one app-specific files directory per storage volume, with
                // the primary volume first.
                File[] containers = ContextCompat.getExternalFilesDirs(this, null);
                for (File eContainer : containers) {
                    // A volume that is unmounted or unavailable has a null entry and is skipped.
                    if (eContainer == null) {
                        continue;
                    }
                    // For the usual layout <volume>/Android/data/<package>/files, four parents up
                    // gives the volume root: files, then <package>, then data, then Android, then
                    // the root itself.
                    File volumeRoot = eContainer.getParentFile().getParentFile().getParentFile().getParentFile();
                    // Two parents up is the shared Android/data folder, and this names a sibling
                    // package directory inside it.
                    File phoneContainer = new File(eContainer.getParentFile().getParentFile(), "tv.danmaku.bili");
                    // Each volume is reported as three probes in a fixed order: the volume root,
                    // this app's files directory, and the sibling package directory.
                    messageBuilder.append(testContainerWrite(volumeRoot));
                    messageBuilder.append(testContainerWrite(eContainer));
                    messageBuilder.append(testContainerWrite(phoneContainer));
                }
                showMessageDialog(messageBuilder.toString());
                break;
            case 7:
                // commit writes synchronously and removes every key, including bilibili_dl_path,
                // which case 3 reads.
                AppUtils.getPreferences().edit().clear().commit();
                Toast.makeText(this, "Settings wiped", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                showMessageDialog(loadAvxLibraries());
                break;
            case 9:
                showMessageDialog(listAvxCores());
                break;
            case 10:
                // The dialog text has three labelled sections, each printed with Arrays.toString.
                StringBuilder configBuilder = new StringBuilder("Flags:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                }
                configBuilder.append(Arrays.toString(RemoteConfig.instance.getClientFlags()))
                        .append("\nParser base API:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                }
                configBuilder.append(Arrays.toString(RemoteConfig.instance.getParserServers()))
                        .append("\nTrusted hosts:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                }
                configBuilder.append(Arrays.toString(RemoteConfig.instance.getTrustedHosts()));
                showMessageDialog(configBuilder.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Builds a multi-line report for one directory. It lists the read and write flags, the temp
     * file path, and then "test passed" or "test failed". Each line is also logged under the
     * "Utilities" tag.
     */
    private static String testContainerWrite(File container) {

        StringBuilder resultBuilder = new StringBuilder();
        Log.w("Utilities", "writeTest, container: " + container.getAbsolutePath() + " r:" + container.canRead() + ", w:" + container.canWrite());
        resultBuilder.append("writeTest, container: " + container.getAbsolutePath() + " r:" + container.canRead() + ", w:" + container.canWrite() + "\n");
        // The name is the current time in milliseconds plus ".temp", so repeated probes of the
        // same directory use different file names.
        File tempFile = new File(container, System.currentTimeMillis() + ".temp");
        FileOutputStream fileOutputStream = null;
        try {
            Log.w("Utilities", "test writing to " + tempFile.getAbsolutePath());
            resultBuilder.append("test writing to " + tempFile.getAbsolutePath() + "\n");
            fileOutputStream = new FileOutputStream(tempFile);
            // Any exception from opening, writing, flushing or closing skips the delete and the
            // pass line, and lands in the catch block.
            fileOutputStream.write("Bilisound".getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            tempFile.delete();
            Log.w("Utilities", "test passed");
            resultBuilder.append("test passed\n");
        } catch (Exception e) {
            Log.w("Utilities", "test failed");
            resultBuilder.append("test failed\n");
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultBuilder.toString();
    }

    private boolean hasStoragePermission() {
        // check whether we have the permission
        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != writePermission) {
            return false;
        }
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * First tries the platform loader by short name, where loadLibrary("avx") resolves to
     * libavx.so, for four libraries in a fixed order. Any Throwable, including
     * UnsatisfiedLinkError, falls back to an absolute-path load of libavx.so alone from the files
     * directory. Each step adds a "loading ..." line before it runs, so the last such line before
     * a failure names the library that failed.
     */
    private String loadAvxLibraries() {
        StringBuilder msgBuilder = new StringBuilder();

        msgBuilder.append("device_info: " + AppUtils.getDeviceInfo() + "\n");
        msgBuilder.append("trying to load libAvx in default path ...\n");
        try {
            msgBuilder.append("loading libavx.so ...\n");
            System.loadLibrary("avx");
            msgBuilder.append("loading libavcodec-56.so ...\n");
            System.loadLibrary("avcodec-56");
            msgBuilder.append("loading libavformat-56.so ...\n");
            System.loadLibrary("avformat-56");
            msgBuilder.append("loading libavutil-54.so ...\n");
            System.loadLibrary("avutil-54");
            msgBuilder.append("Done loading Avx in native mode.");
        } catch (Throwable e) {
            msgBuilder.append("failed to load libAvx in default path.\n");
            msgBuilder.append("trying to load libAvx in application path ...\n");
            msgBuilder.append("deprecated\n");
            try {
                msgBuilder.append("loading libavx.so ...\n");
                System.load(new File(getFilesDir(), "libavx.so").getAbsolutePath());
                msgBuilder.append("Done loading Avx in native mode.");
            } catch (Throwable e1) {
                msgBuilder.append("failed to load libAvx in application path.\n");
                msgBuilder.append("Failed to load Avx in native mode.\n");
            }
        }
        return msgBuilder.toString();

    }

    /**
     * Writes one line per compatible core using the core's toString, and returns an empty string
     * when there are none.
     */
    private static String listAvxCores() {
        StringBuilder msgBuilder = new StringBuilder();
        for (AvxCompatHelper.AvxCore core : AvxCompatHelper.getCompatibleCores(App.getInstance())) {
            msgBuilder.append(core + "\n");
        }
        return msgBuilder.toString();
    }

    /**
     * Builds a cancelable dialog whose OK button dismisses it. It must be called on the UI thread,
     * which is why the scan callback posts through runOnUiThread.
     */
    private void showMessageDialog(String message) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.ui_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

}
