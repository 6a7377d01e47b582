package com.lorlebex.lorlebex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for the tests: the server stand-in in this JVM, a fresh app per test, the main
 * looper pumped while Volley and the push stand-in work on their own threads, and the parts a
 * person or the device does (taps, the sign-in answer, a GPS fix).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }
        server.reset();
        server.version = StubServer.DEFAULT_VERSION;
        server.maintenance = false;
        server.bannedFbIds.clear();

        Session.setActiveSession(null);
        ApplicationLifecycleHandler.mContext = null;
        ApplicationLifecycleHandler.mLorlebexId = 0;
        ApplicationLifecycleHandler.mLorlebexKey = "";
        ApplicationLifecycleHandler.mActive = false;
        clearStatic(RandomChatListenerSingleton.class, "mInstance");
        clearStatic(RequestQueueSingleton.class, "mInstance");

        app = RuntimeEnvironment.getApplication();
        // An install grants the manifest's permissions; Play services, the pushes' sender, holds SEND.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE", "com.google.android.c2dm.permission.SEND");
    }

    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper, then waits a little for the network threads. */
    protected static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's clock run on (its postDelayed timers), pumping as it goes. */
    protected static void elapse(long millis) {
        for (long done = 0; done < millis; done += 250) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            pump();
        }
    }

    protected static String pref(Context context, int key) {
        return String.valueOf(context.getSharedPreferences(context.getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE)
                .getAll().get(context.getString(key)));
    }

    // ---- the start, as Android starts it ----

    protected ActivityController<ActivitySplash> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        return Robolectric.buildActivity(ActivitySplash.class, launcher).setup();
    }

    protected static String account(String fbId, String gender, int min, int max, String... friends) throws Exception {
        JSONObject range = new JSONObject();
        if (min > 0) range.put("min", min);
        if (max > 0) range.put("max", max);
        JSONArray list = new JSONArray();
        for (String friend : friends) {
            list.put(new JSONObject().put("id", friend));
        }
        return new JSONObject().put("id", fbId).put("name", "User " + fbId).put("gender", gender)
                .put("age_range", range).put("friends", list).toString();
    }

    /** The sign-in service's answer to the login the button started. */
    protected static void answerLogin(Activity activity, String accountJson) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(Session.EXTRA_ACCOUNT, accountJson));
    }

    /** Accepts the first-run terms: the three boxes, then OK. */
    protected static void acceptTerms(ActivitySplash splash) {
        View terms = dialogView(splash, "terms");
        terms.findViewById(R.id.chk_termsAgreement1).performClick();
        terms.findViewById(R.id.chk_termsAgreement2).performClick();
        terms.findViewById(R.id.chk_termsAgreement3).performClick();
        terms.findViewById(R.id.btn_ok).performClick();
        pump();
    }

    /** The window of the dialog fragment shown under the tag, once it shows. */
    protected static View dialogView(FragmentActivity activity, String tag) {
        waitFor("the dialog " + tag, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    /** The device's GPS fix. */
    protected void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** A new user from the launcher to the main screen, through terms, sign-in and a GPS fix near Toronto. */
    protected ActivityMain signInNewUser(String fbId) throws Exception {
        ActivitySplash splash = launch().get();
        acceptTerms(splash);
        elapse(3000);
        splash.findViewById(R.id.btn_fbLogin).performClick();
        answerLogin(splash, account(fbId, "male", 21, 0));
        waitFor("the GPS request", () -> shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
        gpsFix(43.65, -79.38);
        Intent main = waitForStarted(splash, ActivityMain.class);
        return Robolectric.buildActivity(ActivityMain.class, main).setup().get();
    }

    protected static Intent waitForStarted(Activity from, Class<?> target) {
        final Intent[] found = new Intent[1];
        waitFor(target.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Shows the dialog now, running nothing else that waits on the main looper (a reply included). */
    protected static void showNow(FragmentActivity activity, DialogFragment dialog, String tag) {
        dialog.show(activity.getSupportFragmentManager(), tag);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Closes the dialog under the tag now, as its close button or the back key does, before a reply can come. */
    protected static void closeNow(FragmentActivity activity, String tag) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    // ---- the app's requests, and a server that goes away ----

    /** From now on, "address {form}" as the app queues a request, and "done address" once its reply or failure is delivered. */
    protected List<String> requests() {
        List<String> lines = new CopyOnWriteArrayList<>();
        RequestQueueSingleton.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                lines.add(request.getUrl() + " " + ((JsonObjectParamsRequest) request).getParams());
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                lines.add("done " + request.getUrl());
            }
        });
        return lines;
    }

    protected static long times(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    /** The server stand-in goes away (its port closes, so every request fails); the next test starts a new one. */
    protected static void stopServer() {
        server.stop();
        server = null;
    }

    // ---- what the screen shows ----

    protected static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    // ---- another user, driven over HTTP as their app would ----

    protected static JSONObject call(String name, String... keyValues) throws Exception {
        return post("php/" + name + ".php", keyValues);
    }

    /** The push stand-in's side of the server: register (senderId) and poll (registrationId). */
    protected static JSONObject gcm(String name, String... keyValues) throws Exception {
        return post("gcm/" + name, keyValues);
    }

    private static JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/lorlebex/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}
