/*
 * Lists the user's saved chats from the server, renames a chat on a long press and deletes checked
 * chats through the trash button. loadMyChats fetches the list when the view is created and again
 * on each resume, filling mChats with titles taken from shared preferences. The adapter reports
 * checkbox changes, and these keep the trash button enabled only while some chat is checked. The
 * button sends one delete request per checked chat, and each success removes that chat. A normal
 * tap opens ActivityChat with the chat's details, and the fragment's arguments must hold the user
 * id and key before onCreate runs.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.adapters.AdapterMyChat;
import com.lorlebex.lorlebex.dto.Chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyChat extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context mContext;
    /**
     * Shared editor for chat titles, which are stored under the title key followed by the chat id.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    private int mLorlebexId;
    private String mLorlebexKey;

    private ArrayList<Chat> mChats;
    private AdapterMyChat mAdapterMyChat;
    private TextView txt_noSavedChats;
    private ImageButton btn_trash;
    private ListView list_my_chat;
    /**
     * Set by a long press and cleared only when the rename dialog reports a new title; while it is
     * set, taps do not open chats.
     */
    private boolean mIsLongClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // getArguments must not be null here, and the id and key have no fallback values.
        Bundle args = getArguments();
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_my_chat, container, false);

        mContext = getActivity();

        mSharedPreferences = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mChats = new ArrayList<>();
        mAdapterMyChat = new AdapterMyChat(mContext, mChats, new AdapterMyChat.ChatCheckedListener() {

            @Override
            public void onChatCheckChanged(int position, boolean isChecked) {
                final int size = mChats.size();

                // Keeps the checked state on the Chat itself, so onClick can find the checked rows
                // later.
                mChats.get(position).setChecked(isChecked);

                // Unchecking scans the whole list and disables the trash button only if no other
                // chat is still checked; checking always enables it.
                if (!isChecked) {
                    for (int i = 0; i < size; i++) {
                        if (mChats.get(i).isChecked()) {
                            btn_trash.setEnabled(true);
                            return;
                        }
                    }

                    btn_trash.setEnabled(false);
                } else {
                    btn_trash.setEnabled(true);
                }
            }
        });

        btn_trash = (ImageButton) rootView.findViewById(R.id.btn_trash);
        btn_trash.setOnClickListener(this);
        // Stays disabled until the first checkbox is ticked.
        btn_trash.setEnabled(false);

        list_my_chat = (ListView) rootView.findViewById(R.id.list_my_chat);
        list_my_chat.setAdapter(mAdapterMyChat);
        list_my_chat.setOnItemClickListener(this);
        list_my_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stops onItemClick from opening the chat while the rename is pending.
                mIsLongClicked = true;

                Bundle args = new Bundle();
                // The dialog starts with the chat's current title.
                args.putString(getString(R.string.PROPERTY_CHAT_TITLE), mChats.get(position).getChatTitle());

                DialogChatTitle dialog = new DialogChatTitle();
                dialog.setCancelable(false);
                dialog.setArguments(args);
                dialog.setChatTitleDialogListener(new DialogChatTitle.ChatTitleDialogListener() {

                    @Override
                    public void onChatTitleUpdated(String newTitle) {
                        // Persists the title so later loads of the list show it instead of the
                        // default.
                        mEditor.putString(getString(R.string.PROPERTY_CHAT_TITLE) + mChats.get(position).getChatId(), newTitle);
                        mEditor.apply();
                        mChats.get(position).setChatTitle(newTitle);
                        mAdapterMyChat.notifyDataSetChanged();
                        mIsLongClicked = false;
                    }
                });

                dialog.show(getChildFragmentManager(), "chatTitle");

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        txt_noSavedChats = (TextView) rootView.findViewById(R.id.txt_noSavedChats);

        loadMyChats();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Sends one request per checked chat; rows leave mChats only when each answer arrives, so
        // the indexes stay valid during this loop.
        if (v.equals(btn_trash)) {
            int size = mChats.size();

            for (int i = 0; i < size; i++) {
                if (mChats.get(i).isChecked()) {
                    deleteChat(mChats.get(i));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps while a long-press rename is pending.
        if (parent.equals(list_my_chat) && !mIsLongClicked) {
            Chat chat = mChats.get(position);
            // Passes the chat's ids, colours, letters, timer flag and title as extras.
            Intent intent_chat = new Intent(mContext, ActivityChat.class);
            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_ID), chat.getChatId());
            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_COLOR_ID), chat.getColorId());
            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_LETTER_ID), chat.getLetterId());
            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), chat.getPartnerColorId());
            intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), chat.getPartnerLetterId());
            intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), chat.isShowTimer());
            intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), chat.getChatTitle());
            startActivity(intent_chat);
        }
    }

    private void deleteChat(final Chat chat) {
        // Authenticates with the user id and key and names the chat to delete.
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ID), "" + chat.getChatId());

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(JsonObjectParamsRequest.Method.POST,
                getString(R.string.server_deleteChat), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded()) {
                            // Removal is by object, so positions changed by other deletions do not
                            // matter. An error answer keeps the chat, as the server does.
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                mChats.remove(chat);
                                mAdapterMyChat.notifyDataSetChanged();
                                if (mChats.isEmpty()) {
                                    txt_noSavedChats.setVisibility(View.VISIBLE);
                                    // The last deletion shows the empty text and disables the
                                    // trash button.
                                    btn_trash.setEnabled(false);
                                }
                            } else {
                                showToast(getString(R.string.error_server_down));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the chat in the list and still checked, so pressing the
                // trash button again sends it again.
                if (isAdded()) {
                    showToast(getString(R.string.error_no_internet));
                    error.printStackTrace();
                }
            }
        });

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    private void loadMyChats() {
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(JsonObjectParamsRequest.Method.POST,
                getString(R.string.server_getMyChats), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded()) {
                            try {
                                if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))
                                        && response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {
                                    txt_noSavedChats.setVisibility(View.INVISIBLE);
                                    mChats.clear();

                                    JSONArray myChats = response.getJSONArray(mContext.getString(R.string.PROPERTY_CHAT));

                                    int size = myChats.length();

                                    for (int i = 0; i < size; i++) {
                                        // The chat id is the key for the stored title.
                                        int chatId = myChats.getJSONObject(i).getInt(getString(R.string.PROPERTY_CHAT_ID));
                                        // Chats without a stored title are shown as "Anonymous".
                                        String chatName = mSharedPreferences.getString(getString(R.string.PROPERTY_CHAT_TITLE) + chatId, "Anonymous");
                                        Chat chat = new Chat(mContext, chatName, myChats.getJSONObject(i));

                                        // Writes the title back, so a default becomes that chat's
                                        // stored title; apply saves without waiting.
                                        mEditor.putString(getString(R.string.PROPERTY_CHAT_TITLE) + chatId, chatName);
                                        mEditor.apply();

                                        mChats.add(chat);
                                    }

                                    mAdapterMyChat.notifyDataSetChanged();
                                } else {
                                    // A count of zero also empties the list of chats removed since.
                                    if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                        mChats.clear();
                                        mAdapterMyChat.notifyDataSetChanged();
                                    }
                                    // The empty text shows for both an error answer and a zero
                                    // count, although an error keeps the current rows.
                                    txt_noSavedChats.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                // A missing count or chat field shows the server error toast.
                                Log.d("error", e.toString());
                                showToast(getString(R.string.error_server_down));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    showToast(getString(R.string.error_no_internet));
                    error.printStackTrace();
                }
            }
        });

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onResume() {
        // Reloads on every resume; on first display this follows the load from onCreateView, and
        // the later answer replaces the list through the clear.
        loadMyChats();

        super.onResume();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }
}
