/*
 * Connects the random-chat screens to the server and to incoming push broadcasts, as one instance
 * shared by the whole process. startSearch and stopSearch post the user's id and key to the server
 * and flip a local searching flag. A prioritised receiver handles three broadcast types: a chat
 * request is answered through respondChat, a created chat's title is saved to shared preferences,
 * and a notification slides in one of three views. An accepted request whose response carries a
 * non-zero chat id opens the transition dialog. The current screen should pass its context and
 * fragment manager through setNewFragmentActivity, register its views, and pair startListening
 * with stopListening.
 */
package com.lorlebex.lorlebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomChatListenerSingleton {

    /**
     * Milliseconds a shown notification view stays up before its Declined runnable slides it out,
     * unless it is clicked first.
     */
    private final int NOTIFICATION_DELAY = 3000;
    /**
     * Created on the first getInstance call only; arguments passed to later calls are ignored.
     */
    private static RandomChatListenerSingleton mInstance = null;
    /**
     * Static and replaced by setNewFragmentActivity; every resource lookup, animation load and
     * request in this class reads whichever context was set last.
     */
    private static Context mContext;
    // The context the receiver is registered on, so stopListening unregisters it from the same one.
    private Context mListeningContext;
    /**
     * A single dialog instance reused for every chat; setCancelable(false) in the constructor
     * keeps the user from dismissing it with back or an outside touch.
     */
    private DialogChatTransition mDialogChatTransition;

    /**
     * Sent with every request; receivedChatRequest writes them back with the values it was given,
     * which are these same fields.
     */
    private int mLorlebexId;
    private String mLorlebexKey;

    /**
     * True from startSearch until stopSearch, a matched chat (chatTransition) or a declined
     * request's server answer.
     */
    private boolean mSearching;
    /**
     * Taken from the latest chat request; respondChat sends mPartnerId, but it always sends the
     * searching flags as "1" and never reads mPartnerSearching.
     */
    private String mPartnerId;
    private int mPartnerSearching;

    /**
     * Null until the matching setter runs; each show method does nothing while its view is null.
     */
    private View mNotificationCommentView;
    private View mNotificationMessageView;
    private View mNotificationFriendView;
    /**
     * Created with the no-argument constructor, so each handler posts to the looper of the thread
     * that built the singleton.
     */
    private Handler mNotificationCommentHandler;
    private Handler mNotificationMessageHandler;
    private Handler mNotificationFriendHandler;
    private Runnable mNotificationCommentDeclined;
    private Runnable mNotificationMessageDeclined;
    private Runnable mNotificationFriendDeclined;

    private FragmentManager mFragmentManager;

    /**
     * Callbacks to the current screen for search-state changes and for taps on the three
     * notification views.
     */
    public interface RandomChatListener {
        void onSearchChanged(boolean searching);
        void onAcceptCommentNotification();
        void onAcceptMessageNotification();
        void onAcceptFriendNotification();
    }
    /**
     * Never null: setRandomChatListener substitutes a no-op implementation, so call sites invoke
     * it without checks.
     */
    private RandomChatListener mListener;

    /**
     * mListeningContext starts as the first context, so stopListening has a target even before
     * startListening has run.
     */
    private RandomChatListenerSingleton(Context context, FragmentManager fragmentManager, int lorlebexId, String lorlebexKey) {
        mContext = context;
        mListeningContext = context;
        mFragmentManager = fragmentManager;

        mDialogChatTransition = new DialogChatTransition();
        mDialogChatTransition.setCancelable(false);

        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;

        setRandomChatListener(null);
        mSearching = false;

        setUpNotificationHandlers();
    }

    /**
     * Synchronized so two threads racing on the first call still build one instance; to switch
     * activities afterwards use setNewFragmentActivity instead of new arguments here.
     */
    public static synchronized RandomChatListenerSingleton getInstance(Context context, FragmentManager fragmentManager, int lorlebexId, String lorlebexKey) {
        if (mInstance == null) {
            mInstance = new RandomChatListenerSingleton(context, fragmentManager, lorlebexId, lorlebexKey);
        }

        return mInstance;
    }

    /**
     * Builds one handler and one auto-hide runnable per notification kind; the runnables read the
     * view fields when they run, so the views may be set after this.
     */
    private void setUpNotificationHandlers() {
        mNotificationCommentHandler = new Handler();
        mNotificationCommentDeclined = new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Clearing first stops the infinitely repeating bounce started by
                // showNotificationComment, so the slide-out animation is the only one playing.
                mNotificationCommentView.clearAnimation();
                mNotificationCommentView.startAnimation(animation);
                // INVISIBLE, not GONE, so the view keeps its layout space; the visibility change
                // is made at once while the slide-out animation plays.
                mNotificationCommentView.setVisibility(View.INVISIBLE);
            }
        };

        mNotificationMessageHandler = new Handler();
        mNotificationMessageDeclined = new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mNotificationMessageView.clearAnimation();
                mNotificationMessageView.startAnimation(animation);
                mNotificationMessageView.setVisibility(View.INVISIBLE);
            }
        };
        mNotificationFriendHandler = new Handler();
        mNotificationFriendDeclined = new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mNotificationFriendView.clearAnimation();
                mNotificationFriendView.startAnimation(animation);
                mNotificationFriendView.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Does not move an already registered receiver: stopListening still unregisters from the
     * context captured by the last startListening.
     */
    public void setNewFragmentActivity(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    /**
     * A null listener is replaced with one whose methods do nothing, keeping the non-null rule on
     * mListener.
     */
    public void setRandomChatListener(RandomChatListener listener) {
        if (listener == null)
            mListener = new RandomChatListener() {
                @Override
                public void onSearchChanged(boolean searching) {

                }

                @Override
                public void onAcceptCommentNotification() {

                }

                @Override
                public void onAcceptMessageNotification() {

                }

                @Override
                public void onAcceptFriendNotification() {

                }
            };
        else
            mListener = listener;
    }

    public boolean getSearchState() {
        return mSearching;
    }

    /**
     * Registers for push receive intents only from senders holding the send permission; priority 1
     * puts this receiver ahead of default-priority (0) receivers of the ordered broadcast, so its
     * abortBroadcast calls can keep them from seeing the message.
     */
    public void startListening() {
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.setPriority(1);
        // Remembers the registering context so a later setNewFragmentActivity cannot make
        // stopListening unregister from the wrong one.
        mListeningContext = mContext;
        mListeningContext.registerReceiver(randomChatReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; swallowing
     * it makes a second call, or a call before startListening, do nothing.
     */
    public void stopListening() {
        try {
            mListeningContext.unregisterReceiver(randomChatReceiver);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * The flag is set locally before the request is sent, and the response body is ignored, so the
     * flag stays true whatever the server answers.
     */
    public void startSearch() {
        mSearching = true;
        // start search
        Map<String, String> params = new HashMap<>();
        // The int id is sent as its decimal string, for example 42 becomes "42".
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId+"");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest (Request.Method.POST, mContext.getString(R.string.server_searchRandomChat), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        // Queued for asynchronous delivery; this method returns before the server has answered.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }
    /**
     * Mirror of startSearch: clears the flag at once and posts to the stop-search endpoint,
     * ignoring the response and only printing errors.
     */
    public void stopSearch() {
        mSearching = false;
        // stop search
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId+"");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest (Request.Method.POST, mContext.getString(R.string.server_stopSearchRandomChat), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Dispatches on the type extra; an intent with no type, or an unknown one, is left untouched
     * and passes on to lower-priority receivers.
     */
    private BroadcastReceiver randomChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resource strings come from mContext, the latest screen, not from the context handed
            // to onReceive.
            String type = intent.getStringExtra(mContext.getString(R.string.PROPERTY_TYPE));

            if(type != null && type.equals(mContext.getString(R.string.PROPERTY_CHAT_REQUEST))) {
                // A missing or non-numeric partner-searching extra makes Integer.parseInt throw
                // NumberFormatException; only the value 1 triggers a reply, any other value is
                // just consumed.
                int partnerSearching = Integer.parseInt(intent.getStringExtra(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING)));
                String partnerId = intent.getStringExtra(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID));

                // The current credential fields are passed in, so receivedChatRequest stores the
                // same id and key back.
                if(partnerSearching == 1)
                    receivedChatRequest(mLorlebexId, mLorlebexKey, partnerSearching, partnerId);

                // Stop other Broadcasts
                abortBroadcast();
            } else if(type != null && type.equals(mContext.getString(R.string.PROPERTY_CHAT_CREATED))) {
                // A missing or non-numeric chat id extra throws NumberFormatException here, before
                // anything is saved.
                int chatId = Integer.parseInt(intent.getStringExtra(mContext.getString(R.string.PROPERTY_CHAT_ID)));

                // The title is stored under the title property name plus the chat id, so chat 17
                // gets its own key ending in "17" and different chats never overwrite each other.
                SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(mContext.getString(R.string.PROPERTY_CHAT_TITLE)+chatId, intent.getStringExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE)));
                // apply() writes asynchronously; the value is readable from the same preferences
                // object at once.
                editor.apply();

                // Stop other Broadcasts
                abortBroadcast();
            } else if(type != null && type.equals(mContext.getString(R.string.PROPERTY_NOTIFICATION))) {
                // Both extras are required; if either is missing the notification is neither shown
                // nor aborted, so other receivers still get it.
                String title = intent.getStringExtra(mContext.getString(R.string.PROPERTY_GCM_TITLE));
                String message = intent.getStringExtra(mContext.getString(R.string.PROPERTY_GCM_MESSAGE));

                if(title != null && message != null) {
                    // Message checks run before title checks, so a comment message id wins even
                    // when the title also matches; both comment ids open the same view.
                    if(message.equals(mContext.getString(R.string.GCM_COMMENT_ID)))
                        showNotificationComment();
                    else if(message.equals(mContext.getString(R.string.GCM_COMMENT_OTHER_ID)))
                        showNotificationComment();
                    else if(title.equals(mContext.getString(R.string.GCM_MESSAGE_TITLE_ID)))
                        showNotificationMessage();
                    else if(title.equals(mContext.getString(R.string.GCM_FRIEND_REQUEST_ID)))
                        showNotificationFriend();
                    else if(title.equals(mContext.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL)))
                        return;

                    // Reached by the three shown cases and by any unmatched title; only the
                    // global-settings title returns early, leaving the broadcast to later
                    // receivers.
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * Records the request and answers it; the server reply arrives later in respondChat's
     * listener.
     */
    private void receivedChatRequest(int lorlebexId, String lorlebexKey, int partnerSearching, String partnerId) {
        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;
        mPartnerId = partnerId;
        mPartnerSearching = partnerSearching;

        // The reply depends only on the local flag: searching users accept, everyone else
        // declines.
        if(mSearching)
            respondChat(true);
        else
            respondChat(false);
    }

    /**
     * Ends the search and shows the transition dialog with the new chat's arguments.
     */
    private void chatTransition(Bundle vars) {
        mSearching = false;
        mListener.onSearchChanged(false);
        // If the dialog is still showing from an earlier chat it is dismissed and its timer reset
        // before being shown again with the new arguments.
        if(mDialogChatTransition != null && mDialogChatTransition.isAdded()) {
            mDialogChatTransition.dismiss();
            mDialogChatTransition.resetTimer();
        }
        mDialogChatTransition.setArguments(vars);
        // The fragment manager set most recently by setNewFragmentActivity decides which screen
        // hosts the dialog.
        mDialogChatTransition.show(mFragmentManager, "chatTransition");
    }

    /**
     * Sends the accept or decline answer for the stored partner; the action parameter is "1" for
     * accept and "0" for decline.
     */
    private void respondChat(final boolean accept) {
        Map<String, String> params = new HashMap<>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId+"");
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ID), mPartnerId);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_SEARCHING), "1");
        params.put(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_SEARCHING), "1");
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ACTION), accept ? "1" : "0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest (Request.Method.POST, mContext.getString(R.string.server_respondRandomChat), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // On accept, the dialog opens only when the response has a chat id that is not 0;
                // in every other accept case the searching flag is left as it was.
                if(accept) {
                    if (response.has(mContext.getString(R.string.PROPERTY_CHAT_ID))) {
                        try {
                            int chatId = Integer.parseInt(response.getString(mContext.getString(R.string.PROPERTY_CHAT_ID)));

                            if (chatId != 0) {
                                // Both icon objects and their colour and letter fields must be
                                // present; if one is missing getJSONObject or getString throws
                                // JSONException, which is caught below, so no dialog opens.
                                int colorId = Integer.parseInt(response.getJSONObject(mContext.getString(R.string.PROPERTY_CHAT_ICON)).getString(mContext.getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                                int letterId = Integer.parseInt(response.getJSONObject(mContext.getString(R.string.PROPERTY_CHAT_ICON)).getString(mContext.getString(R.string.PROPERTY_CHAT_LETTER_ID)));
                                int partnerColorId = Integer.parseInt(response.getJSONObject(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ICON)).getString(mContext.getString(R.string.PROPERTY_CHAT_COLOR_ID)));
                                int partnerLetterId = Integer.parseInt(response.getJSONObject(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_ICON)).getString(mContext.getString(R.string.PROPERTY_CHAT_LETTER_ID)));

                                Bundle args = new Bundle();
                                args.putInt(mContext.getString(R.string.PROPERTY_CHAT_ID), chatId);
                                args.putInt(mContext.getString(R.string.PROPERTY_CHAT_COLOR_ID), colorId);
                                args.putInt(mContext.getString(R.string.PROPERTY_CHAT_LETTER_ID), letterId);
                                args.putInt(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), partnerColorId);
                                args.putInt(mContext.getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), partnerLetterId);
                                // The timer flag is always true here and the title starts empty;
                                // the created-chat broadcast stores the real title separately.
                                args.putBoolean(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), true);

                                args.putString(mContext.getString(R.string.PROPERTY_CHAT_TITLE), "");
                                chatTransition(args);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // A decline clears the search and tells the listener, whatever the response
                    // contains.
                    mSearching = false;
                    mListener.onSearchChanged(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are only printed; the search flag and dialog are left
                // unchanged.
                error.printStackTrace();
            }
        });

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Taps on the view cancel the pending auto-hide so it cannot replay the slide-out, then hide
     * the view and tell the listener.
     */
    public void setNotificationCommentView(View view) {
        mNotificationCommentView = view;
        mNotificationCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotificationCommentHandler.removeCallbacks(mNotificationCommentDeclined);

                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                mNotificationCommentView.startAnimation(animation);
                mNotificationCommentView.setVisibility(View.INVISIBLE);

                mListener.onAcceptCommentNotification();
            }
        });
    }
    /**
     * Slides the view in while a bounce repeats forever in reverse; the bounce runs until
     * clearAnimation in the auto-hide runnable or the next show.
     */
    private void showNotificationComment() {
        if(mNotificationCommentView != null) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation animation1 = AnimationUtils.loadAnimation(mContext, R.anim.anim_right_left);
            Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.anim_bounce);
            animation2.setRepeatCount(Animation.INFINITE);
            animation2.setRepeatMode(Animation.REVERSE);
            animationSet.addAnimation(animation1);
            animationSet.addAnimation(animation2);

            mNotificationCommentView.clearAnimation();
            mNotificationCommentView.setVisibility(View.VISIBLE);
            mNotificationCommentView.startAnimation(animationSet);
            // Removing any pending hide before posting restarts the 3000 ms window: a second
            // comment at 2 s keeps the view up until 5 s, not 3 s.
            mNotificationCommentHandler.removeCallbacks(mNotificationCommentDeclined);
            mNotificationCommentHandler.postDelayed(mNotificationCommentDeclined, NOTIFICATION_DELAY);
        }
    }

    /**
     * Same tap handling as the comment view, for the message notification.
     */
    public void setNotificationMessageView(View view) {
        mNotificationMessageView = view;
        mNotificationMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotificationMessageHandler.removeCallbacks(mNotificationMessageDeclined);

                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                mNotificationMessageView.startAnimation(animation);
                mNotificationMessageView.setVisibility(View.INVISIBLE);

                mListener.onAcceptMessageNotification();
            }
        });
    }
    /**
     * Same slide-in, bounce and restartable 3000 ms auto-hide as showNotificationComment, applied
     * to the message view.
     */
    private void showNotificationMessage() {
        if(mNotificationMessageView != null) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation animation1 = AnimationUtils.loadAnimation(mContext, R.anim.anim_right_left);
            Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.anim_bounce);
            animation2.setRepeatCount(Animation.INFINITE);
            animation2.setRepeatMode(Animation.REVERSE);
            animationSet.addAnimation(animation1);
            animationSet.addAnimation(animation2);

            mNotificationMessageView.clearAnimation();
            mNotificationMessageView.setVisibility(View.VISIBLE);
            mNotificationMessageView.startAnimation(animationSet);
            mNotificationMessageHandler.removeCallbacks(mNotificationMessageDeclined);
            mNotificationMessageHandler.postDelayed(mNotificationMessageDeclined, NOTIFICATION_DELAY);
        }
    }

    /**
     * Same tap handling as the comment view, for the friend notification, ending in
     * onAcceptFriendNotification.
     */
    public void setNotificationFriendView(View view) {
        mNotificationFriendView = view;
        mNotificationFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotificationFriendHandler.removeCallbacks(mNotificationFriendDeclined);

                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_right);
                mNotificationFriendView.startAnimation(animation);
                mNotificationFriendView.setVisibility(View.INVISIBLE);

                mListener.onAcceptFriendNotification();
            }
        });
    }
    /**
     * Same slide-in and restartable auto-hide as the other two; each kind has its own handler, so
     * hiding one never cancels another.
     */
    private void showNotificationFriend() {
        if(mNotificationFriendView != null) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation animation1 = AnimationUtils.loadAnimation(mContext, R.anim.anim_right_left);
            Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.anim_bounce);
            animation2.setRepeatCount(Animation.INFINITE);
            animation2.setRepeatMode(Animation.REVERSE);
            animationSet.addAnimation(animation1);
            animationSet.addAnimation(animation2);

            mNotificationFriendView.clearAnimation();
            mNotificationFriendView.setVisibility(View.VISIBLE);
            mNotificationFriendView.startAnimation(animationSet);
            mNotificationFriendHandler.removeCallbacks(mNotificationFriendDeclined);
            mNotificationFriendHandler.postDelayed(mNotificationFriendDeclined, NOTIFICATION_DELAY);
        }
    }
}
