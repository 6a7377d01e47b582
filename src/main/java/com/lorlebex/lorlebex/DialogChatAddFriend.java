/*
 * Lets the user write a title and a message to send a friend request tied to a comment, paid for
 * with keys. onCreate reads the user id, key, own gender, the comment author's gender and the
 * comment id from the arguments. onCreateView then binds the views, picks the icon from the
 * comment author's gender and fetches the current key balance. Pressing OK checks the text and
 * posts the request; the server's reply decides which toast appears, and the dialog closes after
 * any reply. Every network callback first checks isAdded, so nothing happens once the fragment has
 * been detached.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogChatAddFriend extends DialogFragment implements View.OnClickListener
{
    private ImageButton btn_ok;
    private ImageButton btn_cancel;
    private ImageButton btn_close;

    private TextView txt_keys;

    private EditText txt_title;
    private EditText txt_message;

    private ImageView img_icon;

    /**
     * These values come from the arguments in onCreate and go into the requests to the server.
     */
    private int mLorlebexId;
    private int mCommentId;
    private String mLorlebexKey;
    private String mGender;
    private String mCommentGender;

    /**
     * Set in onCreateView to the host activity. Both network methods and showToast use it, so none
     * of them may run before onCreateView.
     */
    private Context mContext;



    /**
     * Removes the title bar, clears the window background so only the inflated layout is drawn,
     * and lets the soft keyboard resize the window so the text fields stay reachable.
     * requestFeature has to come before any content is set, so it runs right after the dialog is
     * created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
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
        // A missing key yields null for strings and 0 for ints, so the caller must supply all five
        // values.
        mLorlebexKey = bundle.getString(this.getString(R.string.PROPERTY_LORLEBEX_KEY));
        mGender = bundle.getString(this.getString(R.string.PROPERTY_FB_GENDER));
        mCommentGender = bundle.getString(this.getString(R.string.PROPERTY_COMMENT_GENDER));
        mCommentId = bundle.getInt(this.getString(R.string.PROPERTY_COMMENT_ID));

        // setStyle takes effect only if called before the dialog is created, which is why it runs
        // in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_chat_add, container);

        mContext = getActivity();

        img_icon = (ImageView) view.findViewById(R.id.img_icon);

        // equals is called on mCommentGender, so that argument must be present. Any value other
        // than "male" selects the second icon.
        if(mCommentGender.equals("male"))
            img_icon.setImageResource(R.drawable.icon_frienddefault);
        else
            img_icon.setImageResource(R.drawable.icon_frienddefault2);

        btn_ok = (ImageButton) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        btn_close = (ImageButton) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        txt_keys = (TextView) view.findViewById(R.id.txt_keys);
        txt_title = (EditText) view.findViewById(R.id.txt_title);
        txt_message = (EditText) view.findViewById(R.id.txt_message);

        // Runs last, so mContext and txt_keys are already set when the request is built and when
        // its reply arrives.
        getKeyPoints();

        return view;
    }


    @Override
    public void onClick(View v)
    {
        // Buttons are told apart by comparing against the views bound in onCreateView.
        if(v.equals(btn_ok))
        {
            // Trimming means input made only of spaces counts as empty. For example, a title of "
            // " becomes "" and the error toast is shown instead of a request being sent.
            String title = txt_title.getText().toString().trim();
            String message = txt_message.getText().toString().trim();

            if(title.length() > 0 && message.length() > 0)
            {
                requestFriend(title, message);
            }
            else
            {
                showToast(getString(R.string.error_no_title_message));
            }
        }
        else if(v.equals(btn_cancel) || v.equals(btn_close))
        {
            // getDialog can return null, so every dismiss is guarded.
            if(getDialog() != null)
                getDialog().dismiss();
        }
    }


    /**
     * Posts the user id and key, then shows the returned key count in txt_keys. A reply that holds
     * the error property, or that lacks a readable integer count, shows the server-down toast. A
     * network failure shows the no-internet toast. Nothing is retried.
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
                // getString and the views are unusable once the fragment is detached, so a reply
                // that arrives after the dialog has closed is ignored.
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
     * Sends the ids, key, gender, comment id, title and message together with purchase type 0.
     * onClick only calls it with a trimmed, non-empty title and message, and it relies on mContext
     * from onCreateView.
     */
    public void requestFriend(String title, String message)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_FB_GENDER), mGender);
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_ID), "" + mCommentId);
        params.put(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_TITLE), title);
        params.put(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_MESSAGE), message);
        params.put(getString(R.string.purchase_type), "" + 0); // requestFriend

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                getString(R.string.server_requestFriend), params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (isAdded())
                {
                    // An error response means there are not enough keys
                    if (!response.has(getString(R.string.PROPERTY_ERROR)))
                    {
                        showToast(getString(R.string.purchase_requestFriend_success));
                    }
                    else
                    {
                        showToast(getString(R.string.error_no_keys));
                    }

                    // The dialog closes after both a success reply and an error reply. It stays
                    // open after a network failure, so the user can press OK again.
                    if(getDialog() != null)
                        getDialog().dismiss();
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
     * Shows a long toast centred on the screen with no offset.
     */
    private void showToast(String text)
    {
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }
}
