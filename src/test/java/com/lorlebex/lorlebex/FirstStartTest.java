package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.State;

/** The first start: terms, sign-in, registration, location, then the main screen; presence. */
public class FirstStartTest extends AppTestBase {

    /**
     * A new shadow lookup on each call, so lambdas passed to waitFor always see the current
     * location requests.
     */
    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static State.User user(String fbId) {
        synchronized (server.state) {
            return server.state.userByFbId(fbId);
        }
    }

    /**
     * Kept from the last signIn() so a test can move the splash through pause, stop and restart
     * itself.
     */
    private ActivityController<ActivitySplash> started;

    /** From the launcher through the terms to the login answer with this account. */
    private ActivitySplash signIn(String accountJson) {
        started = launch();
        ActivitySplash splash = started.get();
        acceptTerms(splash);
        elapse(3000);
        splash.findViewById(R.id.btn_fbLogin).performClick();
        answerLogin(splash, accountJson);
        return splash;
    }

    /** Another device: no prefs, no saved sign-in. */
    private void newDevice() {
        // Clears the app's preferences, which hold the saved ids and the terms answer, so the app
        // starts as on a fresh install.
        app.getSharedPreferences(app.getString(R.string.PROPERTY_NAME), 0).edit().clear().commit();
        // Also clears the stub sign-in's cached session; the static active session is reset next,
        // so no earlier login survives.
        app.getSharedPreferences("com.facebook.stub.SessionCache", 0).edit().clear().commit();
        Session.setActiveSession(null);
    }

    /**
     * Checked without waiting, unlike dialogView, so it can assert that the dialog is gone.
     */
    private static boolean termsShowing(ActivitySplash splash) {
        DialogFragment terms = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("terms");
        return terms != null && terms.getDialog() != null && terms.getDialog().isShowing();
    }

    /**
     * Each detail link swaps in its text and hides OK until Back; the OK button only works once
     * all three boxes are ticked; after the splash delay, the login button starts the sign-in
     * screen for a result.
     */
    @Test
    public void termsPagesThenLoginButton() {
        ActivitySplash splash = launch().get();
        View terms = dialogView(splash, "terms");
        View ok = terms.findViewById(R.id.btn_ok);
        String[] details = {app.getString(R.string.terms_details1), app.getString(R.string.terms_details2),
                app.getString(R.string.terms_details3)};
        int[] links = {R.id.txt_viewDetails1, R.id.txt_viewDetails2, R.id.txt_viewDetails3};
        for (int i = 0; i < 3; i++) {
            terms.findViewById(links[i]).performClick();
            pump();
            assertTrue(visibleTexts(terms).contains(details[i]));
            // INVISIBLE rather than GONE: the button keeps its place while a detail page is open.
            assertEquals(View.INVISIBLE, ok.getVisibility());
            terms.findViewById(R.id.btn_back).performClick();
            pump();
            assertFalse(visibleTexts(terms).contains(details[i]));
            assertEquals(View.VISIBLE, ok.getVisibility());
        }
        // Two boxes are not enough: OK keeps the dialog.
        terms.findViewById(R.id.chk_termsAgreement1).performClick();
        terms.findViewById(R.id.chk_termsAgreement2).performClick();
        ok.performClick();
        pump();
        assertFalse(ok.isEnabled());
        assertTrue(termsShowing(splash));
        terms.findViewById(R.id.chk_termsAgreement3).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        pump();
        assertFalse(termsShowing(splash));

        // The login button only appears once the splash's 3 s of app clock have run.
        elapse(3000);
        View login = splash.findViewById(R.id.btn_fbLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // peek rather than getNext, so the started intent stays queued and is read twice here.
        Intent started = shadowOf(splash).peekNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, shadowOf(splash).peekNextStartedActivityForResult().requestCode);
    }

    /**
     * A new adult's sign-in registers them before any location is known (location id 0), saves
     * ids, key and push id in the preferences, and sends the friend list.
     */
    @Test
    public void newAdultRegistersWithFriendsAndGcmThenGpsStarts() throws Exception {
        ActivitySplash splash = signIn(account("fbAdult", "female", 21, 0, "fbF1", "fbF2"));
        waitFor("the GPS request", () -> gps().getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
        assertEquals("true", pref(app, R.string.PROPERTY_OVER18));
        assertEquals("female", pref(app, R.string.PROPERTY_FB_GENDER));
        State.User u = user("fbAdult");
        assertEquals("User fbAdult", u.name);
        assertEquals("female", u.gender);
        assertTrue(u.over18);
        // 0 means no location yet: the GPS fix has not come, so the splash is still open.
        assertEquals(0, u.locationId);
        assertTrue(u.chatGlobal >= 1101 && u.chatGlobal <= 1108);
        assertEquals(String.valueOf(u.id), pref(app, R.string.PROPERTY_LORLEBEX_ID));
        assertEquals(u.key, pref(app, R.string.PROPERTY_LORLEBEX_KEY));
        assertTrue(u.gcmId.startsWith("reg"));
        assertEquals(u.gcmId, pref(app, R.string.PROPERTY_GCM_ID));
        // The friend list goes in a separate request after registration, so its arrival is waited
        // for on its own.
        waitFor("the friends", () -> {
            synchronized (server.state) {
                return server.state.fbFriends.containsKey("fbAdult");
            }
        });
        synchronized (server.state) {
            assertEquals(Arrays.asList("fbF1", "fbF2"), server.state.fbFriends.get("fbAdult"));
        }
        assertFalse(splash.isFinishing());
    }

    @Test
    public void underEighteenByMinOrByMaxGenderDefaultsToMale() throws Exception {
        // The first account gives only a minimum age of 13, the second only a maximum of 17 and a
        // null gender, which leaves the account JSON without a gender key.
        String[] accounts = {account("fbMin", "female", 13, 0), account("fbMax", null, 0, 17)};
        for (String account : accounts) {
            // A new device for each account, so the second sign-in also goes through the terms and
            // registers.
            newDevice();
            ActivitySplash splash = signIn(account);
            String fbId = new JSONObject(account).getString("id");
            waitFor("the registration", () -> user(fbId) != null);
            assertEquals("false", pref(app, R.string.PROPERTY_OVER18));
            assertFalse(user(fbId).over18);
            splash.finish();
        }
        assertEquals("female", user("fbMin").gender);
        assertEquals("male", user("fbMax").gender);
        // The preference holds the last account's gender, and with none given the app stores
        // "male".
        assertEquals("male", pref(app, R.string.PROPERTY_FB_GENDER));
    }

    /**
     * A second launch after a full sign-in goes straight to the main screen: no terms, no GPS
     * request, the same user id and push id, and no new push registration on the server.
     */
    @Test
    public void returningUserGoesStraightToMainWithTheSameIdsAndGcmId() throws Exception {
        ActivityMain first = signInNewUser("fbBack");
        String gcmId = pref(app, R.string.PROPERTY_GCM_ID);
        int registrations;
        synchronized (server.state) {
            registrations = server.state.pushQueues.size();
        }
        State.User before = user("fbBack");
        first.finish();

        ActivitySplash splash = launch().get();
        waitForStarted(splash, ActivityMain.class);
        assertFalse(termsShowing(splash));
        assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        State.User after = user("fbBack");
        assertEquals(before.id, after.id);
        assertEquals(gcmId, after.gcmId);
        assertEquals(gcmId, pref(app, R.string.PROPERTY_GCM_ID));
        synchronized (server.state) {
            assertEquals(registrations, server.state.pushQueues.size());
        }
    }

    /**
     * A banned fbId gets an alert whose text holds the device id the server recorded; a long press
     * copies it and toasts, no location is asked for, and OK closes the splash.
     */
    @Test
    public void bannedUserGetsBannedDialogWhoseLongPressCopiesTheDeviceId() throws Exception {
        server.bannedFbIds.add("fbBanned");
        ActivitySplash splash = signIn(account("fbBanned", "male", 21, 0));
        waitFor("the banned dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String deviceId = user("fbBanned").deviceId;
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains(deviceId));
        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getText().toString());
        assertEquals(app.getString(R.string.banned_dialog_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gpsFixesNearTwoCitiesStoreTheNearestCity() throws Exception {
        // Each case is fbId, latitude, longitude and the location id the server and preferences
        // should hold after that fix.
        String[][] cases = {{"fbVan", "49.26", "-123.11", "2"}, {"fbNy", "40.73", "-73.99", "6"}};
        for (String[] c : cases) {
            newDevice();
            ActivitySplash splash = signIn(account(c[0], "male", 30, 0));
            // Waits for the registration too, so the fix is not delivered before the user exists
            // on the server.
            waitFor("the GPS request", () -> !splash.isFinishing() && gps().getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0
                    && user(c[0]) != null);
            gpsFix(Double.parseDouble(c[1]), Double.parseDouble(c[2]));
            waitForStarted(splash, ActivityMain.class);
            assertEquals(c[3], pref(app, R.string.PROPERTY_LOCATION_ID));
            assertEquals(Integer.parseInt(c[3]), user(c[0]).locationId);
        }
    }

    /**
     * With the server gone when the fix arrives, the supported-locations request fails: one
     * no-internet toast, then no retry within 3 s of app clock, but a second try and toast by 4 s.
     */
    @Test
    public void supportedLocationsThatFailToLoadAreShownAndAskedForAgainLater() throws Exception {
        ActivitySplash splash = signIn(account("fbOffline", "male", 30, 0));
        waitFor("the GPS request", () -> gps().getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0
                && user("fbOffline") != null);
        // Stopped only after registration, so just the location step meets the closed port.
        stopServer();
        gpsFix(43.65, -79.38);
        waitFor("the error", () -> app.getString(R.string.error_no_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        elapse(3000);
        // Still one toast after 3 s: the retry has not run yet.
        assertEquals(1, ShadowToast.shownToastCount());
        elapse(1000);
        waitFor("the next try", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(splash.isFinishing());
    }

    /**
     * GPS off: the prompt opens location settings; while the splash is stopped no manual dialog
     * appears, even after 6 s; on return with GPS on it asks for fixes again; after 5 s with no
     * fix the manual city dialog opens.
     */
    @Test
    public void disabledGpsAsksForSettingsThenNoFixOpensTheManualDialog() throws Exception {
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivitySplash splash = signIn(account("fbManual", "male", 30, 0));
        waitFor("the settings prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_setting_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // The splash is sent to the background as Android does when settings opens over it.
        started.pause().stop().saveInstanceState(new Bundle());
        // 6 s is longer than the 5 s fix wait, so a timer still running in the background would
        // have shown the dialog.
        elapse(6000);
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("location"));

        // Back from the settings with GPS on, the wait starts again; home before a fix stops it.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        started.restart().resume();
        // Exactly one request: the restart asks again, and no earlier request remains.
        assertEquals(1, gps().getLocationRequests(LocationManager.GPS_PROVIDER).size());
        started.pause().stop().saveInstanceState(new Bundle());
        elapse(6000);
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("location"));

        // Back once more, but no fix comes within 5 seconds.
        started.restart().resume();
        elapse(5000);
        View dialog = dialogView(splash, "location");
        Spinner city = dialog.findViewById(R.id.spn_city);
        // The spinner stays disabled until the city list has loaded from the server.
        waitFor("the cities", () -> city.isEnabled());
        assertEquals("Toronto", city.getSelectedItem());
        dialog.findViewById(R.id.rdo_us).performClick();
        assertEquals("New York", city.getSelectedItem());
        // Index 4 in the US list is Seattle, which the app saves as location id 10.
        city.setSelection(4);
        assertEquals("Seattle", city.getSelectedItem());
        dialog.findViewById(R.id.btn_ok).performClick();
        waitForStarted(splash, ActivityMain.class);
        assertEquals("10", pref(app, R.string.PROPERTY_LOCATION_ID));
        assertEquals(10, user("fbManual").locationId);
    }

    /**
     * The user is active on the server after sign-in; after pause and stop, both the server and
     * the app drop to inactive only after about 60 s of real time; resuming makes the user active
     * again.
     */
    @Test
    public void presenceActiveOnResumeInactiveAfterSixtySecondsInBackground() throws Exception {
        ActivityMain main = signInNewUser("fbPresent");
        waitFor("active", () -> user("fbPresent").active);
        // The user leaves the app (home), then comes back after the background timer ran out.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        long start = System.currentTimeMillis();
        // Until the app has the server's answer it still counts itself active and would not report a resume.
        waitForLong("inactive", 75000, () -> !user("fbPresent").active && !ApplicationLifecycleHandler.mActive);
        // At least 59 s of wall time, a second's slack on the 60 s background timer.
        assertTrue(System.currentTimeMillis() - start >= 59000);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        waitFor("active again", () -> user("fbPresent").active);
    }

    /** waitFor with a longer limit, for the background timer's real seconds. */
    private static void waitForLong(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pump();
        }
    }

    /**
     * Directly over HTTP: registering the same fbId twice returns the same id and key, another
     * fbId gets a new id, a wrong key or an unknown location id gives an error, and a banned fbId
     * is reported as banned.
     */
    @Test
    public void serverKeepsUsersByFbIdAndChecksTheKey() throws Exception {
        JSONObject first = call("register", "fbId", "fbRule", "fbName", "R", "over18", "1", "gcmId", "");
        JSONObject again = call("register", "fbId", "fbRule", "fbName", "R", "over18", "1", "gcmId", "");
        assertEquals(first.getInt("lorlebexId"), again.getInt("lorlebexId"));
        assertEquals(first.getString("lorlebexKey"), again.getString("lorlebexKey"));
        assertEquals(0, first.getInt("locationId"));
        // A register call with only fbId still creates a user with its own id.
        assertNotEquals(first.getInt("lorlebexId"), call("register", "fbId", "fbOther").getInt("lorlebexId"));
        String id = "" + first.getInt("lorlebexId");
        assertTrue(call("updateLocation", "lorlebexId", id, "lorlebexKey", "wrong", "locationId", "2").has("error"));
        // The right key but location id 99 is refused, so the server also checks that the location
        // exists.
        assertTrue(call("updateLocation", "lorlebexId", id, "lorlebexKey", first.getString("lorlebexKey"), "locationId", "99").has("error"));
        assertTrue(call("setRandomChatActive", "lorlebexId", id, "lorlebexKey", "wrong", "isActive", "1").has("error"));
        server.bannedFbIds.add("fbRule");
        assertEquals(1, call("register", "fbId", "fbRule").getInt("userIsBanned"));
    }
}
