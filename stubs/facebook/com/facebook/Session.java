/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x, written for this project
 * (the SDK is not served here). There is no sign-in service: the login activity's result carries
 * the account as JSON (extra "com.facebook.account"), the host's part of the sign-in. The session
 * opens with it, keeps it in its own SharedPreferences so a later Builder.build() loads it
 * (CREATED_TOKEN_LOADED), and the stand-in Request answers from it. State changes reach the
 * callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

    /** Request code the login activity is started with. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    /** Extra of the login result: the signed-in account as JSON. */
    public static final String EXTRA_ACCOUNT = "com.facebook.account";
    /** Extra of the login request: the read permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    private static final String PREFS_NAME = "com.facebook.stub.SessionCache";
    private static final String PREF_ACCOUNT = "account";
    private static final String META_APPLICATION_ID = "com.facebook.sdk.ApplicationId";

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionState state;
    private String accountJson;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {

        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    private Session(Context context, String applicationId) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.applicationId = applicationId != null ? applicationId : defaultApplicationId(context);
        this.accountJson = prefs().getString(PREF_ACCOUNT, null);
        this.state = accountJson != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /** Null clears the active session. */
    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Takes the login activity's result. RESULT_OK with an account opens the session; anything
     * else ends an unfinished login as CLOSED_LOGIN_FAILED. The same result may arrive twice (the
     * app forwards it through UiLifecycleHelper and directly): a repeat changes nothing and
     * notifies no one.
     *
     * @return whether the result was the login's
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        if (state.isClosed()) {
            // A closed session stays closed; the login button builds a new one.
            return true;
        }
        String json = data != null ? data.getStringExtra(EXTRA_ACCOUNT) : null;
        if (resultCode != Activity.RESULT_OK || json == null) {
            if (!state.isOpened()) {
                setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Login cancelled"));
            }
            return true;
        }
        try {
            if (!new JSONObject(json).has("id")) {
                throw new JSONException("The account has no id");
            }
        } catch (JSONException e) {
            if (!state.isOpened()) {
                setState(SessionState.CLOSED_LOGIN_FAILED, e);
            }
            return true;
        }
        if (state.isOpened() && json.equals(accountJson)) {
            return true;
        }
        accountJson = json;
        prefs().edit().putString(PREF_ACCOUNT, json).apply();
        setState(SessionState.OPENED, null);
        return true;
    }

    /**
     * The login button's part: starts the login activity for result from the activity, first
     * replacing a closed active session by a new one that keeps its callbacks. Does nothing while
     * the active session is open.
     */
    public static void openActiveSessionWithLogin(Activity activity, List<String> permissions) {
        Session session = getActiveSession();
        if (session == null || session.isClosed()) {
            Session fresh = new Session(activity, session != null ? session.applicationId : null);
            if (session != null) {
                fresh.callbacks.addAll(session.callbacks);
            }
            setActiveSession(fresh);
            session = fresh;
        }
        if (session.isOpened()) {
            return;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>());
        session.setState(SessionState.OPENING, null);
        activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Opens a session built with a saved account; other states are left as they are. */
    void openFromCache() {
        if (state == SessionState.CREATED_TOKEN_LOADED && accountJson != null) {
            setState(SessionState.OPENED, null);
        }
    }

    /** A fresh copy of the signed-in account, or null when the session is not open. */
    JSONObject getAccount() {
        if (!state.isOpened() || accountJson == null) {
            return null;
        }
        try {
            return new JSONObject(accountJson);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The application id in the manifest's meta-data, or null. */
    @SuppressWarnings("deprecation")
    static String defaultApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(META_APPLICATION_ID) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<>(callbacks)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", applicationId:" + applicationId + "}";
    }
}
