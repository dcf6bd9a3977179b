// Stand-in for the AVOSCloud SDK's analytics (com.avos.avoscloud.AVAnalytics), a cloud service
// that is not served here. Only the members the app calls; they record and send nothing.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    public static void enableCrashReport(Context context, boolean enable) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
