/*
 * Shows one checkbox for message notifications and saves its state to shared preferences as soon
 * as the user clicks it. On resume the screen registers itself with ApplicationLifecycleHandler
 * and the chat listener singleton, the same way the other settings screens do.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

public class ActivitySettingMessage extends FragmentActivity implements View.OnClickListener{

    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    private RandomChatListenerSingleton mRandomChatListenerSingleton;
    /**
     * Preferences and one editor kept for the activity's lifetime, so each click reuses them.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private ImageButton btn_back;
    private CheckBox chk_receiveNotif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_message);

        mContext = this;
        mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        mEditor = mSharedPreferences.edit();
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        chk_receiveNotif = (CheckBox)findViewById(R.id.chk_receive_notif);
        // Notifications count as on when the preference was never saved.
        chk_receiveNotif.setChecked(mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_RECEIVE_MESSAGE_NOTIF), true));
        // A click listener, not a checked-change one: the box has already toggled when onClick
        // runs, so isChecked gives the new value.
        chk_receiveNotif.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.equals(btn_back)){
            finish();
        }else if(view.equals(chk_receiveNotif)){
            mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_RECEIVE_MESSAGE_NOTIF), chk_receiveNotif.isChecked());
            mEditor.apply();
        }
    }

    @Override
    protected void onResume() {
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Ensures the saved state holds at least this one fixed entry before the superclass adds
        // its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
