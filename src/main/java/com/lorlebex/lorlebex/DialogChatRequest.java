/*
 * Shows a ten-second prompt for an incoming chat request, counts it down and posts the user's
 * answer to the server's respond endpoint, then reports the outcome through an optional listener.
 * The arguments read in onCreate supply the identity, the partner and both searching flags, which
 * accept and decline send unchanged. onCreateView sets the context, wires the buttons and starts
 * the Timer, whose background task decrements the shared counter and posts to mHandler; the
 * handler updates the label on the main thread and declines once time runs out. Accept replies are
 * sorted into expired, chat created or waiting, and each case is reported to the listener before
 * the dialog is dismissed.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogChatRequest extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, captured in onCreateView; accept, decline and showToast use it, so they
     * depend on the view having been created.
     */
    private Context mContext;

    /**
     * Optional receiver of the outcome, set through setOnChatRequestDialogListener, and every call
     * site checks it for null. It is a plain field, so a dialog re-created by the framework has no
     * listener until one is set again.
     */
    ChatRequestDialogListener mCallback;

    private ImageButton btn_ok;
    private ImageButton btn_cancel;
    private ImageView img_loading;
    private TextView txt_timer;

    /**
     * A cancelled Timer cannot be restarted, so each created view builds a new one.
     */
    private Timer mTimer;
    /**
     * Shared between the Timer thread, which decrements it, and mHandler, which reads it. The
     * first tick is immediate and gives 9, and the eleventh, about ten seconds in, gives -1 and
     * declines.
     */
    private int mTimeRemaining = 10;

    private int mLorlebexId;
    private String mLorlebexKey;
    private String mPartnerId;
    /**
     * Both searching flags come from the arguments and are sent as they are, whereas
     * DialogChatFound always sends 1 and 0.
     */
    private int mUserSearching;
    private int mPartnerSearching;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A colour of 0 is transparent, leaving only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments Bundle with all five keys, whose names are read from string
        // resources.
        Bundle inputData = getArguments();
        mLorlebexId = inputData.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = inputData.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
        mPartnerId = inputData.getString(getString(R.string.PROPERTY_CHAT_PARTNER_ID));
        mUserSearching = inputData.getInt(getString(R.string.PROPERTY_CHAT_SEARCHING));
        mPartnerSearching = inputData.getInt(getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat_request, container);
        mContext = getActivity();

        btn_ok = (ImageButton) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        img_loading = (ImageView) view.findViewById(R.id.img_loading);
        txt_timer = (TextView) view.findViewById(R.id.txt_timer);

        mTimer = new Timer();
        startTimer();

        // The image must hold an AnimationDrawable for this cast to succeed.
        AnimationDrawable frameAnimation = (AnimationDrawable)img_loading.getDrawable();
        frameAnimation.start();

        return view;
    }

    // Callback mechanism to inform anyone listening that the chat request was accepted, declined or expired.
    public interface ChatRequestDialogListener {
        /**
         * Called after the server returned a non-zero chat id and ActivityChat was started.
         */
        void onChatAcceptedAndCreatedChat();
        /**
         * Called when the server accepted but returned no chat id, or a chat id of 0.
         */
        void onChatAcceptedAndWaiting();
        /**
         * Called only after the server answers a decline, whether the user pressed cancel or the
         * countdown ran out.
         */
        void onChatDeclined();
        /**
         * Called only when an accept reply contains the error key; a countdown that runs out
         * reports onChatDeclined instead.
         */
        void onChatExpired();
    }
    
    public void setOnChatRequestDialogListener(ChatRequestDialogListener listener){
        mCallback = listener;
    }

    @Override
    public void onClick(View v) {
        // Once the user has answered, the countdown stops so it cannot send a decline of its own.
        mTimer.cancel();
        // Disabling the tapped button stops a second tap from sending the same request twice.
        if(v.equals(btn_ok)) {
            btn_ok.setEnabled(false);
            accept();
        } else if(v.equals(btn_cancel)) {
            btn_cancel.setEnabled(false);
            decline();
        }
    }

    /**
     * Runs on the main thread, so it may update txt_timer; each message is one tick and its code
     * is not read. For 7 the label shows 0:07, while at -1 the countdown stops and the request is
     * declined.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(mTimeRemaining < 0) {
                mTimer.cancel();
                decline(); // Chat refused by default
            } else if(mTimeRemaining < 10) {
                txt_timer.setText("0:0" + mTimeRemaining);
            } else {
                txt_timer.setText("0:" + mTimeRemaining);
            }
        }
    };

    private void startTimer() {
        // The first run is immediate, then it repeats every 1000 ms until the Timer is cancelled.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mTimeRemaining -= 1;
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    /**
     * Shows a long toast centred on screen; its only caller has already checked that the fragment
     * is attached.
     */
    private void showToast(String str) {
        Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0, 0);
        toast.show();
    }

    /**
     * Sends a positive answer with action 1 and the stored searching flags, then turns the reply
     * into one listener callback.
     */
    private void accept() {
        if(!this.isAdded()) {
            return;
        }
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID), mPartnerId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_SEARCHING), "" + mUserSearching);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING), "" + mPartnerSearching);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_ACTION), "1");
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, mContext.getString(R.string.server_respondRandomChat), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(!isAdded()) {
                            return;
                        }

                        // Stops the countdown before any outcome is handled, so a late tick cannot
                        // also send a decline.
                        mTimer.cancel();

                        // An error key is taken as the request having lapsed on the server, so the
                        // user sees a toast and the listener gets onChatExpired.
                        if(response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                            showToast(mContext.getString(R.string.error_chat_expired));
                            if(mCallback != null) {
                                mCallback.onChatExpired();
                            }
                            if(getDialog() != null) {
                                getDialog().dismiss();
                            }
                        } else if(response.has(getString(R.string.PROPERTY_CHAT_ID))) {
                            try {
                                int chatId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_CHAT_ID)));
                                // Only a non-zero id reads the icon objects and opens the chat; a
                                // 0 id is handled like a reply without an id.
                                if(chatId != 0) {
                                    // Icon ids arrive as strings inside nested objects: the user's
                                    // in the icon object and the partner's in the partner icon
                                    // object.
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
                                    // The chat screen shows its timer and starts with an empty
                                    // title.
                                    intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), true);
                                    intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), "");
                                    startActivity(intent_chat);

                                    if(mCallback != null) {
                                        mCallback.onChatAcceptedAndCreatedChat();
                                    }
                                    if(getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                } else {
                                    if(mCallback != null) {
                                        mCallback.onChatAcceptedAndWaiting();
                                    }
                                    if(getDialog() != null) {
                                        getDialog().dismiss();
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed reply closes the dialog without calling the
                                // listener.
                                e.printStackTrace();
                                if(getDialog() != null) {
                                    getDialog().dismiss();
                                }
                            }
                        } else {
                            if(mCallback != null) {
                                mCallback.onChatAcceptedAndWaiting();
                            }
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
                // On a network failure the error is logged and the dialog dismissed, and the
                // listener is not called for this request.
                error.printStackTrace();
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends action 0 with the same fields as accept; it is reached from the cancel button and from
     * the expired countdown.
     */
    private void decline() {
        // A detached fragment cannot read resources, so no request is sent.
        if(!this.isAdded()) {
            return;
        }
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID), mPartnerId);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_SEARCHING), "" + mUserSearching);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING), "" + mPartnerSearching);
        jsonParams.put(mContext.getString(R.string.PROPERTY_CHAT_ACTION), "0");
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, mContext.getString(R.string.server_respondRandomChat), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dropping a late reply keeps callbacks and dismissal away from a fragment
                        // that has left its activity.
                        if(!isAdded()) {
                            return;
                        }
                        if(mCallback != null) {
                            mCallback.onChatDeclined();
                        }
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
