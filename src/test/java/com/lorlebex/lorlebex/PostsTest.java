/*
 * Robolectric tests on a 1600 dp tall screen for composing text and link posts, the post screen
 * with its comments, pins, link and reports, the comment popup with delete, report and friend
 * request, dialogs closed before the server answers, and the stub server's own rules. Other users
 * are registered over HTTP and act through call with parameters built by auth, while the app user
 * signs in with signInNewUser and drives the activities. Tests check the outcome through both the
 * views and server.state, read under synchronized (server.state). The author field is set by
 * othersLinkPost and used later in the same test to act as the post's author.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.lorlebex.dto.Comment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubserver.State;

/** A tall screen, so the post chat lays out every comment under the post. */
@Config(qualifiers = "h1600dp")
public class PostsTest extends AppTestBase {

    @Test
    public void composeTextWithColourShowsInMyPostsThenOwnerDeletesIt() throws Exception {
        ActivityMain main = signInNewUser("fb-writer");
        ActivityCompose compose = openCompose(main);
        dialogView(compose, "guide");                                    // the first compose shows the post guide
        // Sending empty text leaves the spinner hidden, so nothing was sent.
        compose.findViewById(R.id.btn_send).performClick();              // empty text is refused
        pump();
        assertEquals(View.INVISIBLE, compose.findViewById(R.id.prg_loading).getVisibility());
        type(compose, R.id.edt_compose, "Hello city");
        ((ViewGroup) compose.findViewById(R.id.cc_color)).getChildAt(5).performClick();
        compose.findViewById(R.id.btn_send).performClick();
        waitFor("compose to finish", compose::isFinishing);
        assertNull(openCompose(main).getSupportFragmentManager().findFragmentByTag("guide"));

        // Pulling "my posts" down shows the new post on its colour.
        FragmentFeed myPosts = feed(main, 0);
        myPosts.onRefresh();
        ListView list = (ListView) myPosts.getView().findViewById(R.id.list_feed);
        waitFor("the post in my posts", () -> list.getAdapter().getCount() == 1);
        // A row view built straight from the adapter, without waiting for the list to lay out.
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_post);
        assertEquals("Hello city", row.getText().toString());
        assertEquals(R.drawable.img_bluepostit, shadowOf(row.getBackground()).getCreatedFromResId());

        // The owner's post screen: delete, no report. Another user's comment is pushed in; it
        // counts, but does not pin the post for this user.
        Intent open = openFromFeed(main, 0);
        ActivityPost post = Robolectric.buildActivity(ActivityPost.class, open).setup().get();
        assertEquals(View.GONE, post.findViewById(R.id.btn_report).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.btn_delete).getVisibility());
        JSONObject other = user("fb-reader");
        // Post 1's chat gets another user's comment, pushed to the open screen.
        comment(other, chatOfPost(1), "Nice one");
        commentRow(post, "Nice one");
        waitFor("the pushed comment counted", () -> "1".equals(text(post, R.id.txt_commentCount)));
        // That comment raises the count but the pin icon stays img_pin_15, so the post is not
        // pinned for this user.
        assertEquals(R.drawable.img_pin_15, topIcon(post));

        post.findViewById(R.id.btn_delete).performClick();
        // Confirms the delete in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the post screen to close", post::isFinishing);
        synchronized (server.state) {
            assertTrue(server.state.posts.isEmpty());
        }
        // The post screen's result is handed to main by hand; the feed then drops the deleted
        // post, leaving 0 rows.
        shadowOf(main).receiveResult(open, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void composeLinkReadsThePageAndSendsItsPreview() throws Exception {
        // A page server on a free local port; the link preview is read from it.
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The bytes served at /pic.png.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Every path but /pic.png gets an HTML page whose og:title and og:image meta tags
            // point back to this server; /missing gets the same body with status 404.
            byte[] body = path.equals("/pic.png") ? png : ("<html><head><title>plain</title>"
                    + "<meta property=\"og:title\" content=\"Our page\"><meta property=\"og:image\" content=\"http://127.0.0.1:"
                    + ex.getLocalAddress().getPort() + "/pic.png\"></head><body>hi</body></html>").getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        pages.start();
        try {
            String base = "127.0.0.1:" + pages.getAddress().getPort();
            ActivityCompose compose = openCompose(signInNewUser("fb-linker"));
            compose.findViewById(R.id.btn_link).performClick();

            enterLink(compose, base + "/missing");                     // no http: the screen adds it
            waitFor("the invalid-link toast", () -> app.getString(R.string.error_invalid_link).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("http://" + base + "/missing", text(compose, R.id.edt_link));

            enterLink(compose, "http://" + base + "/page");
            waitFor("the preview", () -> compose.findViewById(R.id.txt_linkTitle).getVisibility() == View.VISIBLE);
            assertEquals("Our page", text(compose, R.id.txt_linkTitle));
            assertNotNull(((ImageView) compose.findViewById(R.id.img_link)).getDrawable());

            type(compose, R.id.edt_linkText, "Read this");
            compose.findViewById(R.id.btn_send).performClick();
            waitFor("composeLink", compose::isFinishing);
            synchronized (server.state) {
                State.Post p = server.state.posts.get(1);
                // The stored post's text, link, page title and image link, joined by "|".
                assertEquals("Read this|http://" + base + "/page|Our page|http://" + base + "/pic.png",
                        p.content + "|" + p.linkUrl + "|" + p.linkTitle + "|" + p.linkImageUrl);
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            pages.stop(0);
        }
    }

    @Test
    public void postScreenShowsCommentsLikesOpensLinkAndReports() throws Exception {
        ActivityPost post = othersLinkPost();
        assertEquals("Look here", text(post, R.id.txt_post));
        // The post's age and location line.
        assertEquals("< 1 hour ago - Toronto", text(post, R.id.txt_meta));
        assertEquals("2", text(post, R.id.txt_commentCount));
        assertEquals(View.GONE, post.findViewById(R.id.btn_delete).getVisibility());
        commentRow(post, "first");                                      // the whole chat loads
        commentRow(post, "second");

        // Tapping the pin count pins and unpins: 1 to 2 with img_pin, then back to 1 with
        // img_pin_15.
        assertEquals("1", text(post, R.id.txt_pinCount));                // the author's comments pinned it
        post.findViewById(R.id.txt_pinCount).performClick();
        waitFor("the like", () -> "2".equals(text(post, R.id.txt_pinCount)));
        assertEquals(R.drawable.img_pin, topIcon(post));
        post.findViewById(R.id.txt_pinCount).performClick();
        waitFor("the unlike", () -> "1".equals(text(post, R.id.txt_pinCount)));
        assertEquals(R.drawable.img_pin_15, topIcon(post));

        // The first comment gets the server's letter and colour; the next one keeps them.
        sendComment(post, "mine 1");
        sendComment(post, "mine 2");
        ListView chat = post.findViewById(android.R.id.list);
        // The two sent comments sit at positions 3 and 4 after the items already in the list.
        Comment c1 = (Comment) chat.getItemAtPosition(3);
        Comment c2 = (Comment) chat.getItemAtPosition(4);
        // Waits until the second comment's answer has come back.
        waitFor("the second reply", () -> !c2.getIsLoading());
        synchronized (server.state) {
            State.Identity me = server.state.chats.get(chatOfPost(1)).identities.get(server.state.userByFbId("fb-me").id);
            // Both comments carry the letter and colour the server holds for fb-me in post 1's
            // chat.
            assertEquals(Arrays.asList(me.letter, me.color, me.letter, me.color),
                    Arrays.asList(c1.getLetter(), c1.getColor(), c2.getLetter(), c2.getColor()));
        }
        // Four comments: the author's two and the user's two.
        assertEquals("4", text(post, R.id.txt_commentCount));
        assertEquals(R.drawable.img_pin, topIcon(post));                // commenting pins the post and counts the pin
        // The shown pin count equals the size of the post's likedBy set on the server.
        assertEquals("" + pins(1), text(post, R.id.txt_pinCount));
        post.findViewById(R.id.txt_pinCount).performClick();            // so the unpin shows the server's count too
        waitFor("the unpin", () -> topIcon(post) == R.drawable.img_pin_15);
        assertEquals("" + pins(1), text(post, R.id.txt_pinCount));

        // The link opens an ACTION_VIEW Intent on the post's link and logs the click on the
        // server.
        post.findViewById(R.id.btn_goToLink).performClick();
        Intent browser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:9/story", browser.getDataString());
        waitFor("logLinkClicked", () -> { synchronized (server.state) { return server.state.posts.get(1).linkClicks == 1; } });

        // Report: the button waits for a reason; reason 5 carries the typed text.
        post.findViewById(R.id.btn_report).performClick();
        View report = dialogView(post, "report");
        assertFalse(report.findViewById(R.id.btn_report).isEnabled());
        report.findViewById(R.id.rdo_report5).performClick();
        assertTrue(report.findViewById(R.id.btn_report).isEnabled());
        type(report, R.id.txt_reportReason, "a bot");
        report.findViewById(R.id.btn_report).performClick();
        waitFor("the report toast", () -> app.getString(R.string.reported).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state) {
            State.Report r = server.state.reports.get(0);
            // Type 0 with id 1 targets post 1; reason 5 stores its label joined to the typed text.
            assertEquals("0 1 Something else: a bot", r.type + " " + r.id + " " + r.reason);
        }
    }

    @Test
    public void commentPopupDeletesReportsAndAsksForFriendship() throws Exception {
        ActivityPost post = othersLinkPost();
        sendComment(post, "mine");
        sendComment(post, "mine too");
        ListView chat = post.findViewById(android.R.id.list);
        // Position 4 is "mine too"; once its answer is back both comments have server ids.
        waitFor("its answer", () -> !((Comment) chat.getItemAtPosition(4)).getIsLoading());

        // Own comments: delete, no friend request; the post's count goes down. The second is
        // deleted before the first delete's answer.
        View mine = commentRow(post, "mine"), mineToo = commentRow(post, "mine too");
        View popup = popup(mine);
        assertEquals(View.GONE, popup.findViewById(R.id.btn_addFriend).getVisibility());
        popup.findViewById(R.id.btn_delete).performClick();
        // The second delete is sent before the first delete's answer arrives.
        popup(mineToo).findViewById(R.id.btn_delete).performClick();
        // The count drops from 4 to 2 and the list from five items to three.
        waitFor("the count to go down", () -> "2".equals(text(post, R.id.txt_commentCount)));
        assertEquals(3, chat.getCount());
        synchronized (server.state) {
            // Only the author's two comments are left on the server.
            assertEquals(2, server.state.comments.size());
        }

        // Another user's comment: no delete; report it with reason 2.
        popup = popup(commentRow(post, "first"));
        assertEquals(View.GONE, popup.findViewById(R.id.btn_delete).getVisibility());
        popup.findViewById(R.id.btn_report).performClick();
        View report = dialogView(post, "report");
        report.findViewById(R.id.rdo_report2).performClick();
        report.findViewById(R.id.btn_report).performClick();
        waitFor("the comment report", () -> { synchronized (server.state) { return server.state.reports.size() == 1; } });
        synchronized (server.state) {
            State.Report r = server.state.reports.get(0);
            // Type 1 with id 1 targets a comment, the author's first one here.
            assertEquals("1 1 " + app.getString(R.string.report_reason2), r.type + " " + r.id + " " + r.reason);
        }

        // A friend request needs a title and a message, and a key.
        View dialog = friendDialog(post, "first");
        // With the title and message empty, the dialog refuses with a toast and sends nothing.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.error_no_title_message), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.txt_title, "Hi");
        type(dialog, R.id.txt_message, "Coffee?");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("the no-keys toast", () -> app.getString(R.string.error_no_keys).equals(ShadowToast.getTextOfLatestToast()));

        // One key for fb-me, so the second friend request can be paid for.
        synchronized (server.state) {
            server.state.userByFbId("fb-me").keyPoints += 1;            // a purchase, by test code
        }
        dialog = friendDialog(post, "first");
        type(dialog, R.id.txt_title, "Hi");
        type(dialog, R.id.txt_message, "Coffee?");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("the sent toast", () -> app.getString(R.string.purchase_requestFriend_success).equals(ShadowToast.getTextOfLatestToast()));
        // The author's first request shows its title, message and the asker's gender, "male" from
        // register.
        JSONObject got = call("getFriendRequests", auth(author)).getJSONArray("friendRequest").getJSONObject(0);
        assertEquals("Hi Coffee? male", got.getString("friendRequestTitle") + " " + got.getString("friendRequestMessage")
                + " " + got.getString("fbGender"));

        // The author deletes the post meanwhile: a comment shown at once is refused and leaves.
        call("deletePost", auth(author, "postId", "1"));
        type(post, R.id.txt_comment, "too late");
        post.findViewById(R.id.btn_send).performClick();
        // The comment is listed at once (4 items), then removed when the server refuses it (3
        // items).
        assertEquals(4, chat.getCount());
        waitFor("the refusal", () -> app.getString(R.string.error_server_down).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, chat.getCount());
    }

    @Test
    public void reportAndFriendDialogsClosedBeforeTheServerAnswers() throws Exception {
        ActivityPost post = othersLinkPost();
        List<String> requests = requests();
        String report = app.getString(R.string.server_report);

        // Sent, then closed at once: the answer still says it was reported.
        post.findViewById(R.id.btn_report).performClick();
        dialogView(post, "report").findViewById(R.id.rdo_report1).performClick();
        dialogView(post, "report").findViewById(R.id.btn_report).performClick();
        // Closes the dialog right after sending; the answer still shows the "reported" toast and
        // the server keeps one report.
        closeNow(post, "report");
        waitFor("the report's answer", () -> requests.contains("done " + report));
        assertEquals(app.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            assertEquals(1, server.state.reports.size());
        }

        // With the server gone: a report, and the friend dialog's key count, each failing after the close.
        stopServer();
        post.findViewById(R.id.btn_report).performClick();
        dialogView(post, "report").findViewById(R.id.rdo_report2).performClick();
        dialogView(post, "report").findViewById(R.id.btn_report).performClick();
        closeNow(post, "report");
        // Two report calls are done: the first succeeded, this one failed after its dialog closed.
        waitFor("the report's failure", () -> times(requests, "done " + report) == 2);
        popup(commentRow(post, "first")).findViewById(R.id.btn_addFriend).performClick();
        // Attaches the friend dialog so its key count request starts before the close.
        post.getSupportFragmentManager().executePendingTransactions();
        closeNow(post, "chatAddFriend");
        waitFor("the key count's failure", () -> requests.contains("done " + app.getString(R.string.server_getKeyPoints)));
    }

    @Test
    public void serverRulesForIdentitiesDeleteRightsAndKeys() throws Exception {
        JSONObject owner = user("fb-a");
        JSONObject b = user("fb-b");
        JSONObject admin = user("fb-admin");
        synchronized (server.state) {
            // The admin flag is set straight on the server state.
            server.state.userByFbId("fb-admin").admin = true;         // the operator's flag
        }
        // Post 1 and its chat chat1; a second post 2 is made for the admin delete below.
        int chat1 = call("compose", auth(owner, "postContent", "one", "postColor", "2", "locationId", "1", "over18", "1")).getInt("chatId");
        call("compose", auth(owner, "postContent", "two", "postColor", "3", "locationId", "1", "over18", "1"));

        // A letter and colour per user and chat, kept for later comments, distinct within a chat.
        JSONObject b1 = comment(b, chat1, "x");
        JSONObject b2 = comment(b, chat1, "y");
        JSONObject o1 = comment(owner, chat1, "z");
        assertEquals(icon(b1), icon(b2));
        assertFalse(icon(b1).equals(icon(o1)));
        assertEquals(b1.getInt("commentUpdatedOn"), b2.getInt("commentUpdatedOn"));

        // A friend request costs a key: refused with none, taken once credited.
        String[] ask = auth(b, "commentId", o1.getString("commentId"), "friendRequestTitle", "t", "friendRequestMessage", "m", "purchaseType", "0");
        // With no key the server answers with the error text and not a request.
        assertEquals("not enough keys", call("requestFriend", ask).getString("error"));
        synchronized (server.state) {
            server.state.userByFbId("fb-b").keyPoints = 1;
        }
        // With one key credited, the request takes it (1 to 0) and the owner sees one request.
        assertEquals(0, call("requestFriend", ask).getInt("keyPoints"));
        assertEquals(1, call("getFriendRequests", auth(owner)).getInt("count"));
        // With the key spent, a repeat request fails again.
        assertTrue(call("requestFriend", ask).has("error"));

        // Delete: only the author, or an admin.
        assertTrue(call("deleteComment", auth(owner, "commentId", b1.getString("commentId"))).has("error"));
        assertFalse(call("deleteComment", auth(b, "commentId", b1.getString("commentId"))).has("error"));
        assertFalse(call("deleteComment", auth(admin, "commentId", o1.getString("commentId"))).has("error"));
        assertTrue(call("deletePost", auth(b, "postId", "1")).has("error"));
        assertFalse(call("deletePost", auth(owner, "postId", "1")).has("error"));
        assertFalse(call("deletePost", auth(admin, "postId", "2")).has("error"));
    }

    // ---- helpers ----

    private JSONObject author;

    /** fb-me signs in and opens, from the global feed, another user's link post with two comments. */
    private ActivityPost othersLinkPost() throws Exception {
        // Kept in the author field for later calls made as the post's author.
        author = user("fb-author");
        int chatId = call("composeLink", auth(author, "postContent", "Look here", "postLinkUrl", "http://127.0.0.1:9/story",
                "postLinkImageUrl", "", "postLinkTitle", "Story", "postColor", "0", "locationId", "1", "over18", "1")).getInt("chatId");
        comment(author, chatId, "first");
        comment(author, chatId, "second");
        ActivityMain main = signInNewUser("fb-me");
        ActivityPost post = Robolectric.buildActivity(ActivityPost.class, openFromFeed(main, 1)).setup().get();
        // Waiting for the last comment makes the initial load finish before the test acts.
        commentRow(post, "second");   // loaded first: a later load would replace the list
        return post;
    }

    private static ActivityCompose openCompose(ActivityMain main) {
        main.findViewById(R.id.btn_compose).performClick();
        return Robolectric.buildActivity(ActivityCompose.class, waitForStarted(main, ActivityCompose.class)).setup().get();
    }

    private static FragmentFeed feed(ActivityMain main, int tab) {
        // The pager's fragments are looked up under the tag "android:switcher:<pager id>:<tab>".
        return (FragmentFeed) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    /** Taps the first post of a feed tab; the Intent of the post screen it starts. */
    private static Intent openFromFeed(ActivityMain main, int tab) {
        ListView list = (ListView) feed(main, tab).getView().findViewById(R.id.list_feed);
        waitFor("a post in tab " + tab, () -> list.getAdapter().getCount() > 0);
        // Clicks position 0 with a row built from the adapter and item id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return waitForStarted(main, ActivityPost.class);
    }

    private static void enterLink(ActivityCompose compose, String url) {
        compose.findViewById(R.id.edt_link).requestFocus();
        type(compose, R.id.edt_link, url);
        // Moving focus to the text field makes the screen read the link.
        compose.findViewById(R.id.edt_linkText).requestFocus();        // leaving the field reads the link
    }

    private static void sendComment(ActivityPost post, String text) {
        type(post, R.id.txt_comment, text);
        post.findViewById(R.id.btn_send).performClick();
        commentRow(post, text);
    }

    /** The text view of the shown comment with this text. */
    private static View commentRow(ActivityPost post, String text) {
        ListView chat = post.findViewById(android.R.id.list);
        // A one-slot array, so the lambda can hand the found view out.
        View[] found = new View[1];
        waitFor("the comment " + text, () -> {
            for (int i = 0; i < chat.getChildCount(); i++) {
                TextView t = chat.getChildAt(i).findViewById(R.id.txt_comment);
                // Every shown row is checked, so if two rows match, the last one wins.
                if (t != null && t.getText().toString().equals(text)) found[0] = t;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Long-presses a comment; the popup's view. */
    private static View popup(View comment) {
        comment.performLongClick();
        // The popup is the latest popup window the application shadow recorded.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View friendDialog(ActivityPost post, String comment) {
        popup(commentRow(post, comment)).findViewById(R.id.btn_addFriend).performClick();
        return dialogView(post, "chatAddFriend");
    }

    /**
     * Accepts either a View or an Activity as the screen to look the field up in.
     */
    private static void type(Object screen, int id, String text) {
        ((TextView) (screen instanceof View ? ((View) screen).findViewById(id) : ((Activity) screen).findViewById(id))).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int topIcon(ActivityPost post) {
        // Index 1 of the compound drawables is the top one; its resource id says pinned or not.
        return shadowOf(((TextView) post.findViewById(R.id.txt_pinCount)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private static String icon(JSONObject reply) throws Exception {
        // The reply's letter and colour as "letter/colour", for comparing identities.
        return reply.getInt("commentLetter") + "/" + reply.getInt("commentColor");
    }

    private static int pins(int postId) {
        synchronized (server.state) {
            return server.state.posts.get(postId).likedBy.size();
        }
    }

    private static int chatOfPost(int postId) {
        synchronized (server.state) {
            return server.state.posts.get(postId).chatId;
        }
    }

    /** Another user, registered over HTTP as that user's app does. */
    private static JSONObject user(String fbId) throws Exception {
        return call("register", "fbId", fbId, "fbName", fbId, "fbGender", "male", "over18", "1", "over25", "0");
    }

    private static String[] auth(JSONObject user, String... more) throws Exception {
        // Copies the four id and key entries into an array sized for the rest, then appends the
        // extra pairs; e.g. auth(u, "postId", "1") gives six entries.
        String[] all = Arrays.copyOf(new String[] {"lorlebexId", "" + user.getInt("lorlebexId"),
                "lorlebexKey", user.getString("lorlebexKey")}, 4 + more.length);
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    /** A comment by that user, sent as its app sends the first one (no icon yet). */
    private static JSONObject comment(JSONObject user, int chatId, String text) throws Exception {
        // Letter and colour -1 with commentUpdatedOn 0 ask the server to assign the user's
        // identity in that chat.
        return call("comment", auth(user, "chatId", "" + chatId, "chatType", "1", "fbGender", "male",
                "commentLetter", "-1", "commentColor", "-1", "commentUpdatedOn", "0", "commentContent", text));
    }
}
