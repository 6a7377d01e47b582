/*
 * Lets the user redeem a coupon code by posting it, together with the stored user id and key, to
 * the coupon endpoint through the shared request queue. onCreate reads the credentials from
 * preferences and wires the back and OK buttons. onClick locks the form and sends the request, and
 * the response or error callback unlocks it again. A response without the error property counts as
 * success, which shows a toast and clears the field; otherwise the error label is made visible.
 * onResume hands this activity and the credentials to the static lifecycle holder and to the chat
 * listener singleton.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivitySettingCoupon extends FragmentActivity implements View.OnClickListener {

    /**
     * Kept so the anonymous Volley callbacks and showToast can reach a Context without qualifying
     * the outer class.
     */
    private Context mContext;

    private RandomChatListenerSingleton mRandomChatListenerSingleton;

    /**
     * Loaded once in onCreate from the preference file, then sent with every request and handed on
     * in onResume.
     */
    private int mLorlebexId;
    private String mLorlebexKey;

    private ImageButton btn_back;

    private ProgressBar prg_loading;
    private EditText txt_coupon;
    private TextView txt_error;
    private Button btn_ok;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_coupon);

        mContext = this;

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");

        // Obtained with this activity and its fragment manager; onResume re-points it at this
        // activity each time the screen comes back to the front.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        prg_loading = (ProgressBar) findViewById(R.id.prg_loading);

        txt_coupon = (EditText) findViewById(R.id.txt_coupon);
        txt_error = (TextView) findViewById(R.id.txt_error);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_back)) {
            finish();
        } else if (v.equals(btn_ok)) {
            // The progress bar is shown and both inputs disabled before sending, so no second
            // request can be queued until one of the two callbacks below re-enables them.
            prg_loading.setVisibility(View.VISIBLE);
            txt_coupon.setEnabled(false);
            btn_ok.setEnabled(false);

            // Sent exactly as typed, without trimming, so any surrounding spaces reach the server
            // too.
            final String code = txt_coupon.getText().toString();

            Map<String, String> params = new HashMap<String, String>();
            // The int id becomes a string by concatenation, e.g. 42 becomes "42", because the
            // parameter map holds only strings.
            params.put(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
            params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
            params.put(getString(R.string.PROPERTY_COUPON_CODE), code);

            JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                    (Request.Method.POST, getString(R.string.server_useCoupon), params, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Success is judged only by the absence of the error key, whatever
                            // else the body holds; txt_error keeps the text from the layout
                            // because nothing here sets it.
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                showToast(getString(R.string.used_coupon));
                                txt_coupon.setText("");
                                txt_error.setVisibility(View.INVISIBLE);
                            } else {
                                txt_error.setVisibility(View.VISIBLE);
                            }

                            // Runs on both branches, so the form is usable again after any server
                            // answer.
                            prg_loading.setVisibility(View.INVISIBLE);
                            txt_coupon.setEnabled(true);
                            btn_ok.setEnabled(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, such as an HTTP error status or a timeout, ends
                            // here and is reported to the user as missing connectivity.
                            error.printStackTrace();
                            showToast(getString(R.string.error_no_internet));

                            prg_loading.setVisibility(View.INVISIBLE);
                            txt_coupon.setEnabled(true);
                            btn_ok.setEnabled(true);
                        }
                    });
            RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
        }
    }

    @Override
    protected void onResume() {
        // Static fields, so they always hold whichever activity resumed most recently.
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the fade pair to the transition that is taking this screen out of view.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes one fixed key and value before the framework adds its own state, so the saved
        // bundle always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
