// Stand-in for the AVOSCloud SDK's entry point (com.avos.avoscloud.AVOSCloud), a cloud analytics
// and feedback service that is not served here. Only the member the app calls; it does nothing.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
