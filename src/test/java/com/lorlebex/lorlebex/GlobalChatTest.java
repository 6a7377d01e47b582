package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlebex.lorlebex.dto.Comment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.State;

/** Global chat: the room grid reached from the main screen's ticker line, and a room's chat. */
public class GlobalChatTest extends AppTestBase {

    // ---- another user's app, over HTTP ----

    /** A second user: registered with its own push id, active, as its app would be. */
    private static final class Peer {
        /**
         * The server's user id and key, kept as strings since every call sends them as form
         * values.
         */
        String id;
        String key;
        String registration;
    }

    private static Peer peer(String fbId) throws Exception {
        Peer p = new Peer();
        p.registration = gcm("register", "senderId", "100000000001").getString("registrationId");
        JSONObject user = call("register", "fbId", fbId, "fbName", "Peer", "fbGender", "female", "over18", "1",
                "gcmId", p.registration);
        p.id = user.getString("lorlebexId");
        p.key = user.getString("lorlebexKey");
        call("setRandomChatActive", "lorlebexId", p.id, "lorlebexKey", p.key, "isActive", "1");
        return p;
    }

    /**
     * Besides returning the room's count, this call moves the peer into that room on the server,
     * as the tests' comments on enter() rely on.
     */
    private static JSONObject enter(Peer p, int room) throws Exception {
        return call("getGlobalChatCount", "lorlebexId", p.id, "lorlebexKey", p.key, "chatGlobal", "" + room);
    }

    /**
     * Posting a comment also places the peer in that room; letter and color are sent as -1 and the
     * server assigns them.
     */
    private static JSONObject say(Peer p, int room, String text) throws Exception {
        return call("comment", "lorlebexId", p.id, "lorlebexKey", p.key, "chatId", "" + room, "chatType", "0",
                "commentOwner", "false", "fbGender", "female", "commentLetter", "-1", "commentColor", "-1",
                "commentUpdatedOn", "0", "commentContent", text);
    }

    /** The peer's pushes of one type, drained from its queue. */
    private static List<JSONObject> pushes(Peer p, String type) throws Exception {
        JSONArray all = gcm("poll", "registrationId", p.registration).getJSONArray("messages");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).optString("type"))) found.add(all.getJSONObject(i));
        }
        return found;
    }

    // ---- the app's screens ----

    /** The screen `from` started, built as Android would bring it up, with `from` going to the back. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // Fails the test if the screen never starts; pausing `from` first matches the order
        // Android uses when a screen goes to the back.
        Intent intent = waitForStarted(from, type);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private ActivityController<ActivityGlobalChatGrid> openGrid(ActivityMain main) {
        // The main screen's ticker line is the way into the grid.
        main.findViewById(R.id.layout_globalFeed).performClick();
        return open(main, ActivityGlobalChatGrid.class);
    }

    private ActivityController<ActivityGlobalChat> openRoom(ActivityMain main, int tile) {
        ActivityGlobalChatGrid grid = openGrid(main).get();
        grid.findViewById(tile).performClick();
        return open(grid, ActivityGlobalChat.class);
    }

    /**
     * Reads the chat fragment's adapter, so it includes comments still waiting for the server, not
     * just rows on screen.
     */
    private static List<Comment> comments(ActivityGlobalChat room) {
        FragmentChat chat = (FragmentChat) room.getSupportFragmentManager().findFragmentById(R.id.fragment_chat);
        List<Comment> list = new ArrayList<>();
        for (int i = 0; i < chat.getListAdapter().getCount(); i++) list.add((Comment) chat.getListAdapter().getItem(i));
        return list;
    }

    private static Comment waitForComment(ActivityGlobalChat room, String text) {
        // A comment still marked loading has not been confirmed, and its letter and color may not
        // be set yet.
        waitFor("the comment " + text, () -> find(comments(room), text) != null && !find(comments(room), text).getIsLoading());
        return find(comments(room), text);
    }

    private static Comment find(List<Comment> comments, String text) {
        // The first comment whose text matches exactly; null if none.
        for (Comment c : comments) if (c.getContent().equals(text)) return c;
        return null;
    }

    private static void send(ActivityGlobalChat room, String text) {
        ((EditText) room.findViewById(R.id.txt_comment)).setText(text);
        room.findViewById(R.id.btn_send).performClick();
    }

    /**
     * A tile holds its title as child 0 and its zero-padded count as child 1.
     */
    private static String tile(ActivityGlobalChatGrid grid, int id, int child) {
        return ((TextView) ((ViewGroup) grid.findViewById(id)).getChildAt(child)).getText().toString();
    }

    private static final int[] TILES = {R.id.btn_chat1, R.id.btn_chat2, R.id.btn_chat3, R.id.btn_chat4,
            R.id.btn_chat5, R.id.btn_chat6, R.id.btn_chat7, R.id.btn_chat8};

    // ---- jobs ----

    @Test
    public void gridShowsEachRoomsTitleAndCountAndOpensTheTappedRoom() throws Exception {
        ActivityMain main = signInNewUser("100");                  // registered into room 1101
        Peer peer = peer("200");
        enter(peer, 1103);
        say(peer, 1101, "anyone in the lounge?");                  // moves the peer back to 1101 ...
        enter(peer, 1103);                                         // ... and on to 1103 again

        ActivityController<ActivityGlobalChatGrid> controller = openGrid(main);
        ActivityGlobalChatGrid grid = controller.get();
        // The total counter is waited on, as it is the last of the counts the grid fills in.
        waitFor("the counts", () -> tile(grid, R.id.btn_chat_count, 1).equals("0002"));
        for (int i = 0; i < 8; i++) {
            assertEquals(State.ROOM_TITLES[i], tile(grid, TILES[i], 0));
            assertEquals(i == 0 || i == 2 ? "0001" : "0000", tile(grid, TILES[i], 1));
            assertEquals(i == 0, grid.findViewById(TILES[i]).isSelected());
        }
        // The ticker line shows the newest comment of the user's room.
        waitFor("the ticker", () -> visibleTexts(grid.findViewById(R.id.txt_globalFeed)).contains("anyone in the lounge?"));

        grid.findViewById(R.id.btn_chat3).performClick();
        ActivityController<ActivityGlobalChat> roomController = open(grid, ActivityGlobalChat.class);
        ActivityGlobalChat room = roomController.get();
        assertEquals("1103", pref(app, R.string.PROPERTY_CHAT_GLOBAL));
        waitFor("the room's title and count", () -> "Movies".equals(((TextView) room.findViewById(R.id.txt_title)).getText().toString())
                && "2".equals(((TextView) room.findViewById(R.id.txt_activeCount)).getText().toString()));
        // Room 3 gets the second global color for its bar.
        assertEquals(app.getResources().getColor(R.color.global_color2),
                ((ColorDrawable) room.findViewById(R.id.layout_actionbar).getBackground()).getColor());

        // Back on the grid: the user is counted in its new room, which is now the selected one.
        room.findViewById(R.id.btn_back).performClick();
        assertTrue(room.isFinishing());
        // The room is destroyed and the grid resumed by hand, as the back press only marks the
        // room finishing.
        roomController.pause().stop().destroy();
        controller.resume();
        waitFor("the counts after the move", () -> tile(grid, R.id.btn_chat3, 1).equals("0002")
                && tile(grid, R.id.btn_chat1, 1).equals("0000") && tile(grid, R.id.btn_chat_count, 1).equals("0002"));
        assertTrue(grid.findViewById(R.id.btn_chat3).isSelected());
        assertFalse(grid.findViewById(R.id.btn_chat1).isSelected());
    }

    /**
     * The grid's bar: the bell sets global notifications on the server and in the preferences; the
     * 1:1 tile starts a search; compose and My Chats start their screens, the latter also
     * finishing the grid.
     */
    @Test
    public void gridBarSwitchesGlobalNotificationsStartsTheSearchAndLeadsOn() throws Exception {
        ActivityMain main = signInNewUser("100");
        ActivityGlobalChatGrid grid = openGrid(main).get();
        grid.findViewById(R.id.btn_globalChatNotification).performClick();
        waitFor("the server's global flag", () -> {
            synchronized (server.state) {
                return server.state.userByFbId("100").notifyGlobal;
            }
        });
        assertEquals("true", pref(app, R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL));

        grid.findViewById(R.id.layout_chat_1on1).performClick();
        waitFor("the 1:1 search", () -> {
            synchronized (server.state) {
                return server.state.userByFbId("100").searching;
            }
        });
        assertEquals(View.VISIBLE, grid.findViewById(R.id.img_chat_1on1_back).getVisibility());

        grid.findViewById(R.id.btn_compose).performClick();
        waitForStarted(grid, ActivityCompose.class);
        grid.findViewById(R.id.btn_myChat).performClick();
        waitForStarted(grid, ActivityMyChat.class);
        assertTrue(grid.isFinishing());
    }

    @Test
    public void roomChatReachesTheOtherUserLiveAndBothSeeItAfterAReload() throws Exception {
        ActivityMain main = signInNewUser("100");
        Peer peer = peer("200");
        say(peer, 1101, "earlier from the peer");
        enter(peer, 1102);                                         // the peer moves on

        ActivityController<ActivityGlobalChat> controller = openRoom(main, R.id.btn_chat1);
        ActivityGlobalChat room = controller.get();
        ListView list = room.findViewById(android.R.id.list);
        TextView count = room.findViewById(R.id.txt_activeCount);
        // Only the user is in 1101 now, since the peer moved on to 1102.
        waitFor("the count", () -> "1".equals(count.getText().toString()));
        assertFalse(waitForComment(room, "earlier from the peer").isMyComment());
        waitFor("the recent comment on screen", () -> visibleTexts(list).contains("earlier from the peer"));

        // The peer comes back in; the screen asks for the count every 30 s.
        enter(peer, 1101);
        // The count is only fetched every 30 s of app clock, so the peer's return shows after
        // this.
        elapse(30000);
        waitFor("the new count", () -> "2".equals(count.getText().toString()));

        // The first comment takes the identity the server assigns; the peer gets it by push.
        send(room, "hello room");
        Comment mine = waitForComment(room, "hello room");
        State.Identity identity;
        synchronized (server.state) {
            // The identity is stored per room, keyed by the user's server id.
            identity = server.state.chats.get(1101).identities.get(server.state.userByFbId("100").id);
        }
        assertTrue(mine.isMyComment());
        assertEquals(identity.letter, mine.getLetter());
        assertEquals(identity.color, mine.getColor());
        List<JSONObject> live = pushes(peer, "chat");
        assertEquals(1, live.size());
        assertEquals("hello room", live.get(0).getString("commentContent"));
        assertEquals("" + identity.letter, live.get(0).getString("commentLetter"));

        // The peer answers; it arrives live, as someone else's.
        say(peer, 1101, "hi there");
        assertFalse(waitForComment(room, "hi there").isMyComment());
        waitFor("the answer on screen", () -> visibleTexts(list).contains("hi there"));

        // Later comments keep the identity and show at once, before the server answers.
        send(room, "again");
        // Shown at once as loading, before the server has answered.
        assertTrue(find(comments(room), "again").getIsLoading());
        Comment again = waitForComment(room, "again");
        assertEquals(mine.getLetter(), again.getLetter());
        assertEquals(mine.getColor(), again.getColor());

        // A reload brings the same conversation back, for both sides.
        controller.pause().resume();
        // A reload builds new Comment objects, so a different object for the same text shows the
        // list was replaced.
        waitFor("the reloaded chat", () -> find(comments(room), "hello room") != mine);
        List<String> texts = new ArrayList<>();
        for (Comment c : comments(room)) texts.add(c.getContent() + (c.isMyComment() ? " (mine)" : ""));
        // The app lists oldest first, marking the user's own comments.
        assertEquals(List.of("earlier from the peer", "hello room (mine)", "hi there", "again (mine)"), texts);
        JSONArray theirs = call("chat", "lorlebexId", peer.id, "lorlebexKey", peer.key, "chatId", "1101",
                "chatLoadAll", "0").getJSONArray("chat");
        // The server answers the peer newest first, so index 0 is "again" and index 2 "hello
        // room", neither marked as the peer's own.
        assertEquals("again", theirs.getJSONObject(0).getString("commentContent"));
        assertFalse(theirs.getJSONObject(0).getBoolean("commentMine"));
        assertEquals("hello room", theirs.getJSONObject(2).getString("commentContent"));
    }

    @Test
    public void friendRequestFromACommentCostsAKeyAndARequestToMeShowsTheBanner() throws Exception {
        ActivityMain main = signInNewUser("100");
        Peer peer = peer("200");
        ActivityController<ActivityGlobalChat> controller = openRoom(main, R.id.btn_chat1);
        ActivityGlobalChat room = controller.get();
        say(peer, 1101, "add me");
        waitForComment(room, "add me");

        // Without keys the request is refused.
        View dialog = addFriendDialog(room, "add me");
        waitFor("the key count", () -> "0".equals(((TextView) dialog.findViewById(R.id.txt_keys)).getText().toString()));
        askFriend(dialog);
        waitFor("the refusal", () -> app.getString(R.string.error_no_keys).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state) {
            assertTrue(server.state.requests.isEmpty());
            // Key points are added straight to the server's state, with no purchase made through
            // the app.
            server.state.userByFbId("100").keyPoints += 1;          // a purchase, as the test's part
        }

        // A new dialog, so it reads the key count again and shows 1.
        View paid = addFriendDialog(room, "add me");
        waitFor("the key count", () -> "1".equals(((TextView) paid.findViewById(R.id.txt_keys)).getText().toString()));
        askFriend(paid);
        waitFor("the success", () -> app.getString(R.string.purchase_requestFriend_success).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state) {
            State.FriendRequest request = server.state.requests.values().iterator().next();
            assertEquals(server.state.userByFbId("100").id, request.fromId);
            assertEquals(server.state.userByFbId("200").id, request.toId);
            assertEquals("Hello", request.title);
            assertEquals(0, server.state.userByFbId("100").keyPoints);
        }
        assertEquals("gcmFriendRequest", pushes(peer, "notification").get(0).getString("gcmTitle"));

        // The peer asks the other way: the friend banner shows, and a tap leaves for My Chats.
        send(room, "sure");
        // The user needs a comment of its own for the peer's request to point at.
        int commentId = waitForComment(room, "sure").getCommentId();
        synchronized (server.state) {
            server.state.userByFbId("200").keyPoints += 1;
        }
        // The banner shows for 3 s of the app's clock; hold the frames so the clock stands still.
        ShadowChoreographer.setPaused(true);
        call("requestFriend", "lorlebexId", peer.id, "lorlebexKey", peer.key, "fbGender", "female",
                "commentId", "" + commentId, "friendRequestTitle", "Hi", "friendRequestMessage", "Let's talk",
                "purchaseType", "0");
        View banner = room.findViewById(R.id.btn_friendNotification);
        waitFor("the friend banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals(5, shadowOf(room).getResultIntent().getIntExtra(app.getString(R.string.PROPERTY_TYPE), 0));
    }

    /** Long-presses the comment's bubble and picks "add friend" in its popup. */
    private static View addFriendDialog(ActivityGlobalChat room, String text) {
        ListView list = room.findViewById(android.R.id.list);
        View[] bubble = new View[1];
        waitFor("the bubble " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(R.id.txt_comment);
                if (view != null && view.getText().toString().equals(text)) bubble[0] = view;
            }
            return bubble[0] != null;
        });
        bubble[0].performLongClick();
        // The popup is read from the application's shadow, where the last one shown is recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btn_addFriend).getVisibility());
        popup.getContentView().findViewById(R.id.btn_addFriend).performClick();
        return dialogView(room, "chatAddFriend");
    }

    private static void askFriend(View dialog) {
        ((EditText) dialog.findViewById(R.id.txt_title)).setText("Hello");
        ((EditText) dialog.findViewById(R.id.txt_message)).setText("Nice chatting with you");
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    // ---- rules ----

    @Test
    public void identityIsKeptPerRoomAndPushesGoOnlyToThatRoom() throws Exception {
        ActivityMain main = signInNewUser("100");
        Peer inRoom = peer("200");
        enter(inRoom, 1101);
        Peer elsewhere = peer("300");
        say(elsewhere, 1102, "over here");

        ActivityController<ActivityGlobalChatGrid> grid = openGrid(main);
        grid.get().findViewById(R.id.btn_chat1).performClick();
        ActivityController<ActivityGlobalChat> first = open(grid.get(), ActivityGlobalChat.class);
        send(first.get(), "one");
        Comment one = waitForComment(first.get(), "one");
        assertEquals(1, pushes(inRoom, "chat").size());
        assertEquals(0, pushes(elsewhere, "chat").size());

        // Coming back to the room, the app starts without an identity and the server gives the same one.
        first.pause().stop().destroy();
        grid.resume();
        grid.get().findViewById(R.id.btn_chat1).performClick();
        ActivityController<ActivityGlobalChat> second = open(grid.get(), ActivityGlobalChat.class);
        // The chat must load before sending, or a later load would replace the list and drop the
        // pending comments.
        waitForComment(second.get(), "one");   // loaded first: a later load would replace the list
        send(second.get(), "two");
        send(second.get(), "and two");         // sent before the first one's answer
        Comment two = waitForComment(second.get(), "two");
        Comment andTwo = waitForComment(second.get(), "and two");
        // The earlier poll drained the first push, so these two are only "two" and "and two".
        assertEquals(2, pushes(inRoom, "chat").size());
        assertEquals(one.getLetter(), two.getLetter());
        assertEquals(one.getColor(), two.getColor());
        // Letter and color are compared as one number, letter*11+color; letter 2 with color 3
        // gives 25.
        assertEquals(one.getLetter() * 11 + one.getColor(), andTwo.getLetter() * 11 + andTwo.getColor());

        // Another room gives its own identity, never one already taken there.
        second.pause().stop().destroy();
        grid.resume();
        grid.get().findViewById(R.id.btn_chat2).performClick();
        ActivityGlobalChat other = open(grid.get(), ActivityGlobalChat.class).get();
        Comment theirs = waitForComment(other, "over here");
        send(other, "three");
        Comment three = waitForComment(other, "three");
        // Same combined number: this user's identity in 1102 must differ from the one the peer
        // already holds there.
        assertNotEquals(theirs.getLetter() * 11 + theirs.getColor(), three.getLetter() * 11 + three.getColor());
        synchronized (server.state) {
            State.Identity identity = server.state.chats.get(1102).identities.get(server.state.userByFbId("100").id);
            assertEquals(identity.letter, three.getLetter());
            assertEquals(identity.color, three.getColor());
        }
        // The user's comment in 1102 reaches only the peer in that room, not the peer in 1101.
        assertEquals(1, pushes(elsewhere, "chat").size());
        assertEquals(0, pushes(inRoom, "chat").size());
    }
}
