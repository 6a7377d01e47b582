/*
 * Robolectric tests for the app user's "my chats" screens (ActivityMyChat with its friend request,
 * report and chat title dialogs, and FragmentMyChat hosted on its own), while the other users act
 * by calling the stub server over HTTP through call(). One group of helpers plays those other
 * users: it registers them, makes a friend request from the app user's room comment, and matches
 * random chats. Another group drives the app user's screens and finds rows in the expandable list,
 * where group 0 holds friend requests and group 1 the chats, as the tests use them. Each test
 * builds server state, acts on a screen, then polls with waitFor until the view or server.state
 * matches. Every read or change of server.state here sits inside synchronized (server.state).
 */
package com.lorlebex.lorlebex;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.State;

/** My chats (ActivityMyChat, DialogRequest, DialogChatTitle): the other users act over HTTP. */
public class MyChatTest extends AppTestBase {

    // ---- the other users, as their apps would call the server ----

    private static String[] user(String fbId) throws Exception {
        // register answers with the id and key that every later call passes as lorlebexId and
        // lorlebexKey; tests call user again for an fbId already used (user("fbB") after
        // randomChat), and the credentials it returns then act as that same user.
        JSONObject r = call("register", "fbId", fbId, "fbGender", "female");
        return new String[] {r.getString("lorlebexId"), r.getString("lorlebexKey")};
    }

    /** The other user reads global room 1101, picks the app user's comment and asks for friendship (a key credited). */
    private static int requestFrom(String fbId, String title) throws Exception {
        String[] u = user(fbId);
        // Takes the first entry of room 1101 as the app user's comment, so commentInRoom must have
        // run first and be the room's only comment.
        JSONArray room = call("chat", "lorlebexId", u[0], "lorlebexKey", u[1], "chatId", "1101", "chatLoadAll", "0")
                .getJSONArray("chat");
        // The key is credited straight on the server state so requestFriend can take its one-key
        // cost; with no key the server answers with an error instead of friendRequestId and getInt
        // would throw.
        synchronized (server.state) {
            server.state.userByFbId(fbId).keyPoints += 1;
        }
        // The returned id is the key into server.state.requests that requestStatus reads.
        return call("requestFriend", "lorlebexId", u[0], "lorlebexKey", u[1], "fbGender", "female",
                "commentId", room.getJSONObject(0).getString("commentId"), "friendRequestTitle", title,
                "friendRequestMessage", "Loved your comment", "purchaseType", "0").getInt("friendRequestId");
    }

    /** A random match between the two, accepted by the first, over HTTP as their apps would. */
    private static void matched(String[] me, String[] other) throws Exception {
        // Both users go active and search, then the first accepts with chatAction 1 naming the
        // other as partner, which leaves them a shared chat.
        for (String[] u : new String[][] {me, other}) {
            call("setRandomChatActive", "lorlebexId", u[0], "lorlebexKey", u[1], "isActive", "1");
            call("searchRandomChat", "lorlebexId", u[0], "lorlebexKey", u[1]);
        }
        call("respondRandomChat", "lorlebexId", me[0], "lorlebexKey", me[1], "chatAction", "1", "chatPartnerId", other[0]);
    }

    // ---- the app user's screens ----

    /** The app user writes in global room 1101 through the room grid and the room. */
    private static void commentInRoom(ActivityMain main) {
        // Main is paused by hand because the grid and room are built by Robolectric rather than
        // started through Android; callActivityOnResume at the end undoes it.
        getInstrumentation().callActivityOnPause(main);
        main.findViewById(R.id.layout_globalFeed).performClick();
        // waitForStarted returns the Intent that the click started; buildActivity with it and
        // setup() runs the new screen through create, start and resume.
        ActivityController<ActivityGlobalChatGrid> grid = Robolectric.buildActivity(ActivityGlobalChatGrid.class,
                waitForStarted(main, ActivityGlobalChatGrid.class)).setup();
        grid.get().findViewById(R.id.btn_chat1).performClick();
        ActivityController<ActivityGlobalChat> room = Robolectric.buildActivity(ActivityGlobalChat.class,
                waitForStarted(grid.get(), ActivityGlobalChat.class)).setup();
        ((EditText) room.get().findViewById(R.id.txt_comment)).setText("Hello everyone");
        room.get().findViewById(R.id.btn_send).performClick();
        // Expects exactly one comment on the server, so no other comment may exist before this
        // call.
        waitFor("the comment", () -> {
            synchronized (server.state) {
                return server.state.comments.size() == 1;
            }
        });
        // The room is torn down before the grid that opened it, and only then is main resumed.
        room.pause().stop().destroy();
        grid.pause().stop().destroy();
        getInstrumentation().callActivityOnResume(main);
    }

    /** My chats over the main screen, which Android pauses. */
    private static ActivityController<ActivityMyChat> myChats(ActivityMain main) {
        // The click comes before the pause, matching Android pausing main once the new screen
        // starts.
        main.findViewById(R.id.btn_myChat).performClick();
        getInstrumentation().callActivityOnPause(main);
        return Robolectric.buildActivity(ActivityMyChat.class, waitForStarted(main, ActivityMyChat.class)).setup();
    }

    /** A random chat: the app user taps 1:1, the other user searches too; after the countdown ActivityChat opens. */
    private static Intent randomChat(ActivityMyChat my, String fbId) throws Exception {
        // The app user's tap starts that user's search; the other user searches over HTTP;
        // elapse(6000) lets the countdown run out so the screen starts ActivityChat, whose Intent
        // is returned.
        my.findViewById(R.id.img_chat_1on1).performClick();
        String[] u = user(fbId);
        call("setRandomChatActive", "lorlebexId", u[0], "lorlebexKey", u[1], "isActive", "1");
        call("searchRandomChat", "lorlebexId", u[0], "lorlebexKey", u[1]);
        elapse(6000);
        return waitForStarted(my, ActivityChat.class);
    }

    private static ExpandableListView list(Activity my) {
        return (ExpandableListView) my.findViewById(R.id.exp_my_chat);
    }

    private static int count(Activity my, int group) {
        return list(my).getExpandableListAdapter().getChildrenCount(group);
    }

    /**
     * The flat position counts group header rows as well as children, so it differs from the child
     * index.
     */
    private static int flat(Activity my, int group, int child) {
        return list(my).getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    /** The row of a child once the list has laid it out. */
    private static View row(Activity my, int group, int child) {
        // A child's view index is its flat position minus the first visible position; the looper
        // is idled 20 ms per look until that view exists, so the returned row is not null.
        ExpandableListView list = list(my);
        waitFor("row " + group + "/" + child, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildAt(flat(my, group, child) - list.getFirstVisiblePosition()) != null;
        });
        return list.getChildAt(flat(my, group, child) - list.getFirstVisiblePosition());
    }

    private static void tap(Activity my, int group, int child) {
        // Passes the row, flat position and item id just as a real tap on the list would.
        int position = flat(my, group, child);
        list(my).performItemClick(row(my, group, child), position, list(my).getItemIdAtPosition(position));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String iconName(Activity a, Drawable d) {
        // Works only for drawables the shadow knows were created from a resource id; the entry
        // name is the resource's file name without extension.
        return a.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    private static String requestStatus(int id) {
        // The status strings asserted here are "pending", "accepted", "declined" and "reported".
        synchronized (server.state) {
            return server.state.requests.get(id).status;
        }
    }

    // ---- jobs ----

    @Test
    public void friendRequestArrivesWithItsBannerAndShowsInTheListAndDialog() throws Exception {
        // Comments in the room first, so that other users have a comment to answer with a friend
        // request.
        ActivityMain main = signInNewUser("fbA");
        commentInRoom(main);
        ActivityMyChat my = myChats(main).get();
        // Waits for both groups to exist, then checks that no request is listed yet.
        waitFor("both groups", () -> list(my).getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(0, count(my, 0));

        // Frames run here only as the clock moves, 10 ms a look (by default every frame of the
        // banner's endless bounce moves the clock on, so its 3 s are gone within one pump).
        ShadowChoreographer.setPaused(true);
        // The request arrives while my chats is open; the banner is found by polling, not by
        // reloading the screen.
        requestFrom("fbB", "Coffee?");
        View banner = my.findViewById(R.id.btn_friendNotification);
        waitFor("the friend banner", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return banner.getVisibility() == View.VISIBLE;
        });
        // Tapping the banner, then unpausing frames and moving 250 ms on, lets the list pick up
        // the new request.
        banner.performClick();
        ShadowChoreographer.setPaused(false);
        elapse(250);
        waitFor("the request in the list", () -> count(my, 0) == 1);
        View row = row(my, 0, 0);
        assertEquals("Coffee?", text(row, R.id.txt_title));
        assertEquals("Loved your comment", text(row, R.id.txt_message));
        assertEquals("icon_frienddefault2", iconName(my, ((ImageView) row.findViewById(R.id.img_icon)).getDrawable()));

        tap(my, 0, 0);
        View dialog = dialogView(my, "friendRequest");
        // The dialog shows the app user's key count, which is 0 because requestFrom credited only
        // the asking user.
        waitFor("the key points", () -> text(dialog, R.id.txt_keys).equals("0"));
        assertEquals("Coffee?", text(dialog, R.id.txt_title));
        assertEquals("Loved your comment", text(dialog, R.id.txt_message));
        assertEquals("icon_frienddefault2", iconName(my, ((ImageView) dialog.findViewById(R.id.img_icon)).getDrawable()));
    }

    @Test
    public void acceptCostsAKeyThenOpensTheFriendChatAndTheRequestLeaves() throws Exception {
        ActivityMain main = signInNewUser("fbA");
        commentInRoom(main);
        int request = requestFrom("fbB", "Coffee?");
        ActivityController<ActivityMyChat> controller = myChats(main);
        ActivityMyChat my = controller.get();
        waitFor("the request", () -> count(my, 0) == 1);

        // no keys: refused, the request stays
        tap(my, 0, 0);
        dialogView(my, "friendRequest").findViewById(R.id.btn_accept).performClick();
        waitFor("the refusal", () -> my.getString(R.string.error_no_keys).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", requestStatus(request));
        // Pausing and resuming reloads the list; after 500 ms the request is still there and no
        // screen was started.
        controller.pause().resume();
        elapse(500);
        assertEquals(1, count(my, 0));
        assertNull(shadowOf(my).getNextStartedActivity());

        // One key for the app user, so the second accept can pay for the friend chat.
        synchronized (server.state) {
            server.state.userByFbId("fbA").keyPoints += 1;
        }
        tap(my, 0, 0);
        dialogView(my, "friendRequest").findViewById(R.id.btn_accept).performClick();
        Intent chat = waitForStarted(my, ActivityChat.class);
        int chatId;
        // After the accept the single key is spent (1 to 0) and the request's chat is a friend
        // chat.
        synchronized (server.state) {
            chatId = server.state.requests.get(request).chatId;
            assertEquals(0, server.state.userByFbId("fbA").keyPoints);
            assertEquals(State.KIND_FRIEND, server.state.chats.get(chatId).kind);
        }
        assertEquals("accepted", requestStatus(request));
        // The chat opens under the request's title and without a timer; the default true makes the
        // false reading a value the screen set.
        assertEquals(chatId, chat.getIntExtra(my.getString(R.string.PROPERTY_CHAT_ID), 0));
        assertEquals("Coffee?", chat.getStringExtra(my.getString(R.string.PROPERTY_CHAT_TITLE)));
        assertFalse(chat.getBooleanExtra(my.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), true));

        // back from the chat: the request has left, the friend chat is listed under its title
        controller.pause().resume();
        waitFor("the friend chat", () -> count(my, 0) == 0 && count(my, 1) == 1);
        assertEquals("Coffee?", text(row(my, 1, 0), R.id.txt_title));
    }

    @Test
    public void declineRemovesTheRequestAndReportRemovesItAndReportsIt() throws Exception {
        ActivityMain main = signInNewUser("fbA");
        commentInRoom(main);
        int first = requestFrom("fbB", "First");
        int second = requestFrom("fbC", "Second");
        ActivityMyChat my = myChats(main).get();
        waitFor("two requests", () -> count(my, 0) == 2);
        // The newer request, "Second", is listed first.
        assertEquals("Second", text(row(my, 0, 0), R.id.txt_title));

        tap(my, 0, 0);
        dialogView(my, "friendRequest").findViewById(R.id.btn_decline).performClick();
        waitFor("one request left", () -> count(my, 0) == 1);
        assertEquals("declined", requestStatus(second));
        assertEquals("First", text(row(my, 0, 0), R.id.txt_title));

        tap(my, 0, 0);
        dialogView(my, "friendRequest").findViewById(R.id.btn_report).performClick();
        // Choosing report removes the request at once and marks it reported, before the report
        // itself is sent.
        View report = dialogView(my, "report");
        waitFor("no request left", () -> count(my, 0) == 0);
        assertEquals("reported", requestStatus(first));
        report.findViewById(R.id.rdo_report1).performClick();
        report.findViewById(R.id.btn_report).performClick();
        waitFor("the report", () -> {
            synchronized (server.state) {
                return server.state.reports.size() == 1;
            }
        });
        synchronized (server.state) {
            // Report type 2 with the request id as its target.
            assertEquals(2, server.state.reports.get(0).type);
            assertEquals(first, server.state.reports.get(0).id);
        }
    }

    @Test
    public void serverGoneTheRequestDialogGivesItsButtonsBackAndDialogsClosedBeforeAFailureStayClosed() throws Exception {
        ActivityMain main = signInNewUser("fbA");
        commentInRoom(main);
        requestFrom("fbB", "Coffee?");
        ActivityMyChat my = myChats(main).get();
        waitFor("the request", () -> count(my, 0) == 1);
        // requests() logs the server calls; times counts the "done <path>" entries, including
        // failed ones.
        List<String> requests = requests();
        String keys = app.getString(R.string.server_getKeyPoints), respond = app.getString(R.string.server_respondRequest);
        // From here every call to the server fails.
        stopServer();

        // Closed before its key count fails.
        tap(my, 0, 0);
        // Makes the dialog attached before closeNow removes it, so its key count request has
        // started.
        my.getSupportFragmentManager().executePendingTransactions();
        closeNow(my, "friendRequest");
        // The test passes if the failure arriving after the close does nothing harmful to the
        // closed dialog.
        waitFor("the key count's failure", () -> times(requests, "done " + keys) == 1);

        // A failed answer gives the buttons back; closed (back key) before the next one fails.
        tap(my, 0, 0);
        View dialog = dialogView(my, "friendRequest");
        dialog.findViewById(R.id.btn_decline).performClick();
        // While the answer is pending, the dialog's close button is disabled.
        assertFalse(dialog.findViewById(R.id.btn_close).isEnabled());
        waitFor("the decline's failure", () -> times(requests, "done " + respond) == 1);
        // After the failure the buttons are enabled again and the spinner is hidden.
        assertTrue(dialog.findViewById(R.id.btn_close).isEnabled());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.prg_loading).getVisibility());
        dialog.findViewById(R.id.btn_accept).performClick();
        closeNow(my, "friendRequest");
        // The accept's failure is the second respond call: decline first, then accept.
        waitFor("the accept's failure", () -> times(requests, "done " + respond) == 2);

        // The chat exit dialog, closed before its key count fails.
        DialogChatExit exit = new DialogChatExit();
        Bundle args = new Bundle();
        args.putInt(app.getString(R.string.PROPERTY_LORLEBEX_ID), ApplicationLifecycleHandler.mLorlebexId);
        args.putString(app.getString(R.string.PROPERTY_LORLEBEX_KEY), ApplicationLifecycleHandler.mLorlebexKey);
        exit.setArguments(args);
        showNow(my, exit, "chatExit");
        closeNow(my, "chatExit");
        // Three key counts: one for each of the two request dialogs opened above, and one for this
        // exit dialog.
        waitFor("the exit dialog's key count failure", () -> times(requests, "done " + keys) == 3);
    }

    @Test
    public void chatsShowPartnerIconLastCommentAndTitlesRenamedPerChat() throws Exception {
        ActivityController<ActivityMyChat> controller = myChats(signInNewUser("fbA"));
        ActivityMyChat my = controller.get();
        // The first random chat is with fbB; its id is kept to comment into it and to check the
        // stored title.
        int chatB = randomChat(my, "fbB").getIntExtra(my.getString(R.string.PROPERTY_CHAT_ID), 0);
        randomChat(my, "fbC");
        String[] b = user("fbB");
        // fbB comments into that chat (chatType 2), so it gets the newest comment.
        call("comment", "lorlebexId", b[0], "lorlebexKey", b[1], "chatId", "" + chatB, "chatType", "2",
                "commentOwner", "false", "fbGender", "female", "commentLetter", "-1", "commentColor", "-1",
                "commentUpdatedOn", "0", "commentContent", "Hi there");
        // Pausing and resuming reloads the list with both chats.
        controller.pause().resume();
        waitFor("two chats", () -> count(my, 1) == 2);
        // the chat with the newest comment comes first, every title is "Anonymous" until renamed
        View first = row(my, 1, 0);
        assertEquals("Anonymous", text(first, R.id.txt_title));
        assertEquals("Hi there", text(first, R.id.txt_lastMessage));
        assertEquals("Anonymous", text(row(my, 1, 1), R.id.txt_title));
        CheckBox box = (CheckBox) first.findViewById(R.id.chk_delete);
        // The partner's icon is a drawable whose resource name ends with "_big".
        assertTrue(iconName(my, box.getButtonDrawable()).endsWith("_big"));

        // long press renames the first chat
        ExpandableListView list = list(my);
        int position = flat(my, 1, 0);
        // The long-click listener is called directly with the row, its flat position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, first, position, list.getItemIdAtPosition(position));
        View dialog = dialogView(my, "chatTitle");
        ((EditText) dialog.findViewById(R.id.edt_chatTitle)).setText("Bea");
        dialog.findViewById(R.id.btn_ok).performClick();
        pump();

        // the rename button renames the first checked chat
        row(my, 1, 1).findViewById(R.id.chk_delete).performClick();
        assertEquals("icon_chkbox_check", iconName(my, ((CheckBox) row(my, 1, 1).findViewById(R.id.chk_delete)).getButtonDrawable()));
        assertTrue(my.findViewById(R.id.btn_rename).isEnabled());
        my.findViewById(R.id.btn_rename).performClick();
        dialog = dialogView(my, "chatTitle");
        ((EditText) dialog.findViewById(R.id.edt_chatTitle)).setText("Cal");
        dialog.findViewById(R.id.btn_ok).performClick();
        pump();

        // titles are kept per chat id across a reload
        controller.pause().resume();
        elapse(500);
        assertEquals("Bea", text(row(my, 1, 0), R.id.txt_title));
        assertEquals("Cal", text(row(my, 1, 1), R.id.txt_title));
        // Titles are saved in shared preferences under PROPERTY_CHAT_TITLE followed by the chat
        // id, e.g. the key ends with chatB's id for "Bea".
        assertEquals("Bea", my.getSharedPreferences(my.getString(R.string.PROPERTY_NAME), 0)
                .getString(my.getString(R.string.PROPERTY_CHAT_TITLE) + chatB, ""));
    }

    @Test
    public void tapOpensTheChatAndDeleteLeavesThePartnerTheLeftMarker() throws Exception {
        ActivityController<ActivityMyChat> controller = myChats(signInNewUser("fbA"));
        ActivityMyChat my = controller.get();
        int chatId = randomChat(my, "fbB").getIntExtra(my.getString(R.string.PROPERTY_CHAT_ID), 0);
        controller.pause().resume();
        waitFor("the chat", () -> count(my, 1) == 1);

        tap(my, 1, 0);
        Intent open = waitForStarted(my, ActivityChat.class);
        // Opening a listed chat passes its id, its "Anonymous" title and the partner's letter from
        // the server's identity for fbB in that chat.
        assertEquals(chatId, open.getIntExtra(my.getString(R.string.PROPERTY_CHAT_ID), 0));
        assertEquals("Anonymous", open.getStringExtra(my.getString(R.string.PROPERTY_CHAT_TITLE)));
        synchronized (server.state) {
            State.Identity partner = server.state.chats.get(chatId).identities.get(server.state.userByFbId("fbB").id);
            assertEquals(partner.letter, open.getIntExtra(my.getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), -1));
        }

        // Banned meanwhile: the server refuses the delete and keeps the chat, and so does the list.
        server.bannedFbIds.add("fbA");
        row(my, 1, 0).findViewById(R.id.chk_delete).performClick();
        assertTrue(my.findViewById(R.id.btn_delete).isEnabled());
        my.findViewById(R.id.btn_delete).performClick();
        waitFor("the refusal", () -> app.getString(R.string.error_server_down).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count(my, 1));
        // Unbanned, the box is toggled twice before the delete is tried again.
        server.bannedFbIds.clear();
        row(my, 1, 0).findViewById(R.id.chk_delete).performClick();
        row(my, 1, 0).findViewById(R.id.chk_delete).performClick();
        my.findViewById(R.id.btn_delete).performClick();
        waitFor("the chat gone", () -> count(my, 1) == 0);
        String[] b = user("fbB");
        // The partner now reads the chat, whose first entry has commentType 1.
        JSONArray partnerView = call("chat", "lorlebexId", b[0], "lorlebexKey", b[1], "chatId", "" + chatId,
                "chatLoadAll", "0").getJSONArray("chat");
        assertEquals(1, partnerView.getJSONObject(0).getInt("commentType"));
        // A reload keeps the deleted chat out of the list.
        controller.pause().resume();
        elapse(500);
        assertEquals(0, count(my, 1));
    }

    @Test
    public void chatListFragmentKeepsARefusedDeleteAndEmptiesWhenTheServerHasNone() throws Exception {
        // Only HTTP here: the app user is registered but not signed in, and two matches give two
        // chats.
        String[] me = user("fbA");
        matched(me, user("fbB"));
        matched(me, user("fbC"));
        // No screen of the app shows FragmentMyChat; a bare activity hosts it.
        FragmentMyChat fragment = new FragmentMyChat();
        Bundle args = new Bundle();
        args.putInt(app.getString(R.string.PROPERTY_LORLEBEX_ID), Integer.parseInt(me[0]));
        args.putString(app.getString(R.string.PROPERTY_LORLEBEX_KEY), me[1]);
        fragment.setArguments(args);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment at once so its view exists on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView chats = fragment.getView().findViewById(R.id.list_my_chat);
        // Waits for both the adapter count and the laid-out rows, since the next step taps
        // getChildAt(0).
        waitFor("two chats", () -> chats.getAdapter().getCount() == 2 && chats.getChildCount() == 2);

        // Banned meanwhile: the server refuses the delete and keeps the chat, and so does the list.
        server.bannedFbIds.add("fbA");
        chats.getChildAt(0).findViewById(R.id.chk_delete).performClick();
        fragment.getView().findViewById(R.id.btn_trash).performClick();
        waitFor("the refusal", () -> app.getString(R.string.error_server_down).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, chats.getAdapter().getCount());

        // Both chats left from another device: back on the list, none is shown.
        server.bannedFbIds.clear();
        // Each chat is deleted over HTTP as from another device, leaving the server with none.
        JSONArray mine = call("getMyChats", "lorlebexId", me[0], "lorlebexKey", me[1]).getJSONArray("chat");
        for (int i = 0; i < mine.length(); i++) {
            call("deleteChat", "lorlebexId", me[0], "lorlebexKey", me[1], "chatId", mine.getJSONObject(i).getString("chatId"));
        }
        // Pausing and resuming the host reloads the fragment's list, which must then be empty.
        host.pause().resume();
        waitFor("no chats", () -> chats.getAdapter().getCount() == 0);
    }

    @Test
    public void barButtonsAndTickerAsTheCodeHasThem() throws Exception {
        ActivityMyChat my = myChats(signInNewUser("fbA")).get();
        String[] b = user("fbB");
        call("comment", "lorlebexId", b[0], "lorlebexKey", b[1], "chatId", "1101", "chatType", "0",
                "commentOwner", "false", "fbGender", "female", "commentLetter", "-1", "commentColor", "-1",
                "commentUpdatedOn", "0", "commentContent", "Hello room");
        // The ticker shows the newest comment of room 1101.
        waitFor("the ticker", () -> text(my.getWindow().getDecorView(), R.id.txt_globalFeed).equals("Hello room"));

        // The 1:1 tap turns on the app user's search flag on the server.
        my.findViewById(R.id.img_chat_1on1).performClick();
        waitFor("searching", () -> {
            synchronized (server.state) {
                return server.state.userByFbId("fbA").searching;
            }
        });
        // The notification button sets the server flag and stores "true" in preferences.
        my.findViewById(R.id.btn_globalChatNotification).performClick();
        waitFor("global notification on", () -> {
            synchronized (server.state) {
                return server.state.userByFbId("fbA").notifyGlobal;
            }
        });
        assertEquals("true", pref(my, R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL));
        my.findViewById(R.id.btn_compose).performClick();
        waitForStarted(my, ActivityCompose.class);
        my.findViewById(R.id.layout_globalFeed).performClick();
        waitForStarted(my, ActivityGlobalChatGrid.class);
        // Settings finishes the screen with result type 4 for the caller.
        my.findViewById(R.id.btn_settings).performClick();
        assertTrue(my.isFinishing());
        assertEquals(4, shadowOf(my).getResultIntent().getIntExtra(my.getString(R.string.PROPERTY_TYPE), 0));
    }
}
