/*
 * Shows a transparent, untitled dialog with a looping loading animation and a five-step countdown
 * image, then closes itself and opens ActivityChat with the chat details it was given. onCreate
 * copies the chat id, colour and letter ids, partner ids, timer flag and title out of the fragment
 * arguments. onCreateView finds the two images, calls resetTimer and then startTimer, and starts
 * the animation. A Timer thread lowers mTimeRemaining once a second and posts a message to
 * mHandler, which runs on the thread that built it. The handler swaps the countdown image and,
 * once the count drops below zero, stops the timer and calls timeOut.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class DialogChatTransition extends DialogFragment{

    private ImageView img_loading, img_timer;

    private Context mContext;
    private Handler mHandler;
    private Timer mTimer;

    private int mChatId, mColorId, mLetterId, mPartnerColorId, mPartnerLetterId;
    private boolean mShowTimer;
    private String mChatTitle;

    /**
     * Indexed by mTimeRemaining after each decrement, so a count of 4 shows icon_countdown5 and a
     * count of 0 shows icon_countdown1.
     */
    private int[] mTimerImage = {
            R.drawable.icon_countdown1,
            R.drawable.icon_countdown2,
            R.drawable.icon_countdown3,
            R.drawable.icon_countdown4,
            R.drawable.icon_countdown5};

    /**
     * Seconds left; resetTimer puts it back to 5, and each timer tick lowers it by one before the
     * handler reads it.
     */
    private int mTimeRemaining = 5;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be set before the fragment is created, since args is used without a
        // null check; a missing int key reads as 0 and a missing boolean as false.
        Bundle args = getArguments();
        mChatId = args.getInt(getString(R.string.PROPERTY_CHAT_ID));
        mColorId = args.getInt(getString(R.string.PROPERTY_CHAT_COLOR_ID));
        mLetterId = args.getInt(getString(R.string.PROPERTY_CHAT_LETTER_ID));
        mPartnerColorId = args.getInt(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID));
        mPartnerLetterId = args.getInt(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID));
        mShowTimer = args.getBoolean(getString(R.string.PROPERTY_CHAT_SHOW_TIMER));
        mChatTitle = args.getString(getString(R.string.PROPERTY_CHAT_TITLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat_transition, container);

        mContext = getActivity();
        img_loading = (ImageView) view.findViewById(R.id.img_loading);
        img_timer = (ImageView) view.findViewById(R.id.img_timer);

        // resetTimer must come first, because it builds the Timer and Handler that startTimer
        // uses.
        resetTimer();
        startTimer();

        // frame animation of the loading indicator
        AnimationDrawable frameAnimation = (AnimationDrawable) (img_loading).getDrawable();


        // start the animation!
        frameAnimation.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        // A dialog that goes away during the countdown (its screen re-created or closed) stops it,
        // so only the shown dialog opens the chat.
        stopTimer();
        super.onDestroyView();
    }

    public void resetTimer(){
        mTimeRemaining = 5;
        stopTimer();
        // A cancelled Timer cannot schedule new tasks, so every reset cancels the old one and
        // makes a fresh one.
        mTimer = new Timer();
        // The Handler is created here so its messages are handled on the thread calling
        // resetTimer, which lets handleMessage touch the ImageView while the decrement runs on the
        // Timer thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Trace from 5: ticks at 0, 1, 2, 3 and 4 seconds leave 4, 3, 2, 1 and 0 and show
                // images five down to one; the tick at 5 seconds leaves -1 and ends the countdown.
                if (mTimeRemaining < 0){
                    stopTimer();
                    timeOut();
                }
                else
                    img_timer.setImageResource(mTimerImage[mTimeRemaining]);
            }
        };
    }

    public void stopTimer(){
        if (mTimer != null)
            mTimer.cancel();
    }

    private void startTimer(){

        // A zero delay makes the first tick fire at once, so the first image appears immediately;
        // later ticks come 1000 ms apart at a fixed rate.
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mTimeRemaining--;
                // handleMessage never reads the what value 1; each message just triggers one pass.
                mHandler.obtainMessage(1).sendToTarget();
            }

        }, 0, 1000);
    }

    private void timeOut(){
        // The null check covers a fragment that has no dialog attached when the countdown ends.
        if (getDialog() != null)
            getDialog().dismiss();

        // send user to chat
        Intent intent_chat = new Intent(mContext, ActivityChat.class);
        // The extras reuse the same string-resource keys that onCreate read, so the chat screen
        // gets the values this dialog was given.
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_ID), mChatId);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_COLOR_ID), mColorId);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_LETTER_ID), mLetterId);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), mPartnerColorId);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), mPartnerLetterId);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), mShowTimer);
        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), mChatTitle);
        mContext.startActivity(intent_chat);
    }
}
