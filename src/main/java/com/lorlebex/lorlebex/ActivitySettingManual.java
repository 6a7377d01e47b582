/*
 * Shows the help screen. It offers buttons for the guide dialog and a read-only terms dialog, plus
 * a checkbox that saves the show-guide preference. Each time the screen resumes, it registers with
 * ApplicationLifecycleHandler and the chat listener singleton.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class ActivitySettingManual extends FragmentActivity implements View.OnClickListener{

    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    private RandomChatListenerSingleton mRandomChatListenerSingleton;
    private ImageButton btn_back;
    private Button btn_guide;
    private Button btn_terms;
    private CheckBox chk_showGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_manual);

        mContext = this;
        SharedPreferences sp = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sp.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sp.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        // The guide checkbox starts unchecked when the preference was never saved.
        boolean showGuide = sp.getBoolean(getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), false);
        // Final so the checkbox listener can reuse this one editor for each change.
        final SharedPreferences.Editor editor = sp.edit();
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_guide = (Button)findViewById(R.id.btn_guide);
        btn_guide.setOnClickListener(this);
        btn_terms = (Button)findViewById(R.id.btn_terms);
        btn_terms.setOnClickListener(this);
        chk_showGuide = (CheckBox)findViewById(R.id.chk_showGuide);
        // The box is set before the listener is attached, so loading the saved value does not
        // write it back.
        chk_showGuide.setChecked(showGuide);
        chk_showGuide.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved at once with apply, which writes asynchronously.
                editor.putBoolean(getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), isChecked);
                editor.apply();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.equals(btn_back)){
            finish();
        }else if(view.equals(btn_guide)){
            DialogGuide guide = new DialogGuide();
            guide.show(getSupportFragmentManager(), "guide");
        }else if(view.equals(btn_terms)){
            DialogTerms terms = new DialogTerms();
            Bundle bundle = new Bundle();
            // False goes to DialogTerms under the agreement key, so terms open for reading from
            // settings.
            bundle.putBoolean(getString(R.string.PROPERTY_SHOW_TERMS_AGREEMENT), false);
            terms.setArguments(bundle);
            terms.show(getSupportFragmentManager(), "terms");
        }
    }

    @Override
    protected void onResume() {
        // Same registration as the other settings screens: static lifecycle fields, then the chat
        // listener gets this activity.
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
