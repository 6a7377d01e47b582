/*
 * Shows a 30-second break during a chat, with a countdown, the user's key balance and a text link
 * that asks the listener to show a purchase dialog. onCreateView fetches the key count and starts
 * the countdown. A java.util.Timer decrements mTimeRemaining once per second and posts each tick
 * to a Handler, which updates the timer label. When the count drops below zero, the dialog calls
 * onChatBreakFinished and dismisses itself. The host can end the break early with stopAndDismiss.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class DialogChatBreak extends DialogFragment implements View.OnClickListener
{
    /**
     * Package-private and set through setChatBreakListener. Every call is null-checked, so the
     * dialog also runs without a listener.
     */
    ChatBreakListener mCallback;

    private TextView txt_description;
    private TextView txt_timer;
    private TextView txt_keys;
    private TextView txt_use;

    private int mLorlebexId;
    private String mLorlebexKey;

    private Context mContext;

    private Timer mTimer;
    private Handler mHandler;
    /**
     * Seconds left in the break. It is written on the Timer thread and read in the Handler
     * callback.
     */
    private int mTimeRemaining = 30;



    /**
     * Callbacks fired by this dialog
     */
    public interface ChatBreakListener
    {
        void onChatBreakFinished();
        void onShowPurchaseDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the bundle arguments that was set in the parent activity
        Bundle bundle = this.getArguments();

        // Retrieve the bundle data
        mLorlebexId = bundle.getInt(this.getString(R.string.PROPERTY_LORLEBEX_ID));
        // A missing key yields null for the key string and 0 for the id, so the caller must supply
        // both.
        mLorlebexKey = bundle.getString(this.getString(R.string.PROPERTY_LORLEBEX_KEY));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_chat_break, container);

        mContext = getActivity();

        txt_description = (TextView) view.findViewById(R.id.txt_description);
        txt_description.setText(Html.fromHtml(getString(R.string.chat_break)));

        txt_timer = (TextView) view.findViewById(R.id.txt_timer);
        txt_keys = (TextView) view.findViewById(R.id.txt_keys);

        txt_use = (TextView) view.findViewById(R.id.txt_use);
        txt_use.setClickable(true);
        txt_use.setOnClickListener(this);

        // resetTimer must run before startTimer, because it creates the Timer and Handler that
        // startTimer uses. All three calls come after mContext and the text views are bound.
        getKeyPoints();
        resetTimer();
        startTimer();

        return view;
    }


    @Override
    public void onClick(View v)
    {
        // The dialog and its countdown keep running; showing the purchase dialog is left to the
        // listener.
        if(v.equals(txt_use))
        {
            if(mCallback != null)
                mCallback.onShowPurchaseDialog();
        }
    }



    public void setChatBreakListener(ChatBreakListener listener)
    {
        mCallback = listener;
    }



    /**
     * Posts the user id and key and writes the returned count into txt_keys. An error reply or an
     * unreadable count shows the server-down toast, and a network failure shows the no-internet
     * toast.
     */
    private void getKeyPoints()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                getString(R.string.server_getKeyPoints), params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Replies that arrive after the fragment is detached are dropped, because
                // getString would fail then.
                if (isAdded())
                {
                    if (!response.has(getString(R.string.PROPERTY_ERROR)))
                    {
                        try
                        {
                            int keyPoints = response.getInt(
                                    getString(R.string.PROPERTY_KEY_POINTS));
                            txt_keys.setText("" + keyPoints);
                        }
                        catch (JSONException e)
                        {
                            showToast(getString(R.string.error_server_down));
                        }
                    }
                    else
                    {
                        showToast(getString(R.string.error_server_down));
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isAdded())
                {
                    error.printStackTrace();
                    showToast(getString(R.string.error_no_internet));
                }
            }
        });

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }





    /**
     * Restarts the count at 30 and replaces the Timer, because a cancelled java.util.Timer cannot
     * accept new tasks.
     */
    public void resetTimer()
    {
        mTimeRemaining = 30;

        stopTimer();

        mTimer = new Timer();
        // Created on the thread running onCreateView, so the label updates happen on that thread
        // and not on the Timer thread.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {

                // Trace: the first tick at 0 s leaves 29, shown as "0:29". The tick at 20 s leaves
                // 9, shown as "0:09" through the zero-padding branch. The tick at 30 s leaves -1
                // and ends the break, so the labels run from 0:29 down to 0:00.
                if(mTimeRemaining < 0)
                {
                    stopTimer();
                    timeOut();
                }
                else if(mTimeRemaining < 10)
                {
                    txt_timer.setText("0:0" + mTimeRemaining);
                }
                else
                {
                    txt_timer.setText("0:" + mTimeRemaining);
                }
            }
        };

    }

    public void stopTimer()
    {
        if(mTimer != null)
            mTimer.cancel();
    }


    private void startTimer()
    {
        // With no initial delay, the first decrement and label update happen at once.
        mTimer.scheduleAtFixedRate(new TimerTask()
        {

            @Override
            public void run() {
                mTimeRemaining = mTimeRemaining - 1;

                mHandler.obtainMessage(1).sendToTarget();

            }
        }, 0, 1000);
    }

    private void timeOut()
    {
        // The listener is notified before the dismiss, so it runs while the dialog is still shown.
        if(mCallback != null)
            mCallback.onChatBreakFinished();

        if(getDialog() != null)
            getDialog().dismiss();
    }


    /**
     * Does nothing if the dialog is not showing. The Timer is stopped first, so no later tick can
     * reach timeOut and fire onChatBreakFinished after the caller has closed the dialog.
     */
    public void stopAndDismiss()
    {
        if(getDialog() != null && getDialog().isShowing())
        {
            stopTimer();
            getDialog().dismiss();
        }
    }


    /**
     * Long toast centred on the screen. It needs mContext, which is set in onCreateView.
     */
    private void showToast(String text)
    {
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }
}
