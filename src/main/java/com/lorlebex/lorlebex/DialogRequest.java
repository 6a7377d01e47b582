/*
 * Shows one incoming friend request as a dialog (title, message and a gender-based icon) and lets
 * the user accept, decline or report it. onCreate reads the account id and key and the request
 * fields from the arguments bundle, and onCreateView binds the views and then POSTs for the user's
 * key points, which are shown in txt_keys. Each answer button calls respondRequest with a status
 * code; it locks the buttons while the POST is pending and, on success, either opens the new chat
 * or tells the listener. Every network callback checks isAdded() before touching views or
 * resources, because a reply can arrive after the fragment has been detached.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class DialogRequest extends DialogFragment implements View.OnClickListener
{
    private ProgressBar prg_loading;
    private ImageView img_icon;
    private ImageButton btn_accept, btn_decline, btn_report, btn_close;
    private TextView txt_keys, txt_title, txt_message;

    /**
     * Set from getActivity() in onCreateView, so getKeyPoints, respondRequest and showToast only
     * work after the view has been created.
     */
    private Context mContext;
    private String mRequestGender, mTitle, mMessage;
    /**
     * Both come from getInt on the arguments, which gives 0 when a key is absent; both are sent to
     * the server as decimal strings.
     */
    private int mLorlebexId, mRequestId;
    private String mLorlebexKey;
    /**
     * May be null; each use below checks for null first, so the decline and report replies still
     * close the dialog without a listener.
     */
    FriendRequestListener mCallback;

    public interface FriendRequestListener
    {
        void friendDeclined();
        void friendReported(int requestId);
    }

    /**
     * The listener is a plain field and is not saved in any bundle, so a fragment that the system
     * re-creates starts with null until the host sets it again.
     */
    public void setFriendRequestListener(FriendRequestListener listener) {
        mCallback = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it is done here
        // on the fresh dialog and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // getArguments() must not be null, because every read below would throw; each key name
        // comes from a string resource shared with the code that builds the bundle.
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
        mRequestGender = args.getString(getString(R.string.PROPERTY_FB_GENDER));
        mRequestId = args.getInt(getString(R.string.PROPERTY_FRIEND_REQUEST_ID));
        mTitle = args.getString(getString(R.string.PROPERTY_FRIEND_REQUEST_TITLE));
        mMessage = args.getString(getString(R.string.PROPERTY_FRIEND_REQUEST_MESSAGE));
        // setStyle takes effect only if called before onCreateDialog, which the fragment calls
        // after onCreate.
        setStyle(STYLE_NORMAL,android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_request, container);
        mContext = getActivity();

        prg_loading = (ProgressBar)view.findViewById(R.id.prg_loading);

        img_icon = (ImageView)view.findViewById(R.id.img_icon);
        // mRequestGender must not be null, since equals is called on it; any value other than
        // exactly "male" gets the second icon.
        if (mRequestGender.equals("male")) img_icon.setImageResource(R.drawable.icon_frienddefault);
        else img_icon.setImageResource(R.drawable.icon_frienddefault2);

        btn_accept = (ImageButton)view.findViewById(R.id.btn_accept);
        btn_accept.setOnClickListener(this);
        btn_decline = (ImageButton)view.findViewById(R.id.btn_decline);
        btn_decline.setOnClickListener(this);
        btn_report = (ImageButton)view.findViewById(R.id.btn_report);
        btn_report.setOnClickListener(this);
        btn_close = (ImageButton)view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        txt_keys = (TextView)view.findViewById(R.id.txt_keys);
        txt_title = (TextView)view.findViewById(R.id.txt_title);
        txt_title.setText(mTitle);
        txt_message = (TextView)view.findViewById(R.id.txt_message);
        txt_message.setText(mMessage);

        // The key-point fetch is sent every time the view is created, so a re-created dialog
        // fetches again.
        getKeyPoints();
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Response codes sent to the server: 1 = accept, 0 = decline, 2 = report
        if (v.equals(btn_accept)) respondRequest(1);
        else if (v.equals(btn_decline)) respondRequest(0);
        else if (v.equals(btn_report)) respondRequest(2);
        else if (v.equals(btn_close)) {
            // Close only dismisses; no request goes to the server, so the friend request stays
            // unanswered.
            if (getDialog() != null) getDialog().dismiss();
        }
    }

    private void getKeyPoints()
    {
        Map<String, String> params = new HashMap<String, String>();
        // The id goes in as a string built by concatenation, for example 42 becomes "42".
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_getKeyPoints), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        if (isAdded()) {
                            // A reply with an error key, or without a readable integer key-points
                            // field (the JSONException path), gives the same server-down toast;
                            // for example a key-points value of 12 sets txt_keys to "12".
                            if (!response.has(getString(R.string.PROPERTY_ERROR))) {
                                try {
                                    int keyPoints = response.getInt(getString(R.string.PROPERTY_KEY_POINTS));
                                    txt_keys.setText("" + keyPoints);
                                }
                                catch (JSONException e) {
                                    showToast(getString(R.string.error_server_down));
                                }
                            }
                            else showToast(getString(R.string.error_server_down));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on transport or HTTP failures, as opposed to an error key inside a
                // successful JSON reply.
                if (isAdded()) {
                    error.printStackTrace();
                    showToast(getString(R.string.error_no_internet));
                }
            }
        });
        // Volley runs the request on a background thread and delivers both listeners on the main
        // thread, which is why they can touch views directly.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    public void respondRequest(final int status)
    {
        // The buttons are disabled first so that no second answer can be sent while this one is
        // pending; only the error listener turns them back on.
        setLoading(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_ID), "" + mRequestId);
        params.put(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_TITLE), mTitle);
        // Status goes out as a string, for example report sends "2".
        params.put(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_RESPONSE), "" + status);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_respondRequest), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        if (isAdded()) {
                            try {
                                // Any error key in the reply, for every status, is shown as the
                                // no-keys message.
                                if (!response.has(getString(R.string.PROPERTY_ERROR))) {
                                    if (status == 1) {
                                        showToast(getString(R.string.purchase_acceptFriend_success));
                                        // If the chat id is missing or is 0, accept only shows the
                                        // success toast, and the dialog is closed at the shared
                                        // dismiss below.
                                        if (response.has(getString(R.string.PROPERTY_CHAT_ID))) {
                                            // The chat id is read as a string and parsed, for
                                            // example "57" gives 57.
                                            int chatId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_CHAT_ID)));
                                            if (chatId != 0) {
                                                SharedPreferences sharedPreferences = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // The request title is stored under the chat-title
                                                // key with the chat id appended, so each chat keeps
                                                // its own title; apply() writes to disk
                                                // asynchronously.
                                                editor.putString(getString(R.string.PROPERTY_CHAT_TITLE) + chatId, mTitle);
                                                editor.apply();
                                                // The four icon ids come from two nested objects,
                                                // the user's own icon and the partner's icon, and
                                                // each object holds a colour id and a letter id as
                                                // numeric strings.
                                                int colorId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_ICON)).getString(getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                                                int letterId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_ICON)).getString(getString(R.string.PROPERTY_CHAT_LETTER_ID)));
                                                int partnerColorId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_PARTNER_ICON)).getString(getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                                                int partnerLetterId = Integer.parseInt(response.getJSONObject(getString(R.string.PROPERTY_CHAT_PARTNER_ICON)).getString(getString(R.string.PROPERTY_CHAT_LETTER_ID)));
                                                Intent intent_chat = new Intent(mContext, ActivityChat.class);
                                                intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_ID), chatId);
                                                intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_COLOR_ID), colorId);
                                                intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_LETTER_ID), letterId);
                                                intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), partnerColorId);
                                                intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), partnerLetterId);
                                                // The chat opens with its timer hidden and with the
                                                // same title that was stored above.
                                                intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), false);
                                                intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), mTitle);
                                                startActivity(intent_chat);
                                                if (getDialog() != null) getDialog().dismiss();
                                            }
                                        }
                                    }
                                    else if (status == 0) {
                                        // Decline passes no data to the host; report (any status
                                        // other than 1 or 0) passes the request id.
                                        if (mCallback != null) mCallback.friendDeclined();
                                    }
                                    else {
                                        if (mCallback != null) mCallback.friendReported(mRequestId);
                                    }
                                }
                                else showToast(getString(R.string.error_no_keys));

                                // Every successful reply that gets this far closes the dialog,
                                // whatever the status or error key.
                                if (getDialog() != null) getDialog().dismiss();
                            }
                            catch (JSONException e) {
                                // A malformed success reply closes the dialog without any toast.
                                e.printStackTrace();
                                if (getDialog() != null) getDialog().dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    error.printStackTrace();
                    showToast(getString(R.string.error_no_internet));
                    // The buttons come back, so the user can answer again or close the dialog.
                    setLoading(false);
                }
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    private void setLoading(boolean set)
    {
        // INVISIBLE, not GONE, so the progress bar keeps its space and the layout does not shift
        // between states.
        if (set) prg_loading.setVisibility(View.VISIBLE);
        else prg_loading.setVisibility(View.INVISIBLE);
        btn_accept.setEnabled(!set);
        btn_decline.setEnabled(!set);
        btn_close.setEnabled(!set);
        btn_report.setEnabled(!set);
    }

    private void showToast(String message)
    {
        // Uses mContext instead of getActivity() so the toast still has a context when a callback
        // runs late.
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
