/*
 * Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x, written for this
 * project (the SDK is not served here). There is no analytics service, so both calls do nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        // Nothing to report to.
    }

    public static void deactivateApp(Context context) {
        // Nothing to report to.
    }
}
