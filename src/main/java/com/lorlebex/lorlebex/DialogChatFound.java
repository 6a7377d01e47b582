/*
 * Shows a ten-second prompt asking the user to take up a found chat partner, with a countdown
 * label and an animated image, and posts the answer to the server's respond endpoint. The
 * arguments read in onCreate supply the identity and partner fields that accept and decline send.
 * onCreateView sets the context, wires both buttons and starts the Timer, whose background task
 * decrements the shared counter and posts to mHandler; the handler updates the label on the main
 * thread or declines once time has run out. A click, an expired countdown or view destruction
 * cancels the Timer, and server replies and errors dismiss the dialog.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogChatFound extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, captured in onCreateView; accept and decline use it for resource strings and
     * the request queue, so they can only run after the view has been created.
     */
    private Context mContext;

    private ImageButton btn_ok;
    private ImageButton btn_cancel;
    private ImageView img_loading;
    private TextView txt_timer;

    /**
     * A cancelled Timer cannot be rescheduled, so onCreateView builds a fresh one each time the
     * view is made.
     */
    private Timer mTimer;
    /**
     * Seconds left, decremented on the Timer's thread and read by mHandler on the main thread.
     * Starting at 10, the first tick fires at once and gives 9; the eleventh tick, about ten
     * seconds in, gives -1, which triggers the decline.
     */
    private int mTimeRemaining = 10;

    /**
     * These identity and partner values come from the arguments and are sent unchanged with both
     * accept and decline.
     */
    private int mLorlebexId;
    private String mLorlebexKey;
    private String mPartnerId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A colour of 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments Bundle holding these three keys; the key
        // names come from string resources, so sender and receiver share them.
        Bundle inputData = getArguments();
        mLorlebexId = inputData.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = inputData.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
        mPartnerId = inputData.getString(getString(R.string.PROPERTY_CHAT_PARTNER_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat_found, container);
        mContext = getActivity();

        btn_ok = (ImageButton) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        img_loading = (ImageView) view.findViewById(R.id.img_loading);
        txt_timer = (TextView) view.findViewById(R.id.txt_timer);

        // Each view gets its own Timer, and its first tick fires immediately.
        mTimer = new Timer();
        startTimer();

        // The layout's image must hold an AnimationDrawable or this cast fails; its frames play
        // while the prompt is open.
        AnimationDrawable frameAnimation = (AnimationDrawable)img_loading.getDrawable();
        frameAnimation.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        // A dialog closed before the countdown ends (back key, a reply, re-creation) stops it, so no
        // decline follows.
        mTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Once the user has answered, the countdown stops so it cannot send a decline of its own.
        mTimer.cancel();
        // Each button disables itself, so a second tap cannot send a duplicate request while the
        // first one is in flight.
        if(v.equals(btn_ok)) {
            btn_ok.setEnabled(false);
            accept();
        } else if(v.equals(btn_cancel)) {
            btn_cancel.setEnabled(false);
            decline();
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch txt_timer; the message
     * code is ignored and each message stands for one tick. A value of 3 shows as 0:03, while -1
     * stops the countdown and declines.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(mTimeRemaining < 0) {
                mTimer.cancel();
                decline();
            } else if(mTimeRemaining < 10) {
                txt_timer.setText("0:0" + mTimeRemaining);
            } else {
                txt_timer.setText("0:" + mTimeRemaining);
            }
        }
    };
    
    private void startTimer() {
        // A delay of 0 and a period of 1000 ms mean the first decrement happens immediately, then
        // once a second until the Timer is cancelled.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mTimeRemaining -= 1;
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    /**
     * Sends a positive answer (action 1, searching 1, partner searching 0); a reply carrying a
     * chat id and both icon objects opens ActivityChat with those values.
     */
    private void accept() {
        if(!this.isAdded()) {
            return;
        }
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID), mPartnerId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_SEARCHING), "1");
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING), "0");
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_ACTION), "1");
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, mContext.getString(R.string.server_respondRandomChat), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply can arrive after the dialog has gone, and a detached fragment
                        // cannot start activities or read resources, so the reply is dropped.
                        if(!isAdded()) {
                            return;
                        }
                        try {
                            mTimer.cancel();
                            // Ids arrive as JSON strings and are parsed to int; the user's colour
                            // and letter ids sit in the icon object and the partner's in the
                            // partner icon object.
                            int chatId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_CHAT_ID)));
                            int userColId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_ICON))
                                    .getString(getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                            int userLettId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_ICON))
                                    .getString(getString(R.string.PROPERTY_CHAT_LETTER_ID)));
                            int partnerColId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_PARTNER_ICON))
                                    .getString(getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                            int partnerLettId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_PARTNER_ICON))
                                    .getString(getString(R.string.PROPERTY_CHAT_LETTER_ID)));

                            Intent intent_chat = new Intent(mContext, ActivityChat.class);
                            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_ID), chatId);
                            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_COLOR_ID), userColId);
                            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_LETTER_ID), userLettId);
                            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), partnerColId);
                            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), partnerLettId);
                            // The chat screen is told to show its timer and is given an empty
                            // title.
                            intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), true);
                            intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), "");
                            startActivity(intent_chat);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after a launch and after a parse failure
                            // alike, so the prompt closes once the reply has been handled.
                            if(getDialog() != null) {
                                getDialog().dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()) {
                    return;
                }
                // A network or server failure only logs and closes the dialog; no chat is opened.
                error.printStackTrace();
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends the same request as accept but with action 0; it is called from the cancel button and
     * from mHandler when the countdown passes zero.
     */
    private void decline() {
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID), mPartnerId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_SEARCHING), "1");
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING), "0");
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_ACTION), "0");
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, mContext.getString(R.string.server_respondRandomChat), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any reply closes the dialog; its body is not read.
                        if(getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()) {
                    return;
                }
                error.printStackTrace();
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }
    
}
