/*
 * Shows one checkbox that stores, as a boolean in the app's preference file, whether notifications
 * for comments by others are wanted. onCreate reads the stored value, which is true when absent,
 * and shows it in the box. Each toggle is then written through one editor kept for the activity's
 * lifetime. onResume re-registers this activity with the lifecycle holder and chat singleton, as
 * the other setting screens do.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class ActivitySettingFeed extends FragmentActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    private Context mContext;

    private RandomChatListenerSingleton mRandomChatListenerSingleton;

    private int mLorlebexId;
    private String mLorlebexKey;

    private ImageButton btn_back;
    private CheckBox chk_notificationCommentOther;

    /**
     * One preference file and one editor, reused for every change made on this screen.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_feed);

        mContext = this;

        mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        // Unset means enabled, so a fresh install starts with the box checked.
        boolean notificationCommentOther = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_COMMENT_OTHER), true);
        mEditor = mSharedPreferences.edit();

        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        chk_notificationCommentOther = (CheckBox) findViewById(R.id.chk_notificationCommentOther);
        // The box is set before the listener is attached, so showing the stored value does not
        // write it back.
        chk_notificationCommentOther.setChecked(notificationCommentOther);
        chk_notificationCommentOther.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_back)) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(chk_notificationCommentOther)) {
            mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_COMMENT_OTHER), isChecked);
        }
        // Runs for any button reaching this listener, but only this checkbox registers it, so each
        // toggle stores one new value; apply writes asynchronously.
        mEditor.apply();
    }

    @Override
    protected void onResume() {
        ApplicationLifecycleHandler.mContext = this;
        // Static fields, so they hold whichever activity resumed last.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes one fixed key and value so the saved bundle always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
