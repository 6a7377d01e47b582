/*
 * Runs a one-to-one random chat screen. onCreate takes the chat id, the user's own and the
 * partner's icon indexes and a title from the launching intent, reads the user's id, key, gender
 * and admin flag from private preferences, and passes them with a header view to the embedded chat
 * fragment. It also binds the in-app billing service. While the screen is in front, an
 * ordered-broadcast receiver swallows push messages for this same chat. The partner icon is looked
 * up in mLetters and mColors by the indexes from the intent.
 */
package com.lorlebex.lorlebex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.lorlebex.lorlebex.dto.Comment;

public class ActivityChat extends FragmentActivity implements View.OnClickListener, FragmentChat.ChatListener {

    /**
     * Billing interface, set by mServiceConn; it is non-null only between onServiceConnected and
     * onServiceDisconnected, and onDestroy relies on that to decide whether to unbind.
     */
    IInAppBillingService mService;

    private Boolean mIsAdmin;
    private String mLorlebexKey, mFbGender, mChatTitle;
    private int mLorlebexId, mChatId, mColor, mLetter, mPartnerColor, mPartnerLetter;

    private View mHeaderView;
    private FragmentChat fragment_chat;
    private ImageButton btn_back;
    private ImageView img_partnerIcon;
    private TextView txt_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        // Every int extra falls back to 0. A chat id of 0 ends the activity below, while 0 for a
        // letter or colour simply selects the first entry of mLetters or mColors.
        mChatId = extras.getInt(getString(R.string.PROPERTY_CHAT_ID), 0);
        mColor = extras.getInt(getString(R.string.PROPERTY_CHAT_COLOR_ID), 0);
        mLetter = extras.getInt(getString(R.string.PROPERTY_CHAT_LETTER_ID), 0);
        mPartnerColor = extras.getInt(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), 0);
        mPartnerLetter = extras.getInt(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), 0);
        mChatTitle = extras.getString(getString(R.string.PROPERTY_CHAT_TITLE));

        // Stops before preferences, views or the fragment are touched, so no chat is set up
        // without an id; the return keeps the rest of onCreate from running on a finishing
        // activity.
        if(mChatId == 0) {
            finish();
            return;
        }

        // Missing values default to id 0, an empty key, gender "female" and non-admin, and these
        // are passed to the fragment as they are.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        mFbGender = sharedPreferences.getString(getString(R.string.PROPERTY_FB_GENDER), "female");
        mIsAdmin = sharedPreferences.getBoolean(getString(R.string.PROPERTY_USER_IS_ADMIN), false);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        img_partnerIcon = (ImageView) findViewById(R.id.img_partnerIcon);
        Resources res = getResources();
        // mPartnerLetter must be a valid index into mLetters, and mPartnerColor into mColors, or
        // the lookup throws. For example, letter 2 and colour 4 give icon_cc tinted with comment4.
        Drawable drawable = res.getDrawable(mLetters[mPartnerLetter]);
        // mutate gives this drawable its own state, so the colour filter does not carry over to
        // other places that load the same resource; MULTIPLY tints the icon's pixels by the
        // colour.
        drawable.mutate().setColorFilter(res.getColor(mColors[mPartnerColor]), PorterDuff.Mode.MULTIPLY);
        img_partnerIcon.setImageDrawable(drawable);

        txt_timer = (TextView) findViewById(R.id.txt_timer);

        // The view named txt_timer shows the chat title passed in the intent.
        txt_timer.setText(mChatTitle);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the fragment decides where the header is attached.
        mHeaderView = inflater.inflate(R.layout.item_chat_header, null, false);
        fragment_chat = (FragmentChat) getSupportFragmentManager().findFragmentById(R.id.fragment_chat);
        
        // The fragment gets the user's own letter and colour (mLetter, mColor); the partner's pair
        // is used only for the action-bar icon above.
        fragment_chat.initializeRandomChat(mHeaderView, mLorlebexId, mLorlebexKey, mIsAdmin, mChatId, mLetter, mColor, mFbGender);
        
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the action-only intent explicit, which bindService requires on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // The first-open flag is read before it is overwritten below. The guide therefore shows on
        // the first chat ever opened, and afterwards only while the settings flag is on.
        boolean first_open = sharedPreferences.getBoolean(getString(R.string.PROPERTY_FIRST_OPEN_CHAT), true);
        boolean settings_show_guide = sharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), false);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.PROPERTY_FIRST_OPEN_CHAT), false);
        editor.apply();

        if (first_open || settings_show_guide) {
            DialogFirstGuide dialogGuide = new DialogFirstGuide();
            dialogGuide.setType(DialogFirstGuide.TutType.oneChat);
            dialogGuide.show(getSupportFragmentManager(), "guide");
        }
    }

    /**
     * Keeps mService in step with the billing connection as the system connects and disconnects
     * it.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so clicks from any other view are ignored.
        if(v.equals(btn_back)) finish();
    }

    // chat listener
    @Override
    public void onCommentAdded(Comment comment) {
    }

    @Override
    public void onCommentDeleted() {
    }

    /**
     * Gets the push intent as an ordered broadcast. For a notification whose chat id equals this
     * chat's id, it calls abortBroadcast so that receivers further down never see it; any other
     * message passes on unchanged.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
            if(type != null && type.equals(getString(R.string.PROPERTY_NOTIFICATION))) {
                if(intent.hasExtra(getString(R.string.PROPERTY_CHAT_ID))) {
                    // The chat id arrives as a string extra and is parsed, so "42" matches when
                    // mChatId is 42.
                    if (mChatId == Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)))) {
                        this.abortBroadcast();
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // These static fields are set on every resume, so they point at the activity now in front
        // and at the signed-in user's id and key.
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        // A match found while this chat is in front counts down here.
        RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey)
                .setNewFragmentActivity(this, getSupportFragmentManager());

        // Add chat receiver:
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        // Priority 2 makes this receiver run ahead of RandomChatListenerSingleton's (priority 1,
        // registered earlier, so it would run first at equal priority) and of default-priority
        // receivers of the same ordered broadcast. abortBroadcast then stops it from going further.
        intentFilter.setPriority(2);
        // The permission argument limits delivery to senders holding the push SEND permission.
        // Registering here and unregistering in onPause keeps the receiver active only while this
        // screen is in front.
        registerReceiver(chatReceiver, intentFilter, "com.google.android.c2dm.permission.SEND", null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(chatReceiver);
        super.onPause();
        // Called after super.onPause to set the fade-in and fade-out animation for leaving this
        // screen.
        overridePendingTransition(R.anim.anim_fade_in,R.anim.anim_fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while mService is set; it is cleared when the connection drops.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
    
    /**
     * Shows a long toast centred on the screen.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Icon drawables indexed by the letter values from the intent. Their order matters, since the
     * index is the only link between a value and its icon.
     */
    private final int[] mLetters = {R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd,
            R.drawable.icon_ee, R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii,
            R.drawable.icon_jj, R.drawable.icon_kk, R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn,
            R.drawable.icon_pp, R.drawable.icon_qq, R.drawable.icon_rr, R.drawable.icon_ss, R.drawable.icon_tt,
            R.drawable.icon_uu, R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx, R.drawable.icon_yy, R.drawable.icon_zz,
            R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f, R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t,
            R.drawable.icon_d, R.drawable.icon_w, R.drawable.icon_c, R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g,
            R.drawable.icon_k, R.drawable.icon_i, R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h, R.drawable.icon_y, R.drawable.icon_n, R.drawable.icon_b,
            R.drawable.icon_apple, R.drawable.icon_balloon, R.drawable.icon_bee, R.drawable.icon_beetle, R.drawable.icon_bell, R.drawable.icon_bulb,
            R.drawable.icon_butterfly, R.drawable.icon_camera, R.drawable.icon_candy, R.drawable.icon_clock, R.drawable.icon_cloud, R.drawable.icon_clover,
            R.drawable.icon_diamond, R.drawable.icon_fire, R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses,
            R.drawable.icon_grape, R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2, R.drawable.icon_heel, R.drawable.icon_hourglass,
            R.drawable.icon_house, R.drawable.icon_lightning, R.drawable.icon_lips, R.drawable.icon_maple, R.drawable.icon_melon, R.drawable.icon_mic,
            R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug, R.drawable.icon_music, R.drawable.icon_mustache, R.drawable.icon_pc,
            R.drawable.icon_pill, R.drawable.icon_rain, R.drawable.icon_skull, R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout,
            R.drawable.icon_star, R.drawable.icon_sun, R.drawable.icon_umbrella, R.drawable.icon_watch, R.drawable.icon_whale, R.drawable.icon_zipper};

    /**
     * Tint colours indexed by the colour values from the intent; any colour index must be below
     * this array's length.
     */
    private final int[] mColors = {R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3, R.color.comment4,
            R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10};

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed key/value pair into the saved state before the superclass adds its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
