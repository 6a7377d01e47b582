/*
 * Shows the user's key points or remaining day-pass time and, when a chat id is given, spends them
 * through a server request to add a friend in that chat. Opening the view starts a balance request
 * whose answer fills txt_keys and sets mKeyPoints and mDayPass. A click on the purchase layout
 * then sends a friend request whose purchase type comes from that mDayPass. On success the
 * registered PurchaseListener is told and the dialog closes. Both requests go through the shared
 * Volley queue, and their answers are dropped once the fragment is detached.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shows the user's key points or day pass and, inside a chat, spends them to add a
 * friend. It reads the lorlebex id, key and chat id from its arguments.
 */
public class DialogPurchase extends DialogFragment implements View.OnClickListener{

    /**
     * The hosting activity, captured in onCreateView; getKeyPoints, obtainFriend and showToast all
     * read it, so none of them may run before the view exists.
     */
    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    /**
     * Set only by a successful balance response and 0 until then.
     */
    private int mKeyPoints;
    /**
     * Remaining pass time in minutes, as read by minutesToTime; above zero it takes precedence
     * over key points for both the display and the purchase type.
     */
    private int mDayPass;
    /**
     * A value of 0 hides the use and purchase layouts, so the dialog only shows the balance.
     */
    private int mChatId;

    private ImageButton btn_cancel;
    private LinearLayout layout_use;
    private LinearLayout layout_purchaseAddFriend;
    private ProgressBar prg_loading;
    private TextView txt_keys;

    /**
     * Called only after the server accepts a friend request; it may be null and is checked before
     * use.
     */
    PurchaseListener mCallback;

    public interface PurchaseListener {
        void onObtainFriendAdd();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before the window's content is set, so the title is dropped
        // here while the dialog is still empty.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window only the inflated layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be supplied; a missing id reads as getInt's default of 0, and a missing
        // chat id therefore hides the purchase option.
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
        mChatId = args.getInt(getString(R.string.PROPERTY_CHAT_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_purchase, container);
        mContext = getActivity();

        btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        txt_keys = (TextView) view.findViewById(R.id.txt_keys);

        layout_use = (LinearLayout) view.findViewById(R.id.layout_use);
        layout_purchaseAddFriend = (LinearLayout) view.findViewById(R.id.layout_purchaseAddFriend);
        layout_purchaseAddFriend.setClickable(true);
        layout_purchaseAddFriend.setOnClickListener(this);

        prg_loading = (ProgressBar) view.findViewById(R.id.prg_loading);

        // No chat to add a friend in, so only the balance is shown.
        if(mChatId==0){
            layout_use.setVisibility(View.GONE);
            layout_purchaseAddFriend.setVisibility(View.GONE);
        }
        // Loads the balance every time the view is created; the purchase layout stays disabled
        // until it answers.
        getKeyPoints();
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.equals(btn_cancel)){
            if(getDialog()!=null){
                getDialog().dismiss();
            }
        }else if(v.equals(layout_purchaseAddFriend)){
            obtainFriend();
        }
    }

    public void setPurchaseListener(PurchaseListener callback) {
        mCallback = callback;
    }


    // Get and Display Current Key Points
    private void getKeyPoints() {
        // Disabling the purchase layout here keeps a friend purchase from starting before this
        // request has set mDayPass.
        showProgressBar();
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_getKeyPoints), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The answer can arrive after the dialog is gone, and getString would
                        // throw on a detached fragment.
                        if(!isAdded()) return;
                        try {
                            if (!response.has(getString(R.string.PROPERTY_ERROR))) {
                                mKeyPoints = response.getInt(getString(R.string.PROPERTY_KEY_POINTS));
                                mDayPass = response.getInt(getString(R.string.PROPERTY_DAY_PASS));
                                // For example 1500 minutes of pass shows as one day and one hour,
                                // and the key point count is not shown.
                                if(mDayPass>0){
                                    txt_keys.setText(minutesToTime(mDayPass));
                                }else {
                                    txt_keys.setText("" + mKeyPoints);
                                }
                            } else {
                                showToast(getString(R.string.error_server_down));
                            }
                        }catch(JSONException e){
                            // Malformed JSON is reported the same way as an error field from the
                            // server.
                            showToast(getString(R.string.error_server_down));
                        }
                        // Reached on success and on both error paths, so the purchase layout is
                        // enabled again even after a failure, with mDayPass unchanged.
                        hideProgressBar();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(!isAdded()) return;
                        showToast(getString(R.string.error_no_internet));
                        hideProgressBar();
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }


    /**
     * Splits minutes into whole days and hours: 1500 gives 1 day 1 hour, 90 gives 1 hour, and 45
     * falls to the under-one-hour text.
     */
    private String minutesToTime(int minutes){
        int days = minutes/(24*60);
        int hours = (minutes % (24*60)) / 60;
        int mins = minutes - (days*24*60) - (hours*60);
        String time;
        if(days>0){
            time = days+"일 "+hours+"시간 패스";
        }else if(hours>0){
            time = hours+"시간 패스";
        }else {
            time = "< 1시간 패스";
        }
        return time;
    }


    /**
     * Needs mContext, so it must only run after onCreateView; a success notifies mCallback and
     * closes the dialog.
     */
    public void obtainFriend(){
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ID), "" + mChatId);
        // "1" spends day-pass time and "0" spends key points, chosen from the last loaded
        // mDayPass.
        params.put(getString(R.string.purchase_type), mDayPass>0?"1":"0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_obtainFriend), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(!isAdded()) return;
                        if(!response.has(getString(R.string.PROPERTY_ERROR))){
                            showToast(getString(R.string.purchase_requestFriend_success));
                            if(mCallback!=null) {
                                mCallback.onObtainFriendAdd();
                            }
                            if(getDialog()!=null){
                                getDialog().dismiss();
                            }
                        }else{
                            // The failure message follows the same mDayPass test that chose the
                            // purchase type.
                            if(mDayPass > 0){
                                showToast(getString(R.string.error_no_pass));
                            }else{
                                showToast(getString(R.string.error_no_keys));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Skips the toast once detached, since getString would throw.
                        if(!isAdded()) return;
                        showToast(getString(R.string.error_no_internet));
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }


    /**
     * Paired with hideProgressBar; together they keep the purchase layout disabled exactly while
     * the balance is loading.
     */
    public void showProgressBar(){
        prg_loading.setVisibility(View.VISIBLE);
        layout_purchaseAddFriend.setEnabled(false);
    }

    public void hideProgressBar(){
        prg_loading.setVisibility(View.INVISIBLE);
        layout_purchaseAddFriend.setEnabled(true);
    }

    /**
     * Repeats the opening balance request; like getKeyPoints it needs the views and mContext from
     * onCreateView.
     */
    public void refresh(){
        getKeyPoints();
    }

    /**
     * Long toast centred on screen, shared by all result messages.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
