/*
 * Lets the user set their location to one of the server's supported cities, chosen by the nearest
 * GPS fix. On create it reads the id, key and stored location id from preferences, then loads the
 * supported list, retrying until the list is non-empty. Pressing OK starts a GPS wait with a
 * timeout. The first fix picks the nearest city and posts it to the server. On success the
 * location id is saved and the screen closes. If the timeout fires first, a DialogLocation opens
 * so the user can pick a city by hand. Pause stops the wait and resume restarts it while
 * mWaitingForLocation is set.
 */
package com.lorlebex.lorlebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.dto.SupportedLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingLocation extends FragmentActivity implements View.OnClickListener{

    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    private RandomChatListenerSingleton mRandomChatListenerSingleton;
    private ImageButton btn_back;
    private TextView txt_location;
    private ProgressBar prg_loading;
    private Button btn_ok;
    private ArrayList<SupportedLocation> mSupportedLocations;
    /**
     * Id of the stored location, 1 when preferences hold none; used only to pick which loaded city
     * name goes in txt_location.
     */
    private int mLocationId;

    /**
     * Null until OK is first pressed; getGPSLocation and onPause test it to tell whether a
     * listener and timeout were ever set up.
     */
    LocationManager mLocationManager;
    LocationListener mLocationListener;

    /**
     * Handler and runnable that fire LOCATION_TIME_OUT ms after a GPS request if no fix has
     * arrived; both are replaced on each getGPSLocation call.
     */
    private Handler mLocationTimeOutTask;
    private Runnable mLocationTimeOutRunnable;
    // True from OK until the first fix or the timeout; a pause stops the wait and a resume restarts it.
    private boolean mWaitingForLocation;
    /**
     * Milliseconds to wait for a GPS fix before falling back to the manual dialog, here 5 seconds.
     */
    private final int LOCATION_TIME_OUT = 5000;
    /**
     * Milliseconds between a failed load of the supported locations and the next one.
     */
    private final int RETRY_DELAY = 3500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_location);

        mContext = this;
        // Defaults when unset: id 0, key "", location id 1.
        SharedPreferences sp = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sp.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sp.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        mLocationId = sp.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
        // Hands this activity and its fragment manager to the shared chat listener; onResume hands
        // them over again on each return.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);
        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        txt_location = (TextView)findViewById(R.id.txt_location);
        prg_loading = (ProgressBar)findViewById(R.id.prg_loading);

        btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        mSupportedLocations = new ArrayList<SupportedLocation>();
        // Starts the load loop; OK stays disabled until it succeeds.
        getSupportedLocations();
    }

    @Override
    public void onClick(View view) {
        if(view.equals(btn_back)){
            finish();
        }else if(view.equals(btn_ok)){
            getGPSLocation();
        }
    }

    private void getSupportedLocations(){
        prg_loading.setVisibility(View.VISIBLE);
        // OK stays off until the list holds at least one entry, which getClosestCity needs because
        // it starts from get(0).
        btn_ok.setEnabled(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        // POSTs the id and key; the reply carries a count and a locations array, or an error
        // field.
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_getSupportedLocations), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(!response.has(mContext.getString(R.string.PROPERTY_ERROR))){
                        int locationCount = response.getInt(mContext.getString(R.string.PROPERTY_COUNT));
                        // A zero count, an error field, a parse failure or a network error all
                        // show why and send the same request again after RETRY_DELAY. The spinner
                        // keeps showing and OK stays disabled meanwhile.
                        if(locationCount>0){
                            JSONArray locations = response.getJSONArray(mContext.getString(R.string.PROPERTY_LOCATIONS));
                            int count = locations.length();
                            // Clearing first means a later successful load replaces the list
                            // rather than appending to it.
                            mSupportedLocations.clear();
                            for(int k=0;k<count;k++){
                                SupportedLocation location = new SupportedLocation(mContext, locations.getJSONObject(k));
                                mSupportedLocations.add(location);
                                // Shows the city whose id matches the stored one; if none matches,
                                // the label keeps its layout text.
                                if(location.getId() == mLocationId){
                                    txt_location.setText(location.getCity());
                                }
                            }

                            prg_loading.setVisibility(View.INVISIBLE);
                            btn_ok.setEnabled(true);
                        }else{
                            retrySupportedLocations(getString(R.string.error_server_down));
                        }
                    }else{
                        //server error
                        retrySupportedLocations(getString(R.string.error_server_down));
                    }
                } catch (JSONException e) {
                    //client error
                    e.printStackTrace();
                    retrySupportedLocations(getString(R.string.error_server_down));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                retrySupportedLocations(getString(R.string.error_no_internet));
            }
        });

        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    // Tells the user why the list is not there yet and asks again after RETRY_DELAY.
    private void retrySupportedLocations(String message){
        showToast(message);
        // The retry calls getSupportedLocations again, which shows the spinner and disables OK
        // once more before sending.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportedLocations();
            }
        }, RETRY_DELAY);
    }

    /**
     * Starts a GPS wait: registers a listener on the GPS provider only and arms the timeout;
     * whichever of the first fix or the timeout comes first ends the wait.
     */
    private void getGPSLocation(){
        // A wait that is still running (OK pressed again) is stopped before this one replaces it.
        if(mLocationManager!=null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
        }
        mWaitingForLocation = true;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Order matters: the timeout is cancelled and updates stop before the lookup, so
                // one fix triggers exactly one updateLocation and no dialog.
                mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
                mLocationManager.removeUpdates(mLocationListener);
                mWaitingForLocation = false;
                getClosestCity(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {
                // Re-arms the timeout once GPS is switched on, so the wait restarts from zero.
                mLocationTimeOutTask.postDelayed(mLocationTimeOutRunnable, LOCATION_TIME_OUT);
            }

            public void onProviderDisabled(String provider) {
                // With GPS off the timeout is cancelled, so the manual dialog does not open;
                // instead the user is offered the system location settings.
                mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.gps_setting_title))
                        .setMessage(getString(R.string.gps_setting_message))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }).show();
            }
        };

        //Location finding process tracking
        mLocationTimeOutTask = new Handler();
        mLocationTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // Timeout path: stops updates and clears the waiting flag so a later resume does
                // not restart the wait.
                mLocationManager.removeUpdates(mLocationListener);
                mWaitingForLocation = false;
                // No dialog is shown once the activity is closing.
                if(!isFinishing()) {
                    DialogLocation dialog = new DialogLocation();
                    Bundle bundle = new Bundle();
                    bundle.putInt(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
                    bundle.putString(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
                    // -1 is passed as the notification id in the dialog arguments.
                    bundle.putInt(getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), -1);
                    dialog.setLocationListener(new DialogLocation.LocationListener() {
                        @Override
                        public void locationSet(SupportedLocation location) {
                            // A city chosen in the dialog only updates the label and toast here;
                            // this activity neither saves it nor closes.
                            txt_location.setText(location.getCity());
                            showToast(getString(R.string.switched_location));
                        }
                    });
                    dialog.setArguments(bundle);
                    dialog.setCancelable(false);
                    // The cast holds because mContext is this activity.
                    dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "location");
                }
            }
        };
        // The timeout is armed before updates are requested, so it also covers a provider that
        // never reports.
        mLocationTimeOutTask.postDelayed(mLocationTimeOutRunnable, LOCATION_TIME_OUT);

        // Minimum time and distance of 0 ask for every fix; the listener stops updates after the
        // first one.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
    }

    /**
     * Linear scan for the smallest distanceTo in metres; -1 marks "none yet" because real
     * distances are never negative. Example: distances 1200, 800 and 800 pick the second, since a
     * tie must be strictly smaller to win.
     */
    private void getClosestCity(Location location){
        SupportedLocation closestLocation = mSupportedLocations.get(0);
        float closestDistance = -1;
        for(int i=0;i<mSupportedLocations.size();i++){
            SupportedLocation supportedLocation = mSupportedLocations.get(i);
            float tmpDistance = location.distanceTo(supportedLocation.getLocation());
            if(closestDistance==-1 || tmpDistance<closestDistance){
                closestDistance = tmpDistance;
                closestLocation = supportedLocation;
            }
        }

        updateLocation(closestLocation);
    }

    private void updateLocation(SupportedLocation location){
        // Final so the response callback can save the same id it sent.
        final int locationId = location.getId();

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), locationId + "");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_updateLocation), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a reply without an error field saves the id and closes. Both failure paths
                // just toast, so the user can press OK again.
                if(!response.has(mContext.getString(R.string.PROPERTY_ERROR))){
                    SharedPreferences sp = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(getString(R.string.PROPERTY_LOCATION_ID), locationId);
                    editor.apply();
                    showToast(getString(R.string.switched_location));
                    finish();
                }else{
                    //server error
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

        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    @Override
    protected void onResume() {
        // Each resumed settings screen stores itself and the credentials in these static fields.
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        // Restarts a wait that onPause cut short; getGPSLocation first removes any earlier
        // listener and timeout.
        if(mWaitingForLocation) {
            getGPSLocation();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops GPS and the timeout while paused but leaves mWaitingForLocation set, so onResume
        // can resume the wait.
        if(mLocationManager!=null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationTimeOutTask.removeCallbacks(mLocationTimeOutRunnable);
        }
        super.onPause();
        // Sets a fade animation for the transition away from this screen.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    private void showToast(String text){
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Ensures the saved state holds at least this one fixed entry before the superclass adds
        // its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
