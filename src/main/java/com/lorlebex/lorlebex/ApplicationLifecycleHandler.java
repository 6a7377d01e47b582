/*
 * Tracks whether the app is in the foreground across all of its activities and reports that state
 * to the server as an active flag. Each activity pause starts a 60-second countdown. A
 * java.util.Timer decrements a shared counter once per second and posts each tick to a Handler. A
 * resume inside that window cancels the countdown, so moving from one activity to another does not
 * count as leaving. When the countdown runs out, setActive(0) is sent. The next resume sends
 * setActive(1) if the last state the server confirmed was inactive. The static id, key and context
 * must be set before anything is reported.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks
{
    public static Context mContext = null;
    public static int mLorlebexId = 0;
    public static String mLorlebexKey = "";
    /**
     * Starts false and changes only when the server accepts a report, so it holds the last
     * confirmed state, not the last one requested.
     */
    public static boolean mActive = false;

    /**
     * Length of the countdown, counted in one-second timer ticks.
     */
    private final int BACKGROUND_TIMER = 60;

    private Timer mTimer;
    private Handler mHandler;
    /**
     * Written on the Timer's background thread and read in the Handler callback.
     */
    private int mTimeRemaining = BACKGROUND_TIMER;


    /**
     * Must run before startTimer, because startTimer uses the Timer and Handler built here. The
     * Timer is replaced each time because a cancelled java.util.Timer cannot schedule new tasks.
     */
    public void resetTimer()
    {
        mTimeRemaining = BACKGROUND_TIMER;

        stopTimer();

        mTimer = new Timer();
        // The no-argument Handler binds to the calling thread's Looper, so ticks are handled on
        // the thread that called resetTimer, which is the main thread when it is called from a
        // lifecycle callback.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // With a start of 60 and ticks at 0 s, 1 s, 2 s and so on, the count reads 59
                // after the first tick and -1 after the tick at 60 s. The app is therefore marked
                // inactive about a minute after the pause.
                if(mTimeRemaining < 0)
                {
                    stopTimer();
                    appOnBackground();
                }
            }
        };

    }

    private void startTimer()
    {
        // With no initial delay, the first decrement happens at once, followed by one every 1000
        // ms.
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mTimeRemaining = mTimeRemaining - 1;

                mHandler.obtainMessage(1).sendToTarget();

            }
        }, 0, 1000);
    }

    public void stopTimer()
    {
        if(mTimer != null)
            mTimer.cancel();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Sends only when the last confirmed state is inactive. mActive changes only when a reply
        // arrives, so a resume that comes before the reply can send the report again.
        if(!mActive)
        {
            setActive(1);
        }

        // Cancel the background countdown
        stopTimer();
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Restarting on every pause means only the most recent pause counts.
        resetTimer();
        startTimer();
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    private void appOnBackground()
    {
        setActive(0);
    }


    private void setActive(final int active)
    {
        // Report the user's active state to the server, retrying on failure
        if (mLorlebexId != 0 && !mLorlebexKey.equals("") && mContext != null)
        {
            // Reached only with a non-zero id, a non-empty key and a context set. Otherwise
            // nothing is sent and no retry is queued.
            Map<String, String> params = new HashMap<>();
            params.put("lorlebexId", "" + mLorlebexId);
            params.put("lorlebexKey", mLorlebexKey);
            params.put("isActive", "" + active);

            JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                    mContext.getString(R.string.server_setRandomChatActive), params,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            if (!response.has("error"))
                            {
                                // An error reply leaves mActive unchanged and is not retried. Only
                                // network or HTTP failures reach the retry below.
                                mActive = active == 1;
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            error.printStackTrace();

                            // Resends the same value every 3.5 seconds for as long as requests
                            // keep failing, with no limit on attempts.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setActive(active);
                                }
                            }, 3500);
                        }
                    });
            RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
        }
    }
}
