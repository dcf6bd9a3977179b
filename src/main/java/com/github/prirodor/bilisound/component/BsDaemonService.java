package com.github.prirodor.bilisound.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BsQueue in survival mode while tasks are active, so the process keeps running, and
 * stopped once none are left.
 */
public class BsDaemonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
