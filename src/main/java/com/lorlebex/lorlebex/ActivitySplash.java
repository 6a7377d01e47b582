/*
 * Runs the startup sequence for the app: it checks the server version, shows the terms on first
 * run, logs in through the Facebook SDK and fetches the user's profile, then registers the device
 * with the server. Each step starts the next from its asynchronous callback, so the chain is
 * checkVersion, checkTerms, requestUserData, registerGcm, registerOnServer, and then either the
 * banned dialog or the location step. The location step uses a stored location id, or else takes
 * one GPS fix, picks the nearest supported location from the server list and reports it, or falls
 * back to a manual location dialog after a timeout. The server id and key are kept in fields and
 * shared preferences, and they are passed to ActivityMain's environment through
 * ApplicationLifecycleHandler on resume. The Facebook session is tracked in mSession and kept in
 * step with the activity lifecycle through UiLifecycleHelper.
 */
package com.lorlebex.lorlebex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.LoginButton;
import com.lorlebex.lorlebex.dto.SupportedLocation;
import com.lorlebex.lorlebex.gcm.GCMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends FragmentActivity {

    /**
     * Milliseconds after onCreate before the login button appears, if the session is not open by
     * then.
     */
    private final int SPLASH_DURATION = 3000;
    /**
     * Milliseconds to wait for a GPS fix before the manual location dialog is offered.
     */
    private final int LOCATION_TIME_OUT = 5000;
    /**
     * Milliseconds between attempts to fetch the supported location list after a failure.
     */
    private final int RETRY_DELAY = 3500;

    /**
     * Always this activity; it is kept so anonymous callbacks can reach it as a Context and as a
     * FragmentActivity.
     */
    private Context mContext;
    private ProgressBar prg_loading;
    private LoginButton btn_fbLogin;
    private ImageView img_splash;

    private Session mSession;
    private UiLifecycleHelper uiHelper;

    /**
     * mFbId and mLorlebexKey are loaded from preferences in registerGcm, and the key is replaced
     * by the server's answer in registerOnServer; mDeviceId is computed once in onCreate.
     */
    private String mFbId, mDeviceId, mLorlebexKey;
    /**
     * mNotificationId is -1 when the launching intent carries no notification extra, and it is
     * passed on unchanged to ActivityMain and DialogLocation.
     */
    private int mLorlebexId, mNotificationId;

    /**
     * The location manager, listener, timeout handler and runnable are created together in
     * getGPSLocation, so they stay null until the first GPS lookup starts.
     */
    LocationManager mLocationManager;
    LocationListener mLocationListener;
    private Handler mLocationTimeOutTask;
    private Runnable mLocationTimeOutRunnable;
    // True from the GPS request until the first fix or the timeout; a pause stops the wait and a resume restarts it.
    private boolean mWaitingForLocation;
    /**
     * Refilled from the server on each successful lookup and then sorted in place by distance, so
     * index 0 is the nearest entry.
     */
    private ArrayList<SupportedLocation> mSupportedLocations;

    /**
     * Routes every session state change reported by UiLifecycleHelper into onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mContext = this;
        // Missing extra yields -1, which marks a launch that did not come from a notification.
        mNotificationId = getIntent().getIntExtra(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), -1);

        img_splash = (ImageView) findViewById(R.id.img_splash);
        prg_loading = (ProgressBar) findViewById(R.id.prg_loading);
        btn_fbLogin = (LoginButton) findViewById(R.id.btn_fbLogin);
        btn_fbLogin.setReadPermissions(Arrays.asList("public_profile", "user_friends"));
        prg_loading.setVisibility(View.INVISIBLE);

        // The session must exist before UiLifecycleHelper is created, so the helper finds an
        // active session to restore and track.
        mSession = createSession();
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        mDeviceId = getDeviceUuid();
        mSupportedLocations = new ArrayList<>();
        // Starts the whole asynchronous startup chain; nothing after this line in onCreate waits
        // for it.
        checkVersion();

        // After SPLASH_DURATION the login button is shown only if no session has opened meanwhile;
        // an opened session keeps it hidden because requestUserData is driving the flow.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mSession == null || !mSession.isOpened()) {
                    prg_loading.setVisibility(View.INVISIBLE);
                    btn_fbLogin.setVisibility(View.VISIBLE);

                } else {
                    btn_fbLogin.setVisibility(View.INVISIBLE);
                }
            }
        }, SPLASH_DURATION);
    }

    /**
     * Combines three device identifiers into one UUID string that is sent to the server and shown
     * in the update and banned dialogs, so the user can quote it.
     */
    private String getDeviceUuid() {

        // Builds a device UUID from the telephony device id, SIM serial and Android id
        final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null identifier into the text "null", so a missing value
        // still gives a stable hash instead of throwing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The Android id's hash forms the most significant 64 bits; the least significant bits
        // take the device id's hash shifted into the upper 32 and the SIM serial's hash ORed into
        // the lower part.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    // Returns the active session, or creates and activates a new one if none exists or it is closed
    private Session createSession() {

        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            // The new session is built with the app id from resources and made the active session,
            // so later calls to Session.getActiveSession in onResume and onActivityResult return
            // it.
            session = new Session.Builder(this).setApplicationId(getString(R.string.facebook_app_id)).build();
            Session.setActiveSession(session);
        }
        return session;
    }

    /**
     * Only toggles the UI and records an opened session; fetching the user's data is started from
     * onActivityResult or checkTerms, not here.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (state.isOpened()) {

            btn_fbLogin.setVisibility(View.INVISIBLE);
            mSession = session;

        } else {

            // Any state that is not opened, including closed or still opening, hides the spinner
            // and offers the login button again.
            prg_loading.setVisibility(View.INVISIBLE);
            btn_fbLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the installed versionCode; an unknown package name is turned into an unchecked
     * exception that is not caught by callers.
     */
    private int getAppVersion() {

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // Compares app version to current server version. Shows maintenance notice or prompts update
    private void checkVersion() {

        Map<String, String> params = new HashMap<>();
        // The request carries no parameters; the reply holds version and maintenance as strings,
        // which are parsed as integers.
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(com.android.volley.Request.Method.POST, getString(R.string.server_checkVersion), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                int version, maintenance;
                try {

                    version = Integer.parseInt(response.getString("version"));
                    maintenance = Integer.parseInt(response.getString("maintenance"));

                    // Maintenance is checked first, so a reply with maintenance 1 blocks the app
                    // even if the installed version is current; the dialog cannot be cancelled and
                    // its button closes the activity.
                    if (maintenance == 1) {

                        new AlertDialog.Builder(mContext)
                                .setMessage(getString(R.string.server_maintenance))
                                .setCancelable(false).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                                .show();

                    } else if (version > getAppVersion()) {

                        // A newer server version, for example 12 against an installed 10, shows an
                        // update prompt with the device id; its button opens the store page and
                        // finishes, and the dialog cannot be dismissed any other way.
                        new AlertDialog.Builder(mContext)
                                .setMessage(getString(R.string.version_update_message, mDeviceId)).setCancelable(false)
                                .setPositiveButton(getString(R.string.version_update_positive_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=com.lorlebex.lorlebex"));
                                        startActivity(intent);

                                        finish();
                                    }
                                })
                                .show();

                    } else {
                        // Only an up-to-date app outside maintenance continues to the terms step.
                        checkTerms();
                    }

                } catch (JSONException e) {
                    // A malformed reply only shows a toast; nothing else is started, so the splash
                    // stays at this point.
                    showToast(getString(R.string.error_server_down));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure likewise stops the chain here after the toast, with no retry.
                showToast(getString(R.string.error_no_internet));
                error.printStackTrace();
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Either asks the user to log in or fetches the profile; after a login completes,
     * onActivityResult calls this method again, which then takes the fetch path.
     */
    private void requestUserData() {

        prg_loading.setVisibility(View.VISIBLE);

        if (!mSession.isOpened()) {

            prg_loading.setVisibility(View.INVISIBLE);
            btn_fbLogin.setVisibility(View.VISIBLE);

        } else {
            String graphPath = "/me";
            Bundle params = new Bundle();
            // Only these four fields are requested; age_range is read below to set the over-18
            // flag.
            params.putString("fields", "id,name,gender,age_range");
            Request request = new Request(mSession, graphPath, params, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(com.facebook.Response response) {

                    GraphObject graphObject = response.getGraphObject();
                    response.getError();

                    if (graphObject != null) {

                        if (graphObject.getProperty("id") != null) {

                            // Starts true, so a range without min or max bounds counts as over 18.
                            boolean over18 = true;

                            JSONObject age_data;
                            try {
                                // getJSONObject throws when age_range is absent, which lands in
                                // the catch below and sends the user back to the login button.
                                age_data = graphObject.getInnerJSONObject().getJSONObject("age_range");

                                // For example {min 13, max 17} fails the first test, and {max 17}
                                // alone fails the second, both giving false; {min 21} gives true.
                                if (age_data.has("min") && age_data.getInt("min") < 18) {
                                    over18 = false;
                                } else if (age_data.has("max") && age_data.getInt("max") < 18) {
                                    over18 = false;
                                }

                                SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);

                                // Both id and name are required before anything is stored; gender
                                // falls back to "male" when absent.
                                if (graphObject.getProperty("id") != null && graphObject.getProperty("name") != null) {

                                    String gender = "male";
                                    if (graphObject.getProperty("gender") != null) {
                                        gender = graphObject.getProperty("gender").toString();
                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(getString(R.string.PROPERTY_FB_ID), graphObject.getProperty("id").toString());
                                    editor.putString(getString(R.string.PROPERTY_FB_NAME), graphObject.getProperty("name").toString());
                                    editor.putString(getString(R.string.PROPERTY_FB_GENDER), gender);
                                    editor.putBoolean(getString(R.string.PROPERTY_OVER18), over18);
                                    // apply writes to disk in the background but updates the
                                    // in-memory preferences at once, so registerGcm reads these
                                    // values right after.
                                    editor.apply();

                                    // The friend upload runs on its own and its result never
                                    // affects the startup chain; registerGcm continues the chain.
                                    storeFriends();
                                    registerGcm();

                                } else {
                                    prg_loading.setVisibility(View.INVISIBLE);
                                    btn_fbLogin.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                prg_loading.setVisibility(View.INVISIBLE);
                                btn_fbLogin.setVisibility(View.VISIBLE);
                            }

                        } else {

                            prg_loading.setVisibility(View.INVISIBLE);
                            btn_fbLogin.setVisibility(View.VISIBLE);
                        }

                    } else {

                        prg_loading.setVisibility(View.INVISIBLE);
                        btn_fbLogin.setVisibility(View.VISIBLE);
                    }
                }
            });

            request.executeAsync();
        }
    }

    /**
     * Loads the stored profile and server credentials into fields and locals, then makes sure a
     * GCM id exists before calling registerOnServer.
     */
    private void registerGcm() {

        SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        Boolean registered = prefs.getBoolean(getString(R.string.PROPERTY_REGISTERED_SERVER), false);
        mFbId = prefs.getString(getString(R.string.PROPERTY_FB_ID), "");
        // A device never registered reads 0 and an empty key here; registerOnServer replaces both
        // on success.
        mLorlebexId = prefs.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = prefs.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        final String fbName = prefs.getString(getString(R.string.PROPERTY_FB_NAME), "");
        final String fbGender = prefs.getString(getString(R.string.PROPERTY_FB_GENDER), "");
        final boolean over18 = prefs.getBoolean(mContext.getString(R.string.PROPERTY_OVER18), true);
        // Defaults to false when the flag has never been stored.
        final boolean over25 = prefs.getBoolean(mContext.getString(R.string.PROPERTY_OVER25), false);

        final GCMUtil gcmUtil = new GCMUtil(this);
        final String gcmId = gcmUtil.getRegistrationId();

        // An empty stored GCM id means none exists yet, so registration runs in the background and
        // the server call waits for its callback.
        if (gcmId.equals("")) {

            gcmUtil.registerInBackground(new GCMUtil.GCMRegistrationListener() {
                @Override
                public void onRegistrationComplete(String gcmId) {
                    registerOnServer(fbName, fbGender, over18, over25, gcmId);
                }
            });

        } else {

            // Both branches call registerOnServer, so the server registration is repeated on each
            // pass whatever the stored flag says.
            if (!registered) {
                registerOnServer(fbName, fbGender, over18, over25, gcmId);
            } else {
                registerOnServer(fbName, fbGender, over18, over25, gcmId);
            }
        }
    }

    /**
     * Sends the profile, device id and GCM id to the server; the reply supplies the server id, key
     * and account flags that decide between the banned dialog and the location step.
     */
    private void registerOnServer(String fbName, String fbGender, boolean over18, boolean over25, final String gcmId) {

        Map<String, String> params = new HashMap<>();
        // The request keys reuse the preference key strings; a null mFbId is sent as the text
        // "null".
        params.put(mContext.getString(R.string.PROPERTY_FB_ID), "" + mFbId);
        params.put(mContext.getString(R.string.PROPERTY_DEVICE_ID), "" + mDeviceId);
        params.put(mContext.getString(R.string.PROPERTY_FB_NAME), "" + fbName);
        params.put(mContext.getString(R.string.PROPERTY_FB_GENDER), "" + fbGender);
        params.put(mContext.getString(R.string.PROPERTY_OVER18), over18 ? "1" : "0");
        params.put(mContext.getString(R.string.PROPERTY_OVER25), over25 ? "1" : "0");
        params.put(mContext.getString(R.string.PROPERTY_GCM_ID), gcmId);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(com.android.volley.Request.Method.POST, getString(R.string.server_register), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    // Each of these reads throws when its field is missing, which ends in the
                    // catch below with a toast and no further step.
                    int lorlebexId = response.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
                    String lorlebexKey = response.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));

                    // The fields are updated before the preferences so that updateLocation,
                    // DialogLocation and onResume use the new credentials.
                    mLorlebexId = lorlebexId;
                    mLorlebexKey = lorlebexKey;

                    int locationId = response.getInt(getString(R.string.PROPERTY_LOCATION_ID));
                    int globalChat = response.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL));

                    SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.PROPERTY_REGISTERED_SERVER), true);
                    editor.putInt(getString(R.string.PROPERTY_LORLEBEX_ID), lorlebexId);
                    editor.putString(getString(R.string.PROPERTY_LORLEBEX_KEY), lorlebexKey);
                    editor.putInt(getString(R.string.PROPERTY_LOCATION_ID), locationId);
                    editor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), globalChat);
                    // The server sends these flags as integers; only the value 1 is stored as
                    // true.
                    editor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), response.getInt(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL)) == 1);
                    editor.putBoolean(getString(R.string.PROPERTY_USER_IS_BANNED), response.getInt(getString(R.string.PROPERTY_USER_IS_BANNED)) == 1);
                    editor.putBoolean(getString(R.string.PROPERTY_USER_IS_ADMIN), response.getInt(getString(R.string.PROPERTY_USER_IS_ADMIN)) == 1);
                    editor.apply();

                    // The ban check comes before any location work, so a banned user never reaches
                    // ActivityMain from here.
                    if (response.getInt(getString(R.string.PROPERTY_USER_IS_BANNED)) == 1) {
                        showBannedDialog();
                    } else {
                        checkLocationAndEndSplash(locationId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.error_server_down));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { // Some error has occurred

                showToast(getString(R.string.error_no_internet));
                error.printStackTrace();

                // A failed request clears the registered flag in preferences after the toast; the
                // chain stops here.
                String prop_registered = getString(R.string.PROPERTY_REGISTERED_SERVER);

                SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(prop_registered, false);
                editor.apply();
            }
        }, true);

        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Fetches the user's friend list from the Graph API and uploads their ids; an empty list or
     * any failure is only logged.
     */
    private void storeFriends() {

        Request request = new Request(mSession, "/me/friends", null, HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(com.facebook.Response response) {

                        try {
                            getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                            ArrayList<String> friendIds = new ArrayList<>();
                            GraphObject graphObject = response.getGraphObject();
                            FacebookRequestError error = response.getError();

                            if (graphObject != null) {

                                // Reads the data array of the reply; a missing array throws and is
                                // caught below.
                                JSONArray friends = graphObject.getInnerJSONObject().getJSONArray("data");

                                if (friends.length() != 0) {

                                    for (int i = 0; i < friends.length(); i++) {
                                        String id = friends.getJSONObject(i).getString("id");
                                        friendIds.add(id);
                                    }

                                    addFriends(friendIds);
                                }

                            } else {
                                // A null graph object means the request failed, so the SDK error
                                // is logged instead.
                                Log.e("error", "error: " + error.toString());
                            }
                        } catch (Exception e) {
                            Log.e("error", "error: " + e.toString());
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Flattens the id list into indexed form parameters; for three friends it sends numFriends "3"
     * and the PROPERTY_FRIEND_ID string followed by 0, 1 and 2 as keys.
     */
    private void addFriends(List<String> ids) {

        Map<String, String> params = new HashMap<>();
        params.put(getString(R.string.PROPERTY_FB_ID), mFbId);
        params.put("numFriends", "" + ids.size());
        for (int i = 0; i < ids.size(); i++) {
            params.put(getString(R.string.PROPERTY_FRIEND_ID) + i, ids.get(i));
        }

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(com.android.volley.Request.Method.POST, getString(R.string.server_addFriend), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The server reports failure through an error field in the reply; success or
                // failure is only logged.
                if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) {

                    try {
                        Log.e("addFriend()", "addFriend(): " + response.getString(mContext.getString(R.string.PROPERTY_ERROR)));
                    } catch (JSONException e) {
                        Log.e("addFriend() error", "addFriend(): " + e.toString());
                    }
                } else {
                    Log.d("addFriend()", "Success");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                Log.e("addFriend()", error.toString());
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Shows the terms dialog on first run and holds the chain until it is dismissed; later runs go
     * straight to requestUserData.
     */
    private void checkTerms() {

        prg_loading.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install always counts as first run.
        Boolean firstRun = prefs.getBoolean(getString(R.string.PROPERTY_FIRST_OPEN), true);

        if (firstRun) {

            DialogTerms dialogTerms = new DialogTerms();
            Bundle args = new Bundle();
            args.putBoolean(getString(R.string.PROPERTY_SHOW_TERMS_AGREEMENT), true);
            dialogTerms.setArguments(args);
            dialogTerms.setCancelable(false);
            // On dismissal the splash image is shown again and the user data request starts; the
            // dialog cannot be cancelled, so only this path continues the chain.
            dialogTerms.setOnTermsDialogClosedListener(new DialogTerms.TermsDialogClosedListener() {
                @Override
                public void onTermsDialogDismissed() {

                    img_splash.setVisibility(View.VISIBLE);
                    requestUserData();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialogTerms, "terms");
            // This runs from a network callback that may arrive after the state is saved, and
            // commitAllowingStateLoss lets the commit go through instead of throwing.
            ft.commitAllowingStateLoss();

            // The splash image stays hidden while the terms dialog is open.
            img_splash.setVisibility(View.INVISIBLE);

        } else {

            requestUserData();
        }
    }

    /**
     * Starts one GPS lookup with a timeout; the first fix or the timeout ends the wait, whichever
     * comes first, and each clears mWaitingForLocation.
     */
    private void getGPSLocation() {

        mWaitingForLocation = true;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                // Only the first fix is used: the timeout is cancelled and updates stop before the
                // supported locations are fetched.
                mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
                mLocationManager.removeUpdates(mLocationListener);
                mWaitingForLocation = false;
                getSupportedLocations(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {

                // Re-arms the timeout when GPS is switched on, for example after the user returns
                // from the settings screen.
                mLocationTimeOutTask.postDelayed(mLocationTimeOutRunnable, LOCATION_TIME_OUT);
            }

            @Override
            public void onProviderDisabled(String provider) {

                // With GPS off, the timeout is cancelled and the user is offered the location
                // settings; the wait resumes from onProviderEnabled.
                mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.gps_setting_title))
                        .setMessage(getString(R.string.gps_setting_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Leads to the Location Settings screen
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).show();
            }
        };

        mLocationTimeOutTask = new Handler();
        mLocationTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // On timeout GPS is stopped, and unless the activity is closing, the user picks a
                // location manually in DialogLocation, which gets the server id, key and
                // notification id.
                mLocationManager.removeUpdates(mLocationListener);
                mWaitingForLocation = false;
                if (!isFinishing()) {

                    DialogLocation dialog = new DialogLocation();
                    Bundle args = new Bundle();
                    args.putInt(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
                    args.putString(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
                    args.putInt(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), mNotificationId);
                    dialog.setLocationListener(new DialogLocation.LocationListener() {
                        @Override
                        public void locationSet(SupportedLocation location) {

                            // Once a location is chosen in the dialog, ActivityMain opens and the
                            // splash closes.
                            Intent i = new Intent(mContext, ActivityMain.class);
                            i.putExtra(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), mNotificationId);
                            startActivity(i);
                            finish();
                        }
                    });
                    dialog.setArguments(args);
                    dialog.setCancelable(false);
                    // mContext is this activity, so the cast gives access to its support fragment
                    // manager.
                    dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "location");
                }
            }
        };

        // The timeout is posted before updates are requested, so the wait is bounded even if the
        // provider never answers.
        mLocationTimeOutTask.postDelayed(mLocationTimeOutRunnable, LOCATION_TIME_OUT);
        // A minimum time and distance of 0 ask for updates as often as possible; the listener
        // keeps only the first one.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
    }

    /**
     * Fetches the server's supported location list, fills mSupportedLocations and hands the fix to
     * getClosestCity; any failure goes to retrySupportedLocations.
     */
    private void getSupportedLocations(final Location location) {

        Map<String, String> params = new HashMap<>();
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(com.android.volley.Request.Method.POST, getString(R.string.server_getSupportedLocations), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // An error field or a count of 0 is treated like a server failure and leads to
                    // a retry.
                    if (!response.has(mContext.getString(R.string.PROPERTY_ERROR)) && response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {

                        JSONArray locations = response.getJSONArray(mContext.getString(R.string.PROPERTY_LOCATIONS));
                        int length = locations.length();
                        // Cleared before refilling so a repeated lookup does not add the same
                        // entries twice.
                        mSupportedLocations.clear();
                        for (int i = 0; i < length; i++) {
                            SupportedLocation supportedLocation = new SupportedLocation(mContext, locations.getJSONObject(i));
                            mSupportedLocations.add(supportedLocation);
                        }
                        getClosestCity(location);

                    } else {
                        // Retries have no limit; the same fix is kept and the request repeats
                        // every RETRY_DELAY until it succeeds.
                        retrySupportedLocations(location, getString(R.string.error_server_down));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    retrySupportedLocations(location, getString(R.string.error_server_down));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                retrySupportedLocations(location, getString(R.string.error_no_internet));
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    // Tells the user why the lookup waits and asks again after RETRY_DELAY.
    private void retrySupportedLocations(final Location location, String message) {

        showToast(message);
        // The handler is bound to the main thread, so the retry runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportedLocations(location);
            }
        }, RETRY_DELAY);
    }

    /**
     * Sorts the supported locations by straight-line distance from the fix, nearest first, and
     * reports the first one to the server.
     */
    private void getClosestCity(final Location location) {

        Collections.sort(mSupportedLocations, new Comparator<SupportedLocation>() {
            @Override
            public int compare(SupportedLocation lhs, SupportedLocation rhs) {
                float distance1 = location.distanceTo(lhs.getLocation());
                float distance2 = location.distanceTo(rhs.getLocation());
                // The difference is cut to an int; with 1200.7 m against 800.2 m it gives 400,
                // placing the second entry first, while gaps under one metre compare as equal.
                return (int) (distance1 - distance2);
            }
        });
        updateLocation(mSupportedLocations.get(0));
    }

    /**
     * Saves the chosen location on the server with the current id and key; on success the id is
     * stored locally and ActivityMain opens.
     */
    private void updateLocation(final SupportedLocation location) {

        final int locationId = location.getId();
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), "" + locationId);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(com.android.volley.Request.Method.POST, getString(R.string.server_updateLocation), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {

                    SharedPreferences prefs = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(getString(R.string.PROPERTY_LOCATION_ID), locationId);
                    editor.apply();

                    Intent i = new Intent(mContext, ActivityMain.class);
                    i.putExtra(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), mNotificationId);
                    startActivity(i);
                    finish();
                } else {
                    // A reply with an error field only shows a toast; no retry follows, so the
                    // splash stays open.
                    showToast(getString(R.string.error_server_down));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showToast(getString(R.string.error_no_internet));
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * A location id of 0 means no location is stored for this user, so a GPS lookup starts; any
     * other value goes straight to ActivityMain.
     */
    private void checkLocationAndEndSplash(int locationId) {

        if (locationId == 0) {

            getGPSLocation();

        } else {

            Intent i = new Intent(mContext, ActivityMain.class);
            i.putExtra(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), mNotificationId);
            startActivity(i);
            finish();
        }
    }

    /**
     * Shows a long toast centred on the screen; every network error in this activity is reported
     * through it.
     */
    private void showToast(String message) {

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows the banned message with the device id; a long press copies the id to the clipboard,
     * and the only button closes the activity.
     */
    private void showBannedDialog() {

        TextView showText = new TextView(this);
        showText.setText(getString(R.string.banned_dialog_message, mDeviceId));
        showText.setTextColor(getResources().getColor(R.color.black));
        showText.setTextSize(16);
        showText.setPadding(10, 10, 10, 10);
        showText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(mDeviceId);
                showToast(getString(R.string.banned_dialog_copied));

                // Returning false leaves the long press unconsumed, so other handling on the view
                // can still run.
                return false;
            }
        });

        new AlertDialog.Builder(this)
                .setView(showText)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.banned_dialog_positive_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();

                    }
                }).show();
    }

    /**
     * Passes this activity and the current server id and key to ApplicationLifecycleHandler's
     * static fields before anything else; before registration these are 0 and null.
     */
    @Override
    protected void onResume() {

        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        super.onResume();
        mSession = Session.getActiveSession();
        // Re-syncs the button visibility for a session that is already opened or closed; sessions
        // still opening are left to the callback.
        if (mSession != null && (mSession.isOpened() || mSession.isClosed())) {
            onSessionStateChange(mSession, mSession.getState(), null);
        }

        uiHelper.onResume();
        // Restarts a GPS lookup that onPause interrupted; it creates a fresh listener and timeout.
        if (mWaitingForLocation) {
            getGPSLocation();
        }
    }

    /**
     * Both the helper and the session must see the login result; once the session is open, the
     * chain continues with requestUserData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);

        mSession = Session.getActiveSession();
        if (mSession != null) {
            mSession.onActivityResult(this, requestCode, resultCode, data);

            if (mSession.isOpened()) {
                requestUserData();
            }
        }
    }

    @Override
    protected void onPause() {

        // The manager exists only once a GPS lookup has begun. Stopping updates and the timeout
        // here keeps GPS from running while the activity is paused; onResume starts the wait again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
        }
        super.onPause();
        uiHelper.onPause();

        //Override Activity transition animations
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    /**
     * The helper is released before the activity finishes its own teardown.
     */
    @Override
    public void onDestroy() {

        uiHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Saves the session state through the helper so it can be restored in onCreate.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
}
