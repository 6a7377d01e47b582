/*
 * Lets the user send a message with a reply address to the server's email endpoint. onClick routes
 * the send button to validateAndSend. That method checks the address and message locally and shows
 * the error label when a check fails; otherwise it posts both with the stored id and key. A
 * successful reply shows a toast and closes the screen, while a network error shows a toast and
 * re-enables the button. onResume re-registers this activity with the static lifecycle holder and
 * the chat listener singleton.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivitySettingEmail extends FragmentActivity implements View.OnClickListener {

    private Context mContext;

    private RandomChatListenerSingleton mRandomChatListenerSingleton;

    /**
     * Read once in onCreate from the preference file and sent with each email request.
     */
    private int mLorlebexId;
    private String mLorlebexKey;

    private ImageButton btn_back;

    private EditText txt_emailFrom;
    private EditText txt_emailMessage;
    private Button btn_send;
    private TextView txt_error;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_email);

        mContext = this;

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");

        // Obtained with this activity and its fragment manager; onResume re-points it here
        // whenever the screen returns.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        txt_emailFrom = (EditText) findViewById(R.id.txt_emailFrom);
        txt_emailMessage = (EditText) findViewById(R.id.txt_emailMessage);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        txt_error = (TextView) findViewById(R.id.txt_error);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_back)) {
            finish();
        } else if (v.equals(btn_send)) {
            validateAndSend();
        }
    }

    /**
     * The address is checked before the message, and both errors share txt_error, so only the
     * first failing check is shown.
     */
    private void validateAndSend() {
        final String emailFrom = txt_emailFrom.getText().toString();
        // Trimmed before the length check and before sending, so "  a " becomes "a", length 1, and
        // is rejected, while "hi" passes.
        final String emailMessage = txt_emailMessage.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(emailFrom).matches()) {
            txt_error.setText(R.string.error_no_email_from);
            txt_error.setVisibility(View.VISIBLE);
        } else if (emailMessage.length() < 2) {
            txt_error.setText(R.string.error_no_email_message);
            txt_error.setVisibility(View.VISIBLE);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            // The int id becomes a string by concatenation, since the parameter map holds only
            // strings.
            params.put(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
            params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
            params.put(getString(R.string.PROPERTY_EMAIL_FROM), emailFrom);
            params.put(getString(R.string.PROPERTY_EMAIL_MESSAGE), emailMessage);

            JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                    (Request.Method.POST, getString(R.string.server_sendEmail), params, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The response body is not inspected: any successful reply counts as
                            // sent, and finish closes the screen, so the disabled button is not
                            // restored.
                            showToast(getString(R.string.successfully_send_email));
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, including an HTTP error status, is reported as
                            // missing connectivity.
                            error.printStackTrace();
                            btn_send.setEnabled(true);
                            showToast(getString(R.string.error_no_internet));
                        }
                    });
            // One request at a time: the button comes back only when the request fails.
            btn_send.setEnabled(false);
            RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
        }
    }

    @Override
    protected void onResume() {
        // Static fields, so they hold whichever activity resumed last.
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the fade pair to the transition taking this screen out of view.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes one fixed key and value before the framework saves its own state, so the bundle
        // always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
