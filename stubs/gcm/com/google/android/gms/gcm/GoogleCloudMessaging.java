/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), written for
 * this project (Play services is not served here). Registration and delivery go through the
 * server stand-in at the app's string resource "server_gcm":
 *   POST {server_gcm}/register  senderId=...        -> {"registrationId":"..."}
 *   POST {server_gcm}/poll      registrationId=...  -> {"messages":[{...string data...}, ...]}
 * Once registered (or when an earlier registration is saved in this stand-in's preferences), one
 * daemon thread per process polls every 300 ms and delivers the messages in order, one at a time,
 * on the main thread as Play services would: an ordered broadcast
 * com.google.android.c2dm.intent.RECEIVE to the app's package, the data as String extras, with the
 * permission "<package>.permission.C2D_MESSAGE".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

public class GoogleCloudMessaging {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS_NAME = "com.google.android.gms.gcm.stub";
    private static final String PREF_REGISTRATION_ID = "registrationId";
    private static final long POLL_INTERVAL_MS = 300;
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 5000;

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final String baseUrl;
    private final String permission;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String registrationId;
    private volatile boolean stopped;
    private Thread poller;
    private final Queue<Intent> outbox = new ArrayDeque<>();
    private boolean sending;

    /**
     * The instance for the context's application. A new application (tests build one per test)
     * stops the previous instance's poller, so one poller serves the process.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.stop();
            }
            instance = new GoogleCloudMessaging(app);
            String saved = instance.prefs().getString(PREF_REGISTRATION_ID, null);
            if (saved != null) {
                instance.startPolling(saved);
            }
        }
        return instance;
    }

    private GoogleCloudMessaging(Context context) {
        this.context = context;
        int id = context.getResources().getIdentifier("server_gcm", "string", context.getPackageName());
        this.baseUrl = id != 0 ? context.getString(id) : null;
        this.permission = context.getPackageName() + ".permission.C2D_MESSAGE";
    }

    /** Blocking: asks the server stand-in for a registration id and starts delivery for it. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        JSONObject answer = post("/register", "senderId", join(senderIds));
        String id = answer.optString("registrationId", "");
        if (id.isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        prefs().edit().putString(PREF_REGISTRATION_ID, id).apply();
        startPolling(id);
        return id;
    }

    private synchronized void startPolling(String id) {
        registrationId = id;
        if (poller != null || stopped) {
            return;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop();
            }
        }, "gcm-stand-in-poller");
        poller.setDaemon(true);
        poller.start();
    }

    private synchronized void stop() {
        stopped = true;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
    }

    private void pollLoop() {
        while (!stopped) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                continue;
            }
            try {
                JSONArray messages = post("/poll", "registrationId", registrationId).optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length() && !stopped; i++) {
                    JSONObject message = messages.optJSONObject(i);
                    if (message != null) {
                        deliver(message);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The server may be down or restarting: try again on the next tick.
            }
        }
    }

    /** Queues the message as the RECEIVE broadcast for the main thread. */
    private void deliver(JSONObject message) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        Iterator<String> keys = message.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = message.opt(key);
            intent.putExtra(key, value == null || value == JSONObject.NULL ? null : value.toString());
        }
        synchronized (outbox) {
            outbox.add(intent);
            if (!sending) {
                sending = true;
                mainHandler.post(sendNext);
            }
        }
    }

    /**
     * Sends one queued broadcast on the main thread and posts itself again for the next one, so
     * the next broadcast starts only after the receivers of this one were queued, never two at once.
     */
    private final Runnable sendNext = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            synchronized (outbox) {
                intent = outbox.poll();
                if (intent == null || stopped) {
                    outbox.clear();
                    sending = false;
                    return;
                }
            }
            context.sendOrderedBroadcast(intent, permission);
            mainHandler.post(this);
        }
    };

    /** One form POST to {server_gcm}{path}; the answer must be a JSON object. */
    private JSONObject post(String path, String key, String value) throws IOException {
        if (baseUrl == null) {
            throw new IOException("No string resource server_gcm");
        }
        byte[] body = (key + "=" + URLEncoder.encode(value != null ? value : "", "UTF-8")).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + path);
            }
            return new JSONObject(read(connection.getInputStream()));
        } catch (JSONException e) {
            throw new IOException("Not a JSON object from " + path, e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String join(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(part);
        }
        return joined.toString();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
