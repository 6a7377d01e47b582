/*
 * Drives the app's random 1:1 chat under Robolectric against a stub server whose state the tests
 * read directly, under a lock on server.state. Partner plays a second user purely through HTTP
 * calls and a push queue polled by registration id, so a test can set up a match from the other
 * side. The app side is signed in through the base class, and searching checks the 1:1 button's
 * look. Most tests follow one order: make the app user active and searching, make a Partner
 * search, answer its chatRequest push, then watch the app's countdown dialog and the chat screen
 * it starts.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.lorlebex.dto.Comment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.State;

/** Random 1:1 chat: the 1:1 button, matching, the countdown, the chat, a decline, the matching rules. */
public class RandomChatTest extends AppTestBase {

    /** Another user's app over HTTP, with its own push registration. */
    private static final class Partner {
        /**
         * The server-assigned id and key sign every send; gcmId is the push registration that take
         * polls.
         */
        final String id, key, gcmId;
        /**
         * Pushes already polled but not yet claimed by a take of their type, kept so a poll that
         * returns several types loses none.
         */
        final List<JSONObject> pushes = new ArrayList<>();

        /**
         * Registers a push id first so the account is created with it; active=false leaves the
         * user registered but unavailable for random chat, which onlySearchingActiveOthersMatch
         * relies on.
         */
        Partner(String fbId, boolean active) throws Exception {
            gcmId = gcm("register", "senderId", "100000000001").getString("registrationId");
            JSONObject reg = call("register", "fbId", fbId, "fbName", "P" + fbId, "fbGender", "female", "gcmId", gcmId);
            id = reg.getString("lorlebexId");
            key = reg.getString("lorlebexKey");
            if (active) send("setRandomChatActive", "isActive", "1");
        }

        /**
         * Puts the four credential entries before the caller's pairs, e.g.
         * send("searchRandomChat") passes only lorlebexId, id, lorlebexKey, key; order is kept so
         * call reads alternating names and values.
         */
        JSONObject send(String name, String... keyValues) throws Exception {
            String[] all = new String[keyValues.length + 4];
            all[0] = "lorlebexId"; all[1] = id; all[2] = "lorlebexKey"; all[3] = key;
            System.arraycopy(keyValues, 0, all, 4, keyValues.length);
            return call(name, all);
        }

        /** Drains the queue into pushes; the first push of the type, taken out, or null. */
        JSONObject take(String type) {
            // take declares no checked exception, so it can be used inside the lambda that await
            // hands to waitFor; a failed poll fails the test instead.
            try {
                JSONArray got = gcm("poll", "registrationId", gcmId).getJSONArray("messages");
                for (int i = 0; i < got.length(); i++) pushes.add(got.getJSONObject(i));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            for (JSONObject p : pushes) {
                if (type.equals(p.optString("type"))) {
                    // Removing inside the for-each works only because the loop returns right
                    // after; carrying on would throw ConcurrentModificationException.
                    pushes.remove(p);
                    return p;
                }
            }
            // null when no push of that type has come yet; pushes of other types stay queued for
            // later takes.
            return null;
        }

        JSONObject await(String type) {
            // A one-element array lets the lambda hand back the push it took; a second take would
            // miss it, since take removes it.
            JSONObject[] found = new JSONObject[1];
            waitFor("a " + type + " push to " + id, () -> (found[0] = take(type)) != null);
            return found[0];
        }

        /** Answers its chat request as its app does while searching. */
        JSONObject accept() throws Exception {
            // Waits for the request, then answers with chatAction 1 and both sides marked
            // searching, echoing the partner id from the request; the reply carries the chatId and
            // chatIcon that tests read.
            JSONObject request = await("chatRequest");
            return send("respondRandomChat", "chatPartnerId", request.getString("chatPartnerId"),
                    "chatSearching", "1", "chatPartnerSearching", "1", "chatAction", "1");
        }
    }

    private static State.User user(String fbId) {
        // Reads the server's user under the same lock used around every state access in these
        // tests.
        synchronized (server.state) {
            return server.state.userByFbId(fbId);
        }
    }

    /** The 1:1 button's look: the pulsing back while searching, the spinning icon while idle. */
    private static boolean searching(android.app.Activity screen) {
        View back = screen.findViewById(R.id.img_chat_1on1_back), icon = screen.findViewById(R.id.icon_chat_1on1);
        // Searching means the back image is visible and animated while the icon is hidden.
        boolean on = back.getVisibility() == View.VISIBLE && back.getAnimation() != null && icon.getVisibility() != View.VISIBLE;
        // Rejects mixed looks: when not searching, the icon must be visible and animated with the
        // back unanimated, so a half-switched button fails here instead of reading as idle.
        assertTrue(on || (icon.getVisibility() == View.VISIBLE && icon.getAnimation() != null && back.getAnimation() == null));
        return on;
    }

    /** The app user, signed in, active and reachable by push on the server. */
    private ActivityMain activeUser(String fbId) throws Exception {
        ActivityMain main = signInNewUser(fbId);
        // Signing in alone is not enough for a match: the server must hold the user as active with
        // a non-empty push id, or a partner's search cannot reach the app.
        waitFor("the user to be active", () -> user(fbId).active && !user(fbId).gcmId.isEmpty());
        return main;
    }

    /** The same, searching after a tap on the 1:1 button. */
    private ActivityMain searchingUser(String fbId) throws Exception {
        ActivityMain main = activeUser(fbId);
        // Checks idle first so the tap is shown to switch the look; the later wait matters because
        // a partner searching before the server has the flag would find no one.
        assertFalse(searching(main));
        main.findViewById(R.id.layout_chat_1on1).performClick();
        assertTrue(searching(main));
        waitFor("the search to reach the server", () -> user(fbId).searching);
        return main;
    }

    private static List<String> comments(FragmentActivity activity) {
        // Items that are not Comment are skipped, so only message texts are returned.
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Comment) texts.add(((Comment) adapter.getItem(i)).getContent());
        }
        return texts;
    }

    @Test
    public void oneOnOneButtonStartsAndStopsTheSearch() throws Exception {
        ActivityMain main = searchingUser("100");
        // The settings screen has the button too and shows the same search; its tap stops it.
        main.findViewById(R.id.btn_settings).performClick();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                waitForStarted(main, ActivitySettings.class)).setup().get();
        assertTrue(searching(settings));
        // The look changes at once on the tap, but the server's flag only after the request, hence
        // the wait that follows.
        settings.findViewById(R.id.img_chat_1on1).performClick();
        assertFalse(searching(settings));
        waitFor("the search to stop on the server", () -> !user("100").searching);
    }

    @Test
    public void searchAfterTheAppIsRestoredIntoTheComposeScreenIsTheUsers() throws Exception {
        activeUser("150");
        // A new process restores the compose screen first, then the main screen behind it.
        clearStatic(RandomChatListenerSingleton.class, "mInstance");
        Robolectric.buildActivity(ActivityCompose.class).setup();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
        main.findViewById(R.id.layout_chat_1on1).performClick();
        waitFor("the search to reach the server", () -> user("150").searching);
    }

    @Test
    public void matchCountsDownThenChatsBothWays() throws Exception {
        Partner partner = new Partner("200", true);
        ActivityMain main = searchingUser("100");
        // The partner searches after the app already is, so the server pairs them; the letter and
        // color ids in the partner's reply must equal those the app is given for its partner.
        partner.send("searchRandomChat");
        JSONObject partnerSide = partner.accept();
        JSONObject partnerIcon = partnerSide.getJSONObject("chatIcon");
        int chatId = partnerSide.getInt("chatId");

        // The countdown dialog comes first and the search look is already off; the chat screen is
        // started only after it.
        dialogView(main, "chatTransition");
        assertFalse(searching(main));
        Intent open = waitForStarted(main, ActivityChat.class);
        assertEquals(chatId, open.getIntExtra(app.getString(R.string.PROPERTY_CHAT_ID), 0));
        assertEquals(partnerIcon.getInt("chatLetterId"), open.getIntExtra(app.getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), -1));
        assertEquals(partnerIcon.getInt("chatColorId"), open.getIntExtra(app.getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), -1));

        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, open).setup().get();
        assertNotNull(((ImageView) chat.findViewById(R.id.img_partnerIcon)).getDrawable());
        assertNull("nothing serves the billing bind", chat.mService);
        // First chat open: the one-chat tutorial.
        dialogView(chat, "guide").findViewById(R.id.btn_cancel).performClick();

        ((EditText) chat.findViewById(R.id.txt_comment)).setText("hi there");
        chat.findViewById(R.id.btn_send).performClick();
        // The app's message reaches the partner as a push of type chat carrying the text.
        assertEquals("hi there", partner.await("chat").getString("commentContent"));

        // Every value goes as a string, hence "" + chatId; the partner's own letter and color ids
        // come from the icon the server gave it.
        partner.send("comment", "chatId", "" + chatId, "chatType", "2", "commentOwner", "false", "fbGender", "female",
                "commentLetter", partnerIcon.getString("chatLetterId"), "commentColor", partnerIcon.getString("chatColorId"),
                "commentUpdatedOn", "0", "commentContent", "hello back");
        waitFor("the partner's comment in the chat", () -> comments(chat).contains("hello back"));
        assertTrue(comments(chat).contains("hi there"));

        // Opened again later: no tutorial. The 1:1 search runs on; a match found now counts down here.
        chat.finish();
        main.findViewById(R.id.img_chat_1on1).performClick();
        ActivityChat again = Robolectric.buildActivity(ActivityChat.class, open).setup().get();
        // pump lets pending dialog work run, so an absent guide is really absent and not merely
        // not shown yet.
        pump();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("guide"));
        // A third user searching now is matched with the app; the countdown shows on the chat
        // screen in front, which then starts another chat screen.
        new Partner("300", true).send("searchRandomChat");
        dialogView(again, "chatTransition");
        waitForStarted(again, ActivityChat.class);
    }

    @Test
    public void declineEndsTheDeclinersSearchAndLeavesTheOtherSearching() throws Exception {
        Partner partner = new Partner("200", true);
        partner.send("searchRandomChat");
        ActivityMain main = activeUser("100");
        // The tap reaches the server; the app's looper is not pumped meanwhile, so the partner answers first.
        main.findViewById(R.id.layout_chat_1on1).performClick();
        JSONObject request = null;
        // Polls up to 200 times at 50 ms, about 10 s, without pump, so the app's looper stays
        // still while the partner answers.
        for (int i = 0; i < 200 && (request = partner.take("chatRequest")) == null; i++) Thread.sleep(50);
        assertNotNull("the partner's chat request", request);
        // chatAction 0 declines; the decliner's search flag is checked straight after, without
        // waiting.
        partner.send("respondRandomChat", "chatPartnerId", request.getString("chatPartnerId"),
                "chatSearching", "1", "chatPartnerSearching", "1", "chatAction", "0");
        assertFalse(user("200").searching);
        // One second of elapsed time lets the app handle the outcome; it must still look and be
        // searching.
        elapse(1000);
        assertTrue(searching(main));
        assertTrue(user("100").searching);

        // Still searching: the next searcher is matched with the app, which counts down.
        Partner next = new Partner("300", true);
        next.send("searchRandomChat");
        dialogView(main, "chatTransition");
        // accept returns the new chat's id, which must be positive.
        assertTrue(next.accept().getInt("chatId") > 0);
    }

    @Test
    public void screenRecreatedDuringTheCountdownOpensTheChatOnce() throws Exception {
        Partner partner = new Partner("200", true);
        ActivityMain main = searchingUser("100");
        partner.send("searchRandomChat");
        partner.accept();
        dialogView(main, "chatTransition");
        main.recreate();
        waitForStarted(main, ActivityChat.class);
        // Pumps for 6 s of wall time so any further chat start would have happened, then drains
        // every remaining started intent; none may be ActivityChat.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) pump();
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals("a second chat", ActivityChat.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The offer dialogs' arguments: the app user and a partner id. */
    private Bundle offer(String fbId, String partnerId) {
        Bundle args = new Bundle();
        // Id and key come from the server's record of the user, the same credentials the app
        // signed in with.
        args.putInt(app.getString(R.string.PROPERTY_LORLEBEX_ID), user(fbId).id);
        args.putString(app.getString(R.string.PROPERTY_LORLEBEX_KEY), user(fbId).key);
        args.putString(app.getString(R.string.PROPERTY_CHAT_PARTNER_ID), partnerId);
        return args;
    }

    @Test
    public void offersAnsweredOrClosedSendNoDeclineOfTheirOwnAndTheBreakClosesBeforeItsKeyCountFails() throws Exception {
        ActivityMain main = activeUser("100");
        // Taken before the dialogs so it sees all their calls; entries read as "name args" when
        // sent and "done name" when finished.
        List<String> requests = requests();
        String respond = app.getString(R.string.server_respondRandomChat);
        DialogChatFound found = new DialogChatFound();
        found.setArguments(offer("100", "7"));
        found.show(main.getSupportFragmentManager(), "chatFound");
        DialogChatRequest request = new DialogChatRequest();
        request.setArguments(offer("100", "8"));
        request.show(main.getSupportFragmentManager(), "chatRequest");
        dialogView(main, "chatFound");
        // Both dialogs are up at once; the chatRequest one is kept to read its timer and press OK.
        View offer = dialogView(main, "chatRequest");
        TextView timer = offer.findViewById(R.id.txt_timer);

        // One offer is closed with the back key; the other is accepted at 0:00, and its answer comes
        // (as from a slow server) after the countdown's end.
        found.getDialog().onBackPressed();
        // Pumps until the timer reads 0:00, giving up after 20 s of wall time.
        for (long end = System.currentTimeMillis() + 20000; !"0:00".contentEquals(timer.getText())
                && System.currentTimeMillis() < end; ) pump();
        offer.findViewById(R.id.btn_ok).performClick();
        Thread.sleep(1500);
        waitFor("the accept's answer", () -> requests.contains("done " + respond));
        // Another 1.5 s of pumping gives any late decline time to be sent before counting.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) pump();
        List<String> answers = requests.stream().filter(l -> l.startsWith(respond + " ")).collect(Collectors.toList());
        // Exactly one respondRandomChat call across both dialogs, and it is the accept; the list
        // is the failure message.
        assertEquals(answers.toString(), 1, answers.size());
        assertTrue(answers.get(0).contains("chatAction=1"));

        // The break dialog, closed before its key count fails.
        DialogChatBreak pause = new DialogChatBreak();
        // An empty partner id, as the break dialog has no partner.
        pause.setArguments(offer("100", ""));
        // With the server down the dialog's key-count request fails; it is shown and closed at
        // once, and the wait shows the failed request was still seen through to done after the
        // close.
        stopServer();
        showNow(main, pause, "chatBreak");
        closeNow(main, "chatBreak");
        waitFor("the key count's failure", () -> requests.contains("done " + app.getString(R.string.server_getKeyPoints)));
    }

    @Test
    public void onlySearchingActiveOthersMatch() throws Exception {
        Partner a = new Partner("1", true);
        Partner idle = new Partner("2", true);
        Partner away = new Partner("3", false);
        a.send("searchRandomChat");
        // Searching twice while alone must not pair the user with itself.
        a.send("searchRandomChat");
        // away searches while inactive and idle never searches, so neither can be matched yet.
        away.send("searchRandomChat");
        assertNull("no self-match, none with the inactive or the non-searching", a.take("chatRequest"));
        assertNull(idle.take("chatRequest"));
        assertNull(away.take("chatRequest"));

        // Becoming active while searching lets away match a, the other searcher; both pushes are
        // checked without waiting, and idle still gets none.
        away.send("setRandomChatActive", "isActive", "1");
        assertEquals(a.id, away.take("chatRequest").getString("chatPartnerId"));
        assertEquals(away.id, a.take("chatRequest").getString("chatPartnerId"));
        assertNull(idle.take("chatRequest"));
    }
}
