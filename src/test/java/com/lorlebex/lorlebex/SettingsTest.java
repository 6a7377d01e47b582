/*
 * Exercises the settings screen and each screen its list opens, driving activities by hand under
 * Robolectric against a stub server whose state is read and seeded under a lock on server.state.
 * Each test signs in user "me" into the field main, reaches settings through openSettings, which
 * pauses main as a real switch would, and backToMain resumes it so main's behaviour on return can
 * be checked. openRow and startRow tap a list row by index and build the activity the tap started;
 * rows 0 to 6 are notice, location, coupon, feed, message, manual and email, as the first test
 * asserts.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlebex.lorlebex.dto.PostData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;

/** Settings and its seven screens, reached from the main screen's settings button. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by each test's sign-in; openSettings, backToMain and cityTabTexts all act on it, so it
     * must be assigned before any of them.
     */
    private ActivityMain main;

    /** Taps the main screen's settings button; the main screen pauses as the settings screen comes up. */
    private ActivitySettings openSettings() {
        main.findViewById(R.id.btn_settings).performClick();
        // Building settings from the intent main fired gives it the same extras.
        Intent started = waitForStarted(main, ActivitySettings.class);
        // Pausing main by hand matters for tests that check what main does when resumed, such as
        // the city tab reload.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        return Robolectric.buildActivity(ActivitySettings.class, started).setup().get();
    }

    /** The settings screen's feed button; the main screen comes back to the front. */
    private void backToMain(ActivitySettings settings) {
        settings.findViewById(R.id.btn_feed).performClick();
        // The feed button finishes settings instead of starting main, so main is resumed by hand.
        assertTrue(settings.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /** Taps the settings row and starts the screen it opened. */
    private <T extends Activity> T openRow(ActivitySettings settings, int row, Class<T> screen) {
        return startRow(settings, row, screen).get();
    }

    private <T extends Activity> ActivityController<T> startRow(ActivitySettings settings, int row, Class<T> screen) {
        ListView list = settings.findViewById(R.id.list_settings);
        // performItemClick needs a row view; getView with a null convertView builds a fresh one,
        // and the row index serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Returns the controller so callers can drive lifecycle steps such as pause and restart;
        // openRow keeps only the activity.
        return Robolectric.buildActivity(screen, waitForStarted(settings, screen)).setup();
    }

    private State.User me() {
        synchronized (server.state) {
            return server.state.userByFbId("me");
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowsKeysVersionTickerRowsAndButtons() throws Exception {
        main = signInNewUser("me");
        synchronized (server.state) {
            // Adds 2 keys straight in server state; a new user starts at 0, as the coupon test
            // also asserts, so settings should show "2".
            server.state.userByFbId("me").keyPoints += 2;
        }
        // A second user registered only over HTTP, used to post into this user's global room.
        JSONObject other = call("register", "fbId", "other", "over18", "1");
        ActivitySettings settings = openSettings();
        waitFor("the key points", () -> text(settings, R.id.txt_keys).equals("2"));
        assertEquals("Version 1.0", text(settings, R.id.txt_version));

        // The ticker: another user's message in this user's global room.
        call("comment", "lorlebexId", other.getString("lorlebexId"), "lorlebexKey", other.getString("lorlebexKey"),
                "chatId", "" + me().chatGlobal, "commentContent", "hello room");
        waitFor("the ticker", () -> text(settings, R.id.txt_globalFeed).equals("hello room"));

        Class<?>[] screens = {ActivitySettingNotice.class, ActivitySettingLocation.class, ActivitySettingCoupon.class,
                ActivitySettingFeed.class, ActivitySettingMessage.class, ActivitySettingManual.class, ActivitySettingEmail.class};
        ListView list = settings.findViewById(R.id.list_settings);
        assertEquals(7, list.getAdapter().getCount());
        // Each tap is checked against the next started activity, popped in order, so a tap that
        // started anything else would misalign the rest.
        for (int row = 0; row < screens.length; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            assertEquals(screens[row].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        settings.findViewById(R.id.img_chat_1on1).performClick();
        // Two taps toggle the 1:1 search on and off: the back image is VISIBLE while on and
        // INVISIBLE, not GONE, when off.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_chat_1on1_back).getVisibility());
        settings.findViewById(R.id.img_chat_1on1).performClick();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.img_chat_1on1_back).getVisibility());

        settings.findViewById(R.id.btn_compose).performClick();
        waitForStarted(settings, ActivityCompose.class);
        settings.findViewById(R.id.layout_globalFeed).performClick();
        waitForStarted(settings, ActivityGlobalChatGrid.class);

        settings.findViewById(R.id.btn_myChat).performClick();
        // My-chat finishes settings and returns RESULT_OK with PROPERTY_TYPE 3 instead of starting
        // a screen.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(3, shadowOf(settings).getResultIntent().getIntExtra(app.getString(R.string.PROPERTY_TYPE), 0));
    }

    @Test
    public void globalNotificationSwitchSavesAndKeepsAlternating() throws Exception {
        main = signInNewUser("me");
        ActivitySettings settings = openSettings();
        ViewSwitcher indicator = settings.findViewById(R.id.btn_globalChatNotification);

        indicator.performClick();
        // One tap both sends the switch to the server and stores "true" in prefs.
        waitFor("the server to store the switch", () -> me().notifyGlobal);
        assertEquals("true", pref(app, R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL));
        // After a change the indicator alternates its children every 3 s of elapsed time; two
        // elapses show it flip and flip back.
        int shown = indicator.getDisplayedChild();
        elapse(3000);
        assertNotEquals("the indicator flips after 3 s", shown, indicator.getDisplayedChild());
        elapse(3000);
        assertEquals("and flips back after 3 s more", shown, indicator.getDisplayedChild());

        indicator.performClick();
        waitFor("the server to store the switch off", () -> !me().notifyGlobal);
        assertEquals("false", pref(app, R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL));
    }

    @Test
    public void noticeShowsTheServersNotice() throws Exception {
        main = signInNewUser("me");
        synchronized (server.state) {
            // Seeded before the screen opens so the notice screen's fetch returns it.
            server.state.noticeTitle = "Maintenance tonight";
            server.state.noticeContent = "The app is down from 2 to 3.";
        }
        ActivitySettingNotice notice = openRow(openSettings(), 0, ActivitySettingNotice.class);
        waitFor("the notice", () -> text(notice, R.id.txt_noticeTitle).equals("Maintenance tonight"));
        assertEquals("The app is down from 2 to 3.", text(notice, R.id.txt_noticeContent));
    }

    @Test
    public void locationByGpsFixOrDialogAndTheCityTabReloads() throws Exception {
        main = signInNewUser("me");
        JSONObject other = call("register", "fbId", "other", "over18", "1");
        // The other user posts into location 2, which the GPS fix below selects, so the city tab
        // then has one post to show; "me" starts in Toronto.
        call("compose", "lorlebexId", other.getString("lorlebexId"), "lorlebexKey", other.getString("lorlebexKey"),
                "postContent", "Hello from Vancouver", "postColor", "3", "locationId", "2", "over18", "1");
        ActivitySettings settings = openSettings();

        // A GPS fix near Vancouver picks Vancouver.
        ActivitySettingLocation location = openRow(settings, 1, ActivitySettingLocation.class);
        // OK is enabled only once the current city has loaded.
        waitFor("the current city", () -> location.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("Toronto", text(location, R.id.txt_location));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        location.findViewById(R.id.btn_ok).performClick();
        // OK starts one GPS request; the fix at these coordinates sets city 2 on the server and in
        // prefs, closes the screen and shows the switched toast.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        gpsFix(49.25, -123.1);
        waitFor("the location screen to close", location::isFinishing);
        assertEquals(2, me().locationId);
        assertEquals("2", pref(app, R.string.PROPERTY_LOCATION_ID));
        assertEquals(app.getString(R.string.switched_location), ShadowToast.getTextOfLatestToast());

        // Back on the main screen the city tab loads the new city's posts.
        assertFalse(cityTabTexts().contains("Hello from Vancouver"));
        backToMain(settings);
        waitFor("the city tab to reload", () -> cityTabTexts().contains("Hello from Vancouver"));

        // No fix within 5 s: the city is chosen in the dialog.
        ActivitySettingLocation manual = openRow(openSettings(), 1, ActivitySettingLocation.class);
        waitFor("the current city", () -> manual.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("Vancouver", text(manual, R.id.txt_location));
        manual.findViewById(R.id.btn_ok).performClick();
        // Five seconds with no fix brings up the location dialog.
        elapse(5000);
        View dialog = dialogView(manual, "location");
        Spinner cities = dialog.findViewById(R.id.spn_city);
        waitFor("the cities", cities::isEnabled);
        // After the US radio, index 4 in the spinner is Seattle, which is saved as city 10.
        dialog.findViewById(R.id.rdo_us).performClick();
        cities.setSelection(4);
        assertEquals("Seattle", cities.getSelectedItem());
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("the city to be set", () -> text(manual, R.id.txt_location).equals("Seattle"));
        assertEquals(10, me().locationId);
        assertEquals("10", pref(app, R.string.PROPERTY_LOCATION_ID));
    }

    @Test
    public void locationWaitStopsWhileAwayOrOnASecondOkAndStartsAgainOnReturn() throws Exception {
        main = signInNewUser("me");
        ActivityController<ActivitySettingLocation> screen = startRow(openSettings(), 1, ActivitySettingLocation.class);
        ActivitySettingLocation location = screen.get();
        waitFor("the current city", () -> location.findViewById(R.id.btn_ok).isEnabled());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        location.findViewById(R.id.btn_ok).performClick();
        // A second OK while waiting must not add a request; one GPS request stays registered.
        location.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // Home before a fix: the wait stops, and no dialog comes up while the screen is away.
        screen.pause().stop().saveInstanceState(new Bundle());
        assertEquals(0, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        elapse(6000);
        assertNull(location.getSupportFragmentManager().findFragmentByTag("location"));

        // Back on the screen the wait starts again, and its fix is taken.
        screen.restart().resume();
        // restart and resume register the request again, and a fix taken now still sets city 2.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        gpsFix(49.25, -123.1);
        waitFor("the location screen to close", location::isFinishing);
        assertEquals(2, me().locationId);
    }

    /** The contents of the posts the main screen's city tab holds. */
    private List<String> cityTabTexts() {
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only the feed fragment whose PROPERTY_FEED_TYPE argument is 2 counts as the city
            // tab; other FragmentFeed instances are skipped.
            if (fragment instanceof FragmentFeed && fragment.getArguments().getInt(app.getString(R.string.PROPERTY_FEED_TYPE)) == 2) {
                Adapter posts = ((ListView) fragment.getView().findViewById(R.id.list_feed)).getAdapter();
                for (int i = 0; i < posts.getCount(); i++) {
                    Object item = posts.getItem(i);
                    // Items that are not PostData are skipped.
                    if (item instanceof PostData) texts.add(((PostData) item).getContent());
                }
            }
        }
        return texts;
    }

    @Test
    public void couponCreditsKeysOnceAndRejectsEmptyOrUnknownCodes() throws Exception {
        main = signInNewUser("me");
        ActivitySettings settings = openSettings();
        ActivitySettingCoupon coupon = openRow(settings, 2, ActivitySettingCoupon.class);
        EditText code = coupon.findViewById(R.id.txt_coupon);
        View error = coupon.findViewById(R.id.txt_error);
        View ok = coupon.findViewById(R.id.btn_ok);

        for (String tried : new String[] {"", "NOSUCHCODE"}) {
            code.setText(tried);
            ok.performClick();
            // Both the empty code and an unknown one must show the error and re-enable OK, so the
            // wait ends only once each request has finished.
            waitFor("the error for '" + tried + "'", () -> error.getVisibility() == View.VISIBLE && ok.isEnabled());
        }
        assertEquals(0, me().keyPoints);

        synchronized (server.state) {
            // The code exists on the server only from here on, worth 5 keys.
            server.state.coupons.put("FIVEKEYS", 5);
        }
        code.setText("FIVEKEYS");
        ok.performClick();
        // Success hides the error as INVISIBLE, clears the field, shows the used toast and credits
        // 5 keys.
        waitFor("the coupon to be used", () -> error.getVisibility() == View.INVISIBLE && ok.isEnabled());
        assertEquals(app.getString(R.string.used_coupon), ShadowToast.getTextOfLatestToast());
        assertEquals("", code.getText().toString());
        assertEquals(5, me().keyPoints);

        // Single use: not again, by this user or by another.
        code.setText("FIVEKEYS");
        ok.performClick();
        waitFor("the error on the second use", () -> error.getVisibility() == View.VISIBLE && ok.isEnabled());
        JSONObject other = call("register", "fbId", "other");
        // Another user trying the same code over HTTP gets an error reply, and me's keys stay at
        // 5.
        assertTrue(call("useCoupon", "lorlebexId", other.getString("lorlebexId"), "lorlebexKey",
                other.getString("lorlebexKey"), "couponCode", "FIVEKEYS").has("error"));
        assertEquals(5, me().keyPoints);

        backToMain(settings);
        ActivitySettings again = openSettings();
        // A fresh settings screen after going back reads the credited total from the server.
        waitFor("the credited keys", () -> text(again, R.id.txt_keys).equals("5"));
    }

    @Test
    public void feedAndMessageNotificationBoxesSaveTheirSettings() throws Exception {
        main = signInNewUser("me");
        ActivitySettings settings = openSettings();
        ActivitySettingFeed feed = openRow(settings, 3, ActivitySettingFeed.class);
        CheckBox commentOther = feed.findViewById(R.id.chk_notificationCommentOther);
        // Both boxes start checked; one click stores "false" at once, checked without waiting.
        assertTrue(commentOther.isChecked());
        commentOther.performClick();
        assertEquals("false", pref(app, R.string.PROPERTY_SETTINGS_NOTIFICATION_COMMENT_OTHER));

        ActivitySettingMessage message = openRow(settings, 4, ActivitySettingMessage.class);
        CheckBox receive = message.findViewById(R.id.chk_receive_notif);
        assertTrue(receive.isChecked());
        receive.performClick();
        assertEquals("false", pref(app, R.string.PROPERTY_SETTINGS_RECEIVE_MESSAGE_NOTIF));

        // Reopened screens read the saved prefs, so both boxes come up unchecked.
        assertFalse(((CheckBox) openRow(settings, 3, ActivitySettingFeed.class).findViewById(R.id.chk_notificationCommentOther)).isChecked());
        assertFalse(((CheckBox) openRow(settings, 4, ActivitySettingMessage.class).findViewById(R.id.chk_receive_notif)).isChecked());
    }

    @Test
    public void manualShowsGuideTermsAndTheGuideOnTheNextStart() throws Exception {
        main = signInNewUser("me");
        ActivitySettingManual manual = openRow(openSettings(), 5, ActivitySettingManual.class);

        manual.findViewById(R.id.btn_guide).performClick();
        View guide = dialogView(manual, "guide");
        // The guide dialog has three pages.
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.pager)).getAdapter().getCount());
        guide.findViewById(R.id.btn_cancel).performClick();
        // pump lets the guide's dismissal finish before the terms dialog opens.
        pump();

        manual.findViewById(R.id.btn_terms).performClick();
        View terms = dialogView(manual, "terms");
        // Opened from the manual, the terms dialog hides its agreement box and OK is enabled at
        // once.
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.chk_termsAgreement1).getVisibility());
        assertTrue(terms.findViewById(R.id.btn_ok).isEnabled());
        terms.findViewById(R.id.btn_ok).performClick();
        pump();
        assertNull(manual.getSupportFragmentManager().findFragmentByTag("terms"));

        // The main screen shows its guide only on the first start, or again when the box is set.
        manual.findViewById(R.id.chk_showGuide).performClick();
        // The box stores "true"; a new launch through the splash reaches main after 3 s, and main
        // must show the guide again.
        assertEquals("true", pref(app, R.string.PROPERTY_SETTINGS_SHOW_GUIDE));
        ActivitySplash splash = launch().get();
        elapse(3000);
        ActivityMain next = Robolectric.buildActivity(ActivityMain.class, waitForStarted(splash, ActivityMain.class)).setup().get();
        dialogView(next, "guide");
    }

    @Test
    public void termsRecreatedOnADetailsPageShowOneAgreementPage() throws Exception {
        main = signInNewUser("me");
        ActivityController<ActivitySettingManual> manual = startRow(openSettings(), 5, ActivitySettingManual.class);
        manual.get().findViewById(R.id.btn_terms).performClick();
        // Opens the first details page inside the terms dialog before the screen is recreated.
        dialogView(manual.get(), "terms").findViewById(R.id.txt_viewDetails1).performClick();
        pump();

        manual.recreate();                                              // e.g. a language change
        View terms = dialogView(manual.get(), "terms");
        pump();
        // After recreation frame_terms holds exactly one child and the first details link is
        // visible, so the dialog is back on a single agreement page.
        assertEquals(1, ((ViewGroup) terms.findViewById(R.id.frame_terms)).getChildCount());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.txt_viewDetails1).getVisibility());
        // The second details page still opens, and back then OK closes the dialog.
        terms.findViewById(R.id.txt_viewDetails2).performClick();
        pump();
        assertEquals(app.getString(R.string.terms_details2), ((TextView) terms.findViewById(R.id.txt_termsDetails)).getText().toString());
        terms.findViewById(R.id.btn_back).performClick();
        terms.findViewById(R.id.btn_ok).performClick();
        pump();
        assertNull(manual.get().getSupportFragmentManager().findFragmentByTag("terms"));
    }

    @Test
    public void feedbackMailChecksTheFieldsThenTheServerKeepsIt() throws Exception {
        main = signInNewUser("me");
        ActivitySettingEmail mail = openRow(openSettings(), 6, ActivitySettingEmail.class);
        EditText from = mail.findViewById(R.id.txt_emailFrom);
        EditText message = mail.findViewById(R.id.txt_emailMessage);
        // Each row is sender, message and the name of the expected error string: a malformed
        // address, an address with a leading space, and a one-letter message between spaces.
        String[][] bad = {{"not-an-address", "Hello there", "error_no_email_from"},
                {" me@example.com", "Hello there", "error_no_email_from"},
                {"me@example.com", " x ", "error_no_email_message"}};
        for (String[] tried : bad) {
            from.setText(tried[0]);
            message.setText(tried[1]);
            mail.findViewById(R.id.btn_send).performClick();
            // The name is turned into its id with getIdentifier; the error is checked without
            // waiting, so these checks happen on the device.
            assertEquals(app.getString(app.getResources().getIdentifier(tried[2], "string", app.getPackageName())),
                    text(mail, R.id.txt_error));
        }

        from.setText("me@example.com");
        // The surrounding spaces are stripped before the server stores the message, as the stored
        // copy shows.
        message.setText("  Great app, thanks!  ");
        mail.findViewById(R.id.btn_send).performClick();
        waitFor("the screen to close", mail::isFinishing);
        assertEquals(app.getString(R.string.successfully_send_email), ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            // Exactly one email is stored, from the valid send, so none of the rejected tries
            // reached the server.
            assertEquals(1, server.state.emails.size());
            assertEquals("me@example.com", server.state.emails.get(0).from);
            assertEquals("Great app, thanks!", server.state.emails.get(0).message);
            assertEquals(me().id, server.state.emails.get(0).userId);
        }
    }
}
