/*
 * Sends device statistics when constructed and can write RSA-encrypted data to a file.
 * backtraceAVOS fills a "DeviceStatistics" AVObject with app version code and name, core version,
 * CPU architecture, installation ID and device model, and saves it on a new thread so the caller
 * is not blocked. backtraceEncrypted encrypts bytes with a public key bundled as an asset and
 * writes them to a uniquely named ".buffer" file in the app's files directory. Both methods print
 * failures and swallow them.
 */
package com.github.prirodor.bilisound.component;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.util.MktoUtils;
import com.github.prirodor.bilisound.util.RSAUtils;
import com.github.prirodor.dmx4a.Dmx4A;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.UUID;

public class BackTraceAgent {

    public BackTraceAgent() {
        backtraceAVOS();
    }

    public void backtraceAVOS() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVObject deviceInfo = new AVObject("DeviceStatistics");
                deviceInfo.put("app_version_code", MktoUtils.getVersionCode());
                deviceInfo.put("app_version_name", MktoUtils.getVersionName());
                deviceInfo.put("core_version", Dmx4A.getVersion());
                deviceInfo.put("arch", System.getProperty("os.arch"));
                deviceInfo.put("installation_id", App.getInstallationId());
                deviceInfo.put("model_name", DeviceName.getDeviceName());
                try {
                    // A failed save is only printed; nothing retries it.
                    deviceInfo.save();
                } catch (AVException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void backtraceEncrypted(byte[] rawData) {
        try {
            // The name is the MD5 of a random UUID plus the current time, so each call writes a
            // new file rather than overwriting one.
            String bufName = MktoUtils.getMD5(UUID.randomUUID().toString() + "@" + System.currentTimeMillis()) + ".buffer";
            File buf = new File(App.getInstance().getFilesDir(), bufName);
            InputStream is = App.getInstance().getAssets().open("bktc_public_key.der");
            // The key is read with one read() into a buffer sized by available().
            byte[] keyBytes = new byte[is.available()];
            is.read(keyBytes);
            is.close();
            PublicKey pbk = RSAUtils.getPublicKey(keyBytes);
            byte[] outBytes = RSAUtils.encrypt(rawData, pbk);
            FileOutputStream fos = new FileOutputStream(buf);
            fos.write(outBytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
