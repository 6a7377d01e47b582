/*
 * Shows a notice fetched from the server. onCreate sends one POST with the stored id and key. A
 * reply with title and content fills the two text views; any failure only shows a toast, with no
 * retry. Resume registers the screen with ApplicationLifecycleHandler and the chat listener
 * singleton like the other settings screens.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingNotice extends FragmentActivity implements View.OnClickListener{

    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    private RandomChatListenerSingleton mRandomChatListenerSingleton;
    private ImageButton btn_back;
    private TextView txt_noticeTitle;
    private TextView txt_noticeContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notice);

        mContext = this;
        SharedPreferences sp = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sp.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sp.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        txt_noticeTitle = (TextView)findViewById(R.id.txt_noticeTitle);
        txt_noticeContent = (TextView)findViewById(R.id.txt_noticeContent);

        // Fetched once per creation; the views keep their layout text until the reply arrives.
        getNotice();
    }

    @Override
    public void onClick(View view) {
        if(view.equals(btn_back)){
            finish();
        }
    }

    /**
     * Sends the id and key; Volley delivers the callbacks on the main thread, so they can set the
     * views directly.
     */
    private void getNotice(){
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_getNotice), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws if a key is absent, so the views change only when both
                    // title and content are present.
                    String title = response.getString(getString(R.string.PROPERTY_NOTICE_TITLE));
                    String content = response.getString(getString(R.string.PROPERTY_NOTICE_CONTENT));
                    txt_noticeTitle.setText(title);
                    txt_noticeContent.setText(content);
                } catch (JSONException e) {
                    //client error
                    showToast(getString(R.string.error_server_down));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network or HTTP failures get the no-internet message instead.
                showToast(getString(R.string.error_no_internet));
            }
        });

        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    @Override
    protected void onResume() {
        // Records this screen and the credentials in the shared static fields before handing it to
        // the chat listener.
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    private void showToast(String text){
        // Long toast centred on screen, like the location screen's helper.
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
