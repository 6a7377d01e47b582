package com.lorlebex.lorlebex.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorlebex.lorlebex.R;

import java.io.IOException;

/**
 * Keeps this device's GCM registration id in the app's shared preferences, together with the app
 * versionCode it was issued for, and registers with GCM when there is no usable id.
 */
public class GCMUtil {

    public interface GCMRegistrationListener {
        void onRegistrationComplete(String gcmId);
    }

    private static final String TAG = "GCMUtil";
    // Not a string resource: only this class reads or writes it.
    private static final String PROPERTY_APP_VERSION = "gcmAppVersion";
    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MS = 2000;

    private Context mContext;

    public GCMUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The stored id, or "" (never null) when none is stored or it was issued for another app
     * version, since an update may invalidate it.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(mContext.getString(R.string.PROPERTY_GCM_ID), "");
        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion()) {
            Log.d(TAG, "App version changed");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers off the main thread and stores the new id. The listener is called on the main
     * thread with the id, or with "" after MAX_ATTEMPTS failures (waiting 2 s, then 4 s between
     * them). Nothing is stored on failure, so the next start tries again.
     */
    public void registerInBackground(final GCMRegistrationListener listener) {
        // The pool executor keeps the blocking register and its waits from holding up other tasks.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String senderId = mContext.getString(R.string.gcm_sender_id);
                long backoff = BACKOFF_MS;

                for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                    try {
                        String registrationId = GoogleCloudMessaging.getInstance(mContext).register(senderId);
                        if (registrationId != null && !registrationId.isEmpty()) {
                            storeRegistrationId(registrationId);
                            return registrationId;
                        }
                        Log.d(TAG, "Empty registration id, attempt " + attempt);
                    } catch (IOException e) {
                        Log.d(TAG, "Registration failed, attempt " + attempt + ": " + e);
                    }

                    if (attempt < MAX_ATTEMPTS) {
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        backoff *= 2;
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String registrationId) {
                listener.onRegistrationComplete(registrationId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void storeRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(mContext.getString(R.string.PROPERTY_GCM_ID), registrationId);
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion());
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
    }

    /**
     * Reads the versionCode of this app's own package. The package always exists, so the checked
     * exception is rethrown unchecked.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
