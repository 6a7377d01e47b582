/*
 * Tests for push delivery: user A drives the real app under Robolectric, while the other users act
 * over HTTP through Other, and the server's State is read under its own lock. Each app test signs
 * A in, lets others comment, match or send friend requests, and then checks where each push ended
 * up: the main screen's ticker or banners, an open chat screen, or system notifications once no
 * screen is left. Banner timers are checked with the Choreographer paused and the clock advanced
 * in quarter-second steps. open and back pause and resume activities by hand, so every open is
 * paired with a back before the screen below acts again.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.State;

/** Pushes: delivery to the open screen, the in-app banners, system notifications, who gets which push. */
public class PushTest extends AppTestBase {

    @Test
    public void pushReachesTheOpenScreenAndTheCommentBannerLeavesAfterThreeSeconds() throws Exception {
        ActivityMain main = signInNewUser("fb-a");
        Other b = new Other("fb-b", false);
        // The main screen's first ticker poll answers before B writes.
        waitFor("A active", () -> user("fb-a").active);
        // Extra pump rounds after A turns active let the first ticker poll's answer be handled
        // before B writes.
        for (int i = 0; i < 25; i++) pump();
        // B writes in A's global room: the main screen's ticker (priority 1) shows it with B's icon.
        b.comment(user("fb-a").chatGlobal, "hello room");
        waitFor("the ticker", () -> "hello room".equals(((TextView) main.findViewById(R.id.txt_globalFeed)).getText().toString())
                && main.findViewById(R.id.img_icon).getVisibility() == View.VISIBLE);

        writePost(main);
        int chat = firstPostOf("fb-a").chatId;

        ShadowChoreographer.setPaused(true);   // the banners' bounce would otherwise run the clock on
        b.comment(chat, "nice");
        View banner = main.findViewById(R.id.btn_commentNotification);
        // waitOnClock advances 250 ms before each check, so the banner appeared at most 250 ms
        // before this returns.
        waitOnClock("the comment banner", () -> banner.getVisibility() == View.VISIBLE);
        // Brackets a three-second timer: counted from when the banner appeared, 2500 ms here is
        // 2500 to 2750 ms (still shown), and 750 more is 3250 to 3500 ms (gone).
        elapse(2500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        elapse(750);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        b.comment(chat, "really nice");
        waitOnClock("the comment banner again", () -> banner.getVisibility() == View.VISIBLE);
        // A tap hides the banner at once but keeps the pager on page 0, and a push that a screen
        // took leaves no system notification.
        banner.performClick();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(0, notifications().size());
    }

    @Test
    public void chatScreenKeepsItsOwnBannerAndMessageAndFriendBannersOpenMyChats() throws Exception {
        ActivityMain main = signInNewUser("fb-a");
        Other b = new Other("fb-b", false);
        int chat = match(main, b);
        // A's app counts down (DialogChatTransition, 5 s) and opens the chat.
        ActivityController<ActivityChat> chatScreen = open(main, 0, ActivityChat.class);

        ShadowChoreographer.setPaused(true);
        b.comment(chat, "hi there");
        // The chat screen shows the text, and exactly one notification-type broadcast has arrived.
        waitOnClock("the message in the chat", () -> visibleTexts(chatScreen.get().getWindow().getDecorView())
                .contains("hi there") && pushesOfType("notification") == 1);
        // A further quarter second shows that the chat screen kept the push: the main screen's
        // message banner stays hidden and no system notification appears.
        elapse(250);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_messageNotification).getVisibility());
        assertEquals(0, notifications().size());

        say(chatScreen.get(), "hey");
        waitOnClock("A's answer", () -> commentBy("fb-a") != null);
        // Closing the chat resumes main, so the next message reaches the main screen's banner
        // instead.
        back(chatScreen, main);

        b.comment(chat, "still there?");
        View message = main.findViewById(R.id.btn_messageNotification);
        waitOnClock("the message banner", () -> message.getVisibility() == View.VISIBLE);
        message.performClick();
        waitForStarted(main, ActivityMyChat.class);

        // B gets one more key point before the friend request, changed under the same lock that
        // the helpers use for reading.
        synchronized (server.state) {
            server.state.userByFbId("fb-b").keyPoints += 1;
        }
        // The request points at A's comment "hey", so commentBy must find it.
        b.send("requestFriend", "commentId", "" + commentBy("fb-a").id, "friendRequestTitle", "Hi",
                "friendRequestMessage", "Friends?");
        View friend = main.findViewById(R.id.btn_friendNotification);
        waitOnClock("the friend banner", () -> friend.getVisibility() == View.VISIBLE);
        friend.performClick();
        waitForStarted(main, ActivityMyChat.class);
    }

    @Test
    public void pushesNoScreenTookBecomeNotificationsThatHonourTheSettings() throws Exception {
        Other b = new Other("fb-b", false), c = new Other("fb-c", false);
        // B posts before A signs in, so the post is already in A's feed when row looks for it.
        int bChat = b.send("compose", "postContent", "B's post", "postColor", "2", "locationId", "1").getInt("chatId");
        ActivityMain main = signInNewUser("fb-a");

        // A comments on B's post (from the feed), writes a post, turns the global notification on
        // and gets a 1:1 chat with B.
        ActivityController<ActivityPost> post = open(main, row(main, "B's post"), ActivityPost.class);
        say(post.get(), "me too");
        waitFor("A's comment", () -> commentBy("fb-a") != null);
        back(post, main);
        writePost(main);
        main.findViewById(R.id.btn_globalChatNotification).performClick();
        waitFor("the global notification", () -> user("fb-a").notifyGlobal);
        // After this, A has all four kinds of chat: another user's post, A's own post, the global
        // room and a 1:1 chat.
        int chat = match(main, b);

        // Settings: no notifications for other posts' comments nor for messages.
        ActivityController<ActivitySettings> settings = open(main, R.id.btn_settings, ActivitySettings.class);
        ((ListView) settings.get().findViewById(R.id.list_settings)).performItemClick(null, 3, 3);
        // Tap 0 clicks nothing: the list item click above has already started the screen.
        ActivityController<ActivitySettingFeed> feed = open(settings.get(), 0, ActivitySettingFeed.class);
        feed.get().findViewById(R.id.chk_notificationCommentOther).performClick();
        back(feed, settings.get());
        ((ListView) settings.get().findViewById(R.id.list_settings)).performItemClick(null, 4, 4);
        ActivityController<ActivitySettingMessage> messages = open(settings.get(), 0, ActivitySettingMessage.class);
        messages.get().findViewById(R.id.chk_receive_notif).performClick();
        back(messages, settings.get());
        back(settings, main);

        // A leaves the app: nothing in it listens any more but the manifest's receiver.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the exit", main::isFinishing);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);

        // B gets one more key point under the lock before the friend request, as in the previous
        // test.
        synchronized (server.state) {
            server.state.userByFbId("fb-b").keyPoints += 1;
        }
        c.comment(bChat, "me three");                                      // other post: off
        c.comment(firstPostOf("fb-a").chatId, "nice");                      // my post: 0
        b.send("requestFriend", "commentId", "" + commentBy("fb-a").id, "friendRequestTitle", "Hi",
                "friendRequestMessage", "Friends?");                        // 2
        b.comment(chat, "are you there?");                                  // message: off
        b.comment(user("fb-a").chatGlobal, "room news");                    // 3
        // Five notification pushes arrive as broadcasts, but with two settings off only three of
        // them may become system notifications.
        waitFor("the five notification pushes", () -> pushesOfType("notification") == 5);
        // One more pump lets the receiver finish handling the last broadcast before the counts are
        // checked.
        pump();

        assertEquals(3, notifications().size());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(1));
        assertEquals(app.getString(R.string.notification_comment), opens(manager, 0));
        assertEquals("New friend request: Hi", opens(manager, 2));
        // The global notification's text is the room's title, taken from ROOM_TITLES by the room
        // id minus FIRST_ROOM, then the comment.
        assertEquals(State.ROOM_TITLES[user("fb-a").chatGlobal - State.FIRST_ROOM] + ": room news", opens(manager, 3));
    }

    @Test
    public void serverPushesGoToTheOtherMembersNeverToTheSender() throws Exception {
        // All three register for pushes, so each has a queue that pushes() can poll.
        Other owner = new Other("o", true), earlier = new Other("e", true), sender = new Other("s", true);
        int chat = owner.send("compose", "postContent", "post", "postColor", "1").getInt("chatId");
        earlier.comment(chat, "first");
        // Drains the owner's pushes from the first comment, so the next assertions see only the
        // pushes from the sender's comment.
        owner.pushes();
        int senderComment = sender.comment(chat, "second").getInt("commentId");
        // The post's owner gets gcmComment and the earlier commenter gets gcmCommentOther, and the
        // sender gets nothing.
        assertEquals(Arrays.asList("chat", "gcmComment"), owner.pushes());
        assertEquals(Arrays.asList("chat", "gcmCommentOther"), earlier.pushes());
        assertEquals(Arrays.asList(), sender.pushes());

        // A global room: its members get the comment, those with the global notification on also a notification.
        for (Other o : Arrays.asList(owner, earlier, sender)) o.send("getGlobalChatCount", "chatGlobal", "1101");
        owner.send("setGlobalNotification", "settingsNotificationGlobal", "1");
        sender.comment(1101, "hi room");
        assertEquals(Arrays.asList("chat", "settingsNotificationGlobal"), owner.pushes());
        assertEquals(Arrays.asList("chat"), earlier.pushes());
        assertEquals(Arrays.asList(), sender.pushes());

        // A 1:1 chat: only the partner, with a message notification.
        for (Other o : Arrays.asList(earlier, sender)) {
            o.send("setRandomChatActive", "isActive", "1");
            o.send("searchRandomChat");
        }
        // Only the first searcher is told of the match; the sender's own match pushes are drained
        // at 192.
        assertEquals(Arrays.asList("chatRequest"), earlier.pushes());
        int oneToOne = earlier.send("respondRandomChat", "chatPartnerId", sender.id, "chatAction", "1").getInt("chatId");
        sender.send("respondRandomChat", "chatPartnerId", earlier.id, "chatAction", "1");
        sender.pushes();
        sender.comment(oneToOne, "psst");
        assertEquals(Arrays.asList("chat", "gcmMessage"), earlier.pushes());
        assertEquals(Arrays.asList(), sender.pushes());
        assertEquals(Arrays.asList(), owner.pushes());

        // A friend request: only its target.
        synchronized (server.state) {
            server.state.userByFbId("e").keyPoints += 1;
        }
        earlier.send("requestFriend", "commentId", "" + senderComment, "friendRequestTitle", "Hi", "friendRequestMessage", "?");
        assertEquals(Arrays.asList("gcmFriendRequest"), sender.pushes());
        assertEquals(Arrays.asList(), earlier.pushes());
    }

    // ---- helpers ----

    /** Another user's app over HTTP, with its own push registration when asked for. */
    private static final class Other {
        /**
         * The id and key from the server's register answer sign every later request; gcmId is the
         * push queue that pushes() polls.
         */
        final String id, key, gcmId;

        Other(String fbId, boolean registered) throws Exception {
            // Only registered users ask gcm for a registration id; the others register with an
            // empty gcmId.
            gcmId = registered ? gcm("register", "senderId", "1").getString("registrationId") : "";
            JSONObject me = call("register", "fbId", fbId, "fbName", fbId, "fbGender", "female", "over18", "1", "gcmId", gcmId);
            id = me.getString("lorlebexId");
            key = me.getString("lorlebexKey");
        }

        /**
         * keyValues are name/value pairs, appended after the credential pairs, so callers must
         * pass an even count.
         */
        JSONObject send(String name, String... keyValues) throws Exception {
            List<String> all = new ArrayList<>(Arrays.asList("lorlebexId", id, "lorlebexKey", key));
            all.addAll(Arrays.asList(keyValues));
            return call(name, all.toArray(new String[0]));
        }

        JSONObject comment(int chatId, String text) throws Exception {
            return send("comment", "chatId", "" + chatId, "commentContent", text);
        }

        /** The queued pushes, taken: a notification by the id the app checks (message for comments, else title). */
        List<String> pushes() throws Exception {
            JSONArray got = gcm("poll", "registrationId", gcmId).getJSONArray("messages");
            List<String> kinds = new ArrayList<>();
            for (int i = 0; i < got.length(); i++) {
                JSONObject p = got.getJSONObject(i);
                String message = p.optString("gcmMessage");
                // Example: {type:"chat"} gives "chat"; a notification whose gcmMessage is
                // "gcmCommentOther" gives that message; one with no gcmMessage gives its gcmTitle,
                // such as "settingsNotificationGlobal", because optString yields an empty string
                // that does not start with gcmComment.
                kinds.add(!p.getString("type").equals("notification") ? p.getString("type")
                        : message.startsWith("gcmComment") ? message : p.getString("gcmTitle"));
            }
            return kinds;
        }
    }

    /**
     * Reads the server state under its lock, like the other lookups here.
     */
    private static State.User user(String fbId) {
        synchronized (server.state) {
            return server.state.userByFbId(fbId);
        }
    }

    private static State.Post firstPostOf(String fbId) {
        synchronized (server.state) {
            // Returns the first of the user's posts in the map's iteration order, or null if there
            // is none; the nested user() call takes the same lock again, which Java allows.
            for (State.Post p : server.state.posts.values()) if (p.ownerId == user(fbId).id) return p;
            return null;
        }
    }

    private static State.Comment commentBy(String fbId) {
        synchronized (server.state) {
            // The first comment by the user in iteration order; the tests call it where A has
            // written a single comment.
            for (State.Comment c : server.state.comments.values()) if (c.authorId == user(fbId).id) return c;
            return null;
        }
    }

    /** A writes a post on the compose screen. */
    private static void writePost(ActivityMain main) {
        // open pauses main while compose runs; back destroys compose and resumes main.
        ActivityController<ActivityCompose> compose = open(main, R.id.btn_compose, ActivityCompose.class);
        ((EditText) compose.get().findViewById(R.id.edt_compose)).setText("my post");
        compose.get().findViewById(R.id.btn_send).performClick();
        waitFor("the post", compose.get()::isFinishing);
        back(compose, main);
    }

    /** A writes in the chat the screen shows. */
    private static void say(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.txt_comment)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
    }

    /** B searches; A taps the 1:1 button and A's app accepts the match; B accepts too. The chat's id. */
    private static int match(ActivityMain main, Other b) throws Exception {
        b.send("setRandomChatActive", "isActive", "1");
        b.send("searchRandomChat");
        // A's app must be active on the server before the 1:1 tap, or the match would not pair
        // with B.
        waitFor("A to be active", () -> user("fb-a").active);
        main.findViewById(R.id.layout_chat_1on1).performClick();
        waitFor("the match", () -> user("fb-b").match != null);
        // B's acceptance returns the shared chat's id; A's app accepts on its own, as the caller's
        // comment describes.
        return b.send("respondRandomChat", "chatPartnerId", "" + user("fb-a").id, "chatAction", "1").getInt("chatId");
    }

    /** Broadcasts the push stand-in sent so far with that type. */
    private int pushesOfType(String type) {
        int n = 0;
        // Counts every broadcast so far whose "type" extra matches, so the count only grows during
        // a test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (type.equals(i.getStringExtra("type"))) n++;
        return n;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notification's text, after checking that its tap opens the splash with that notification id. */
    private String opens(NotificationManager manager, int id) {
        Notification n = shadowOf(manager).getNotification(id);
        // The notification's tap intent is read back from its PendingIntent to check its target
        // and extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
        // A missing extra yields -1, which never equals a valid id.
        assertEquals(id, open.getIntExtra(app.getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), -1));
        return shadowOf(n).getContentText().toString();
    }

    /** Waits on the app's clock, a quarter second a round (the banners' timers run on it). */
    private static void waitOnClock(String what, BooleanSupplier condition) {
        // Each round first advances the clock by 250 ms, so even a condition that is already true
        // costs a quarter second.
        waitFor(what, () -> {
            elapse(250);
            return condition.getAsBoolean();
        });
    }

    /** The feed row showing the text. */
    private static View row(Activity activity, String text) {
        waitFor("the row " + text, () -> find(activity.getWindow().getDecorView(), text) != null);
        View found = find(activity.getWindow().getDecorView(), text);
        while (!(found.getParent() instanceof ListView)) found = (View) found.getParent();
        return found;
    }

    private static View find(View view, String text) {
        // Depth-first search, so the first match in child order wins; contentEquals compares
        // styled text by its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on the view (an id in the activity, or a list row), then the screen it starts, the tapped one paused. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Object tap, Class<T> type) {
        // An Integer of 0 means the caller has already triggered the start, so nothing is clicked.
        if (tap instanceof Integer && (Integer) tap != 0) from.findViewById((Integer) tap).performClick();
        if (tap instanceof View) {
            View row = (View) tap;
            ListView list = (ListView) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        // The new screen is built from the intent that the tap actually sent, so its extras match
        // the app's own.
        Intent intent = waitForStarted(from, type);
        // The screen below is paused by hand, since Robolectric does not move it through its
        // lifecycle when another activity starts.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Back from the top screen to the one below, which resumes. */
    private static void back(ActivityController<?> top, Activity below) {
        // The full pause, stop and destroy sequence lets the top screen release its listeners
        // before the one below resumes.
        top.pause().stop().destroy();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
        // A pump lets work queued by the resume run before the caller continues.
        pump();
    }
}
