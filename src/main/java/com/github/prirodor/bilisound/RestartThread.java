/*
 * Relaunches the app: it builds the launcher intent for this package, schedules it with
 * AlarmManager and then kills the current process. The only constructor sets no action and a zero
 * delay, so the alarm is set for the current time.
 */
package com.github.prirodor.bilisound;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class RestartThread extends Thread {
    final String action;
    final long delayMillis;

    RestartThread() {
        action = null;
        delayMillis = 0L;
    }

    @Override
    public final void run() {
        try {
            Intent intent = App.getInstance().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(App.getInstance().getBaseContext().getPackageName());
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // clears activities above the launcher activity if it is already in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (action != null) intent.setAction(action);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code before
            // the new one is made.
            PendingIntent pendingIntent = PendingIntent.getActivity(App.instance
                    , 0xFF, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE);
            // The alarm is registered before the kill, so the system can launch the app after this
            // process is gone.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
