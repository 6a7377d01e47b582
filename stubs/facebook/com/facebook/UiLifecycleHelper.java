/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x, written for this
 * project (the SDK is not served here). Keeps the activity's status callback on whichever session
 * is active, opens a session built with a saved account on resume, and hands the login result to
 * the active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private Session trackedSession;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        this.activity = activity;
        this.callback = callback;
    }

    /** Makes a session active if none is, and follows it. */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session.Builder(activity)
                    .setApplicationId(Session.defaultApplicationId(activity)).build());
        }
        trackActiveSession();
    }

    /** Opens the active session when it was built with a saved account. */
    public void onResume() {
        trackActiveSession();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.openFromCache();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        trackActiveSession();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onPause() {
        // The account is saved when the session opens; nothing is left to save here.
    }

    public void onSaveInstanceState(Bundle outState) {
        // The session outlives the activity in its own preferences, so the bundle needs nothing.
    }

    public void onDestroy() {
        if (trackedSession != null && callback != null) {
            trackedSession.removeCallback(callback);
        }
        trackedSession = null;
    }

    /** Moves the callback to the active session when another one became active. */
    private void trackActiveSession() {
        Session active = Session.getActiveSession();
        if (active == trackedSession || callback == null) {
            return;
        }
        if (trackedSession != null) {
            trackedSession.removeCallback(callback);
        }
        if (active != null) {
            active.addCallback(callback);
        }
        trackedSession = active;
    }
}
