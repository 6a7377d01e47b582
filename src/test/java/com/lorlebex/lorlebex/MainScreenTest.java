/*
 * Drives ActivityMain and the screens it opens under Robolectric against the server whose state
 * AppTestBase exposes as server.state. Static helpers first create users, posts and comments
 * through call. Each test then signs in, waits on the views with waitFor and checks both what is
 * shown and what the server recorded. Every read of server.state holds that object's lock, and one
 * test holds the lock on purpose to stall a request. The helpers list, contents and row read the
 * pager's feeds, pull performs a user's pull-to-refresh, and the last test checks the paging and
 * ticker rules the screens rely on.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lorlebex.lorlebex.adapters.AdapterMainPager;
import com.lorlebex.lorlebex.dto.PostData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** ActivityMain: the three feeds, likes, the ticker and its switch, exit, opening from a notification. */
public class MainScreenTest extends AppTestBase {

    // ---- another user's app, and what the main screen shows ----

    private static JSONObject user(String fbId) throws Exception {
        // The returned JSON carries lorlebexId and lorlebexKey, which later calls need as
        // credentials, and chatGlobal, the user's global room.
        return call("register", "fbId", fbId, "over18", "1");
    }

    /**
     * Every post gets color 2 and is marked over 18. The tests use location 1 for the "toronto"
     * posts and location 2 for "vancouver". The new post's id is returned so tests can find it in
     * server.state.
     */
    private static int post(JSONObject u, String content, int locationId) throws Exception {
        return call("compose", "lorlebexId", u.getString("lorlebexId"), "lorlebexKey", u.getString("lorlebexKey"),
                "postContent", content, "postColor", "2", "locationId", "" + locationId, "over18", "1").getInt("postId");
    }

    /**
     * Comments go in with chatType "0" and fixed owner, letter and color values. They are used
     * both on a post's chatId and on a user's global room.
     */
    private static void comment(JSONObject u, int chatId, String content) throws Exception {
        call("comment", "lorlebexId", u.getString("lorlebexId"), "lorlebexKey", u.getString("lorlebexKey"),
                "chatId", "" + chatId, "chatType", "0", "commentContent", content, "commentOwner", "false",
                "commentLetter", "-1", "commentColor", "-1");
    }

    /**
     * Tab indexes follow the pager's adapter: 0 is the user's own posts, 1 the global feed and 2
     * the city feed, as the assertions below show. The fragment's view must already exist, or
     * getView returns null.
     */
    private static ListView list(ActivityMain main, int tab) {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((AdapterMainPager) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list_feed);
    }

    /**
     * Reads the adapter rather than the visible rows, so posts scrolled off screen are included.
     */
    private static List<String> contents(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((PostData) list.getAdapter().getItem(i)).getContent());
        return out;
    }

    /**
     * getChildAt counts only the rows on screen, so the adapter position is shifted by the first
     * visible one. For example, position 5 with row 3 first on screen is child 2. A row off screen
     * gives null.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Robolectric records which resource a drawable was created from, so icons are compared by
     * resource id.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The user's pull-down on a feed. Robolectric does not step the spinner's view animation, so
     * the listener the layout calls when that animation ends is called here.
     */
    private static void pull(ActivityMain main, int tab) throws Exception {
        // The feed's ListView sits directly inside its SwipeRefreshLayout, so the parent is the
        // layout that gets the gesture.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(main, tab).getParent();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // Move events at y = 60, 140, … 620, eight steps of 80 px, drag the finger 600 px down
        // from the touch at y = 20. That is far enough for the layout to start refreshing on
        // release.
        for (int y = 60; y <= 620; y += 80) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue("the pull starts the spinner", swipe.isRefreshing());
        // The listener is read by reflection, and onRefresh is called directly in place of the
        // animation end that never comes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * The guide is found by its dialog tag. The pump afterwards lets the dismissal run before the
     * test touches the screen behind it.
     */
    private static void closeGuide(ActivityMain main) {
        dialogView(main, "guide").findViewById(R.id.btn_cancel).performClick();
        pump();
    }

    // ---- the jobs ----

    @Test
    public void threeFeedsPageRefreshAndMoveTheStatusBar() throws Exception {
        // Posts are created oldest first, so the feeds show them newest first. Global shows
        // "mine", "vancouver", then toronto 21 down to 4, which is 20 items. The city feed
        // (location 1) shows "mine", then toronto 21 down to 3, also 20.
        JSONObject me = user("me"), other = user("other");
        for (int i = 1; i <= 21; i++) post(other, "toronto " + i, 1);
        post(other, "vancouver", 2);
        post(me, "mine", 1);
        ActivityMain main = signInNewUser("me");
        closeGuide(main);   // first open shows the guide
        ViewPager pager = main.findViewById(R.id.pager);
        // The screen opens on the global tab, index 1.
        assertEquals(1, pager.getCurrentItem());

        ListView global = list(main, 1), city = list(main, 2), mine = list(main, 0);
        waitFor("the first pages", () -> global.getAdapter().getCount() == 20 && city.getAdapter().getCount() == 20
                && mine.getAdapter().getCount() == 1);
        assertEquals("mine", contents(global).get(0));
        assertEquals("vancouver", contents(global).get(1));
        assertEquals(List.of("mine"), contents(mine));

        // Scrolling near the end asks for the next page from the count held.
        global.setSelection(19);
        city.setSelection(19);
        // Global holds 23 posts in all, so the page from offset 20 adds 3 and ends with "toronto
        // 1". The city feed leaves out the one location-2 post, so it stops at 22.
        waitFor("the second pages", () -> global.getAdapter().getCount() == 23 && city.getAdapter().getCount() == 22);
        assertEquals("toronto 1", contents(global).get(22));
        assertFalse(contents(city).contains("vancouver"));
        View status = main.findViewById(R.id.layout_status);
        assertEquals(View.INVISIBLE, status.getVisibility());   // scrolled down
        global.scrollListBy(-400);
        assertEquals(View.VISIBLE, status.getVisibility());     // scrolled up
        city.scrollListBy(400);
        assertEquals(View.INVISIBLE, status.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, status.getVisibility());     // page changed

        // Pull to refresh reloads the first page; the user scrolls on while it loads. A page the
        // scroll above asked for comes back first.
        View cityLoading = ((AdapterMainPager) pager.getAdapter()).getItem(2).getView().findViewById(R.id.prg_loading);
        // Waiting until the city feed's loading indicator is hidden ensures no earlier page
        // request is still pending before the refresh starts.
        waitFor("the city feed's last page", () -> cityLoading.getVisibility() != View.VISIBLE);
        post(other, "fresh", 1);
        // The list is put back at its top and laid out first, because the swipe layout starts a
        // pull only when its list cannot scroll further up.
        city.setSelection(0);
        pump();
        pull(main, 2);
        city.scrollListBy(400);
        // The scroll may already ask for the next page once the first is back.
        waitFor("the reloaded city feed", () -> city.getAdapter().getCount() >= 20 && contents(city).get(0).equals("fresh"));
    }

    @Test
    public void likeAndUnlikeFromTheFeed() throws Exception {
        // Two rounds are run: the first click on the pin count likes the post (count 1), the
        // second unlikes it (count 0). Each round checks the server's likedBy set, then reloads to
        // confirm the row rebuilt from the server shows the same count and the filled or empty pin
        // icon.
        JSONObject other = user("other");
        int postId = post(other, "like me", 1);
        ActivityMain main = signInNewUser("me");
        ListView global = list(main, 1);
        waitFor("the post", () -> global.getChildCount() == 1);

        for (boolean like : new boolean[] {true, false}) {
            row(global, 0).findViewById(R.id.txt_pinCount).performClick();
            String count = like ? "1" : "0";
            waitFor("the pin count " + count, () -> ((TextView) row(global, 0).findViewById(R.id.txt_pinCount)).getText().toString().equals(count));
            synchronized (server.state) {
                assertEquals(like, server.state.posts.get(postId).likedBy.contains(server.state.userByFbId("me").id));
            }
            pull(main, 1);   // the server's state comes back
            waitFor("the reloaded post", () -> global.getChildCount() == 1);
            TextView pin = row(global, 0).findViewById(R.id.txt_pinCount);
            assertEquals(count, pin.getText().toString());
            assertEquals(like ? R.drawable.img_pin : R.drawable.img_pin_15, res(pin.getCompoundDrawables()[1]));
        }
    }

    @Test
    public void tickerFollowsTheRoomAndTheSwitchFlips() throws Exception {
        JSONObject me = user("me"), other = user("other");
        // The ticker follows the signed-in user's global room, so the other user's comments are
        // written there.
        int room = me.getInt("chatGlobal");
        comment(other, room, "first");
        ActivityMain main = signInNewUser("me");
        TextView ticker = main.findViewById(R.id.txt_globalFeed);
        waitFor("the newest message", () -> ticker.getText().toString().equals("first"));

        comment(other, room, "second");
        comment(other, room, "third");
        View icon = main.findViewById(R.id.img_icon);   // a pushed message shows its author's icon
        waitFor("the pushed message", () -> ticker.getText().toString().equals("third") && icon.getVisibility() == View.VISIBLE);
        // Every 3 s the ticker asks for the next one after the id it holds; nothing new leaves it.
        for (String next : new String[] {"second", "third", "third"}) {
            elapse(3000);
            waitFor("the ticker " + next, () -> ticker.getText().toString().equals(next) && icon.getVisibility() == View.GONE);
        }

        ImageView on = main.findViewById(R.id.img_globalChatNotification1);
        ImageView on2 = main.findViewById(R.id.img_globalChatNotification2);
        // The first click turns global notifications on and the second turns them off. Each click
        // swaps both icons at once and stores "true" or "false" in preferences. The server's flag
        // is awaited because it changes only when the request completes.
        for (boolean flag : new boolean[] {true, false}) {
            main.findViewById(R.id.btn_globalChatNotification).performClick();
            assertEquals(flag ? R.drawable.icon_wechaton : R.drawable.icon_wechatoff, res(on.getDrawable()));
            assertEquals(flag ? R.drawable.icon_wechat2 : R.drawable.icon_wechat, res(on2.getDrawable()));
            assertEquals("" + flag, pref(main, R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL));
            waitFor("the server's flag", () -> {
                synchronized (server.state) {
                    return server.state.userByFbId("me").notifyGlobal == flag;
                }
            });
        }
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        ActivityMain main = signInNewUser("me");
        closeGuide(main);
        // The negative button must leave the activity running. Only the positive button, pressed
        // on the second back, finishes it.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            main.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(button).performClick();
            pump();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, main.isFinishing());
        }
    }

    @Test
    public void openedFromANotification() throws Exception {
        user("other");   // so this user's room is not the default 1101
        signInNewUser("me");
        int room = Integer.parseInt(pref(app, R.string.PROPERTY_CHAT_GLOBAL));
        // The second user registered gets room 1102.
        assertEquals(1102, room);

        String key = app.getString(R.string.PROPERTY_GCM_NOTIFICATION_ID);
        // Each id is passed through the splash to ActivityMain. Id 2 opens ActivityMyChat, and id
        // 3 opens ActivityGlobalChat with the user's room. Ids 0 and 1 start nothing and leave the
        // pager on tab 0. -1 puts no extra on the intent at all, so getIntExtra falls back to -1
        // and the pager stays on the global tab 1.
        for (int id : new int[] {0, 1, 2, 3, -1}) {
            Intent notification = new Intent(app, ActivitySplash.class);
            if (id >= 0) notification.putExtra(key, id);
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, notification).setup().get();
            elapse(3000);
            Intent start = waitForStarted(splash, ActivityMain.class);
            assertEquals(id, start.getIntExtra(key, -1));
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, start).setup().get();
            pump();
            assertNull("the guide shows on the first open only", main.getSupportFragmentManager().findFragmentByTag("guide"));
            Intent next = shadowOf(main).getNextStartedActivity();
            if (id == 2) {
                assertEquals(ActivityMyChat.class.getName(), next.getComponent().getClassName());
            } else if (id == 3) {
                assertEquals(ActivityGlobalChat.class.getName(), next.getComponent().getClassName());
                assertEquals(room, next.getIntExtra(app.getString(R.string.PROPERTY_CHAT_GLOBAL), 0));
            } else {
                assertNull(next);
                assertEquals(id == -1 ? 1 : 0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
            }
        }
    }

    @Test
    public void recreatedScreenKeepsItsFeedsAndAFailureAfterLeavingIsDropped() throws Exception {
        post(user("me"), "mine", 1);
        signInNewUser("me");
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragments it adds, so tab 0 can be found after the recreation.
        controller.recreate();   // a rotation: the pager takes its feeds back from the FragmentManager
        ActivityMain main = controller.get();
        ListView mine = (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                .getView().findViewById(R.id.list_feed);
        waitFor("my post", () -> mine.getAdapter().getCount() == 1);

        // Deleted on its post screen: the feed on screen drops it.
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        Intent open = waitForStarted(main, ActivityPost.class);
        ActivityPost post = Robolectric.buildActivity(ActivityPost.class, open).setup().get();
        post.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the post screen to close", post::isFinishing);
        // Robolectric does not deliver the post screen's result by itself, so its result code and
        // intent are handed to ActivityMain here.
        shadowOf(main).receiveResult(open, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals(0, mine.getAdapter().getCount());

        // The user leaves while a reload is on its way; it fails after the feed is gone.
        Set<Request<?>> reloads = Collections.synchronizedSet(new HashSet<>());
        int[] failed = {0};
        // Feed requests are collected as they are queued. Each one later seen finishing is removed
        // and counted, so the wait passes once at least one reload has finished and none is still
        // pending.
        RequestQueueSingleton.getInstance(app).getRequestQueue().addRequestEventListener((r, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().equals(app.getString(R.string.server_feed))) reloads.add(r);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && reloads.remove(r)) failed[0]++;
        });
        synchronized (server.state) {   // the server holds the reload until the screen is gone
            pull(main, 1);
            controller.pause().stop().destroy();
            // The activity is destroyed and the server stopped while the lock is still held, so
            // the stalled reload can only fail, and only after the feed is gone.
            stopServer();
        }
        waitFor("the failed reload", () -> failed[0] > 0 && reloads.isEmpty());
    }

    /** No screen of the app shows My Page; this host gives it what it asks of its activity. */
    public static class MyPageHost extends FragmentActivity implements FragmentMyPage.PurchaseDialogListener {
        @Override
        public void PurchaseDialogClicked() {}
    }

    @Test
    public void myPageEmptiesItsListsWhenTheServerHasNoneLeft() throws Exception {
        // postLikeUnlike "0" likes the post and "1" unlikes it, as the two lists' expected counts
        // show.
        JSONObject me = user("me");
        String id = me.getString("lorlebexId"), key = me.getString("lorlebexKey");
        int theirs = post(user("other"), "theirs", 1), mine = post(me, "mine", 1);
        call("likeUnlikePost", "lorlebexId", id, "lorlebexKey", key, "postId", "" + theirs, "postLikeUnlike", "0");
        ActivityController<MyPageHost> host = Robolectric.buildActivity(MyPageHost.class).setup();
        FragmentMyPage page = new FragmentMyPage();
        Bundle args = new Bundle();
        args.putInt(app.getString(R.string.PROPERTY_LORLEBEX_ID), Integer.parseInt(id));
        args.putString(app.getString(R.string.PROPERTY_LORLEBEX_KEY), key);
        page.setArguments(args);
        // commitNow adds the fragment at once, so its view and both adapters exist on the next
        // line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Adapter liked = ((AdapterView<?>) page.getView().findViewById(R.id.list_interest_post)).getAdapter();
        Adapter posts = ((AdapterView<?>) page.getView().findViewById(R.id.list_my_post)).getAdapter();
        waitFor("the liked post and my post", () -> liked.getCount() == 1 && posts.getCount() == 1);

        // Their post unliked and mine deleted, elsewhere: back on the page, both lists are empty.
        call("likeUnlikePost", "lorlebexId", id, "lorlebexKey", key, "postId", "" + theirs, "postLikeUnlike", "1");
        call("deletePost", "lorlebexId", id, "lorlebexKey", key, "postId", "" + mine);
        // Pausing and resuming the host stands for the user coming back to the page. Both lists
        // must be reloaded on resume for the wait to pass.
        host.pause().resume();
        waitFor("both lists emptied", () -> liked.getCount() == 0 && posts.getCount() == 0);
    }

    // ---- the rules they rest on ----

    @Test
    public void newBadgeFollowsTheLastUpdateAndABannerRefreshesMyPosts() throws Exception {
        JSONObject me = user("me"), other = user("other");
        int mine = 0;
        // mine ends as the id of "mine 4", the newest of the four posts by the user.
        for (int i = 1; i <= 4; i++) mine = post(me, "mine " + i, 1);
        post(other, "theirs", 1);
        ActivityMain main = signInNewUser("me");
        closeGuide(main);
        ListView global = list(main, 1);
        waitFor("the feed", () -> global.getChildCount() == 2);
        // Newest first: "theirs" is unseen (badge), "mine 4" was last updated by me (none).
        assertEquals(View.VISIBLE, row(global, 0).findViewById(R.id.img_new).getVisibility());
        assertEquals(View.GONE, row(global, 1).findViewById(R.id.img_new).getVisibility());

        // The post screen stores the marker of the post it opens; the reloaded feed drops the badge.
        int theirs = ((PostData) global.getAdapter().getItem(0)).getId();
        String updatedOn;
        synchronized (server.state) {
            updatedOn = server.state.posts.get(theirs).updatedOn;
        }
        main.getSharedPreferences(main.getString(R.string.PROPERTY_NAME), 0).edit()
                .putString(main.getString(R.string.PROPERTY_POST_UPDATED_ON) + theirs, updatedOn).apply();
        pull(main, 1);
        waitFor("the reloaded feed", () -> global.getChildCount() == 2
                && row(global, 0).findViewById(R.id.img_new).getVisibility() == View.GONE);

        // Another user's comment on my post: its banner opens my posts, reloaded, with the badge.
        int chatId;
        synchronized (server.state) {
            // Commenting on the chat of "mine 4" makes it the post with news for the user, which
            // the banner is expected to bring up.
            chatId = server.state.posts.get(mine).chatId;
        }
        ListView myPosts = list(main, 0);
        // The banner's endless bounce would run Robolectric's frames (and clock) on to its 3 s
        // timeout within one pump: hold the frames while the user looks at it.
        ShadowChoreographer.setPaused(true);
        comment(other, chatId, "nice");
        View banner = main.findViewById(R.id.btn_commentNotification);
        waitFor("the comment banner", () -> banner.getVisibility() == View.VISIBLE);
        ShadowChoreographer.setPaused(false);
        banner.performClick();
        myPosts.scrollListBy(400);   // the user scrolls on while it reloads
        elapse(500);
        // After the banner click, the reload must put all 4 posts back and return the list to its
        // top despite the scroll. The commented post must be first with its badge, and the pager
        // must have moved to tab 0.
        waitFor("my posts reloaded", () -> myPosts.getAdapter().getCount() == 4 && myPosts.getFirstVisiblePosition() == 0
                && row(myPosts, 0).findViewById(R.id.img_new).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void serverPagesByOffsetFiltersByLocationAndTickerSaysWhenNothingIsNew() throws Exception {
        JSONObject u = user("u");
        for (int i = 1; i <= 21; i++) post(u, "toronto " + i, 1);
        post(u, "vancouver", 2);
        String id = u.getString("lorlebexId"), key = u.getString("lorlebexKey");
        // The new user's posts get ids 1 to 22, with "vancouver" as 22. Location 0 means every
        // location. Offset 0 gives 20 posts starting at id 22, offset 20 gives the last 2 starting
        // at id 2, and offset 22 gives none, where -1 skips the id check. Location 2 gives only id
        // 22. Location 1 gives 20 starting at id 21, then 1 left at offset 20, which is id 1.
        int[][] cases = {{0, 0, 20, 22}, {20, 0, 2, 2}, {22, 0, 0, -1}, {0, 2, 1, 22}, {0, 1, 20, 21}, {20, 1, 1, 1}};
        for (int[] c : cases) {   // postIndex, locationId -> count, id of the first post
            JSONObject page = call("feed", "lorlebexId", id, "lorlebexKey", key, "postIndex", "" + c[0],
                    "over18", "1", "locationId", "" + c[1]);
            assertEquals(c[2], page.getInt("count"));
            if (c[3] > 0) assertEquals(c[3], page.getJSONArray("feed").getJSONObject(0).getInt("postId"));
        }

        int room = u.getInt("chatGlobal");
        // Index 5 of this argument list is the messageId value, which is replaced below to ask for
        // messages after one already seen.
        String[] ask = {"lorlebexId", id, "lorlebexKey", key, "messageId", "0", "over18", "1", "over25", "0", "locationId", "1"};
        // The room is still empty, so the server answers with an error rather than a message.
        assertTrue(call("getGlobalMessage", ask).has("error"));
        comment(user("other"), room, "hi");
        JSONObject message = call("getGlobalMessage", ask);
        assertEquals("hi", message.getString("message"));
        ask[5] = message.getString("messageId");
        // Asking again from the id of "hi" finds nothing newer, and the same error comes back.
        assertTrue(call("getGlobalMessage", ask).has("error"));
    }
}
