/*
 * Chat settings screen. It reads the user's id and key from private preferences and, for admins
 * only, sets up two checkboxes whose states are kept in those preferences. Toggling the over-18
 * box also posts the new value to the server. Each time it resumes, it registers itself with
 * ApplicationLifecycleHandler and RandomChatListenerSingleton.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivitySettingChat extends FragmentActivity implements View.OnClickListener {

    private Context mContext;

    private String mLorlebexKey;

    private int mLorlebexId;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private ImageButton btn_back;
    private CheckBox chk_18_switch, chk_admin_icon, chk_request_online;

    private RandomChatListenerSingleton mRandomChatListenerSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_setting_chat);

        mContext = this;

        mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");

        // One editor serves the whole screen and is reused by every click; each change is written
        // with apply, which saves asynchronously.
        mEditor = mSharedPreferences.edit();

        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        chk_request_online = (CheckBox) findViewById(R.id.chk_receive_invite_online);
        chk_request_online.setOnClickListener(this);

        // check if admin
        Boolean isAdmin = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_USER_IS_ADMIN), false);
        // For non-admins the two admin checkboxes are never looked up, so those fields stay null
        // and their branches in onClick never match.
        if(isAdmin) {
            chk_18_switch = (CheckBox) findViewById(R.id.chk_18);
            chk_18_switch.setVisibility(View.VISIBLE);
            // The checkboxes start from the stored preferences and default to unchecked.
            chk_18_switch.setChecked(mSharedPreferences.getBoolean(getString(R.string.PROPERTY_OVER18), false));
            chk_18_switch.setOnClickListener(this);

            chk_admin_icon = (CheckBox) findViewById(R.id.chk_admin_icon);
            chk_admin_icon.setChecked(mSharedPreferences.getBoolean(getString(R.string.PROPERTY_CHAT_ADMIN_ICON), false));
            chk_admin_icon.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_back)) {
            finish();
        }
        else if(v.equals(chk_request_online)) {
            mEditor.apply();
        }
        else if(v.equals(chk_18_switch)) {
            // The stored value and the server request both read isChecked at click time, which is
            // after the box has toggled.
            mEditor.putBoolean(getString(R.string.PROPERTY_OVER18), chk_18_switch.isChecked());
            mEditor.apply();
            // The preference is saved before the request is sent, so the local setting changes
            // whatever the request's outcome.
            sendOver18();
        }
        else if(v.equals(chk_admin_icon)) {
            mEditor.putBoolean(getString(R.string.PROPERTY_CHAT_ADMIN_ICON), chk_admin_icon.isChecked());
            mEditor.apply();
        }
    }

    private void sendOver18() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        // A checked box sends "1", an unchecked one "0".
        params.put(mContext.getString(R.string.PROPERTY_OVER18), chk_18_switch.isChecked() ? "1" : "0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_switch_18), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Neither a success nor the error key leads to any visible change on this
                        // screen.
                        if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Queued on the shared request queue obtained with this activity's context.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    @Override
    protected void onResume() {
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;

        // Passes this activity and its fragment manager to the shared singleton on every resume.
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed key/value pair into the saved state before the superclass adds its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
