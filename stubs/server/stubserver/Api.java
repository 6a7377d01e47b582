// Stand-in for the app's PHP backend (stubs/server), written for this project:
// the 35 endpoints of /lorlebex/php/<name>.php. Form fields in, one JSON
// object out, a failure as {"error": "..."}. Keys are the app's PROPERTY_* values.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.State.Chat;
import stubserver.State.Comment;
import stubserver.State.Email;
import stubserver.State.FriendRequest;
import stubserver.State.Identity;
import stubserver.State.Location;
import stubserver.State.Match;
import stubserver.State.Post;
import stubserver.State.Report;
import stubserver.State.User;

public final class Api {

    /** Key points a friend request costs the sender. */
    public static final int REQUEST_FRIEND_COST = 1;
    /** Key points accepting a friend request costs the acceptor. */
    public static final int ACCEPT_FRIEND_COST = 1;
    /** Key points making a random chat permanent costs (obtainFriend without a day pass). */
    public static final int OBTAIN_FRIEND_COST = 1;
    public static final int PAGE_SIZE = 20;
    public static final int RECENT_COMMENTS = 50;
    static final long ROOM_PRESENCE_MS = 60_000L;

    /** A refused request; answered as {"error": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    /** The form fields of one request. */
    static final class Req {
        final Map<String, String> p;

        Req(Map<String, String> p) {
            this.p = p;
        }

        boolean has(String k) {
            return p.containsKey(k);
        }

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int num(String k, int def) {
            try {
                return Integer.parseInt(str(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean flag(String k, boolean def) {
            String v = str(k).trim();
            if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
            if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
            return def;
        }
    }

    private final StubServer server;
    private final State s;

    Api(StubServer server) {
        this.server = server;
        this.s = server.state;
    }

    /** Runs one endpoint; null means no such endpoint. Caller holds the state lock. */
    Json.Obj handle(String name, Req r) {
        switch (name) {
            case "checkVersion": return checkVersion();
            case "register": return register(r);
            case "addFriend": return addFriend(r);
            case "setRandomChatActive": return setRandomChatActive(r);
            case "getSupportedLocations": return getSupportedLocations();
            case "updateLocation": return updateLocation(r);
            case "feed": return feed(r);
            case "getMyPosts": return getMyPosts(r);
            case "getLikedPosts": return getLikedPosts(r);
            case "compose": return compose(r, false);
            case "composeLink": return compose(r, true);
            case "deletePost": return deletePost(r);
            case "likeUnlikePost": return likeUnlikePost(r);
            case "logLinkClicked": return logLinkClicked(r);
            case "chat": return chat(r);
            case "comment": return comment(r);
            case "deleteComment": return deleteComment(r);
            case "getMyChats": return getMyChats(r);
            case "deleteChat": return deleteChat(r);
            case "searchRandomChat": return searchRandomChat(r);
            case "stopSearchRandomChat": return stopSearchRandomChat(r);
            case "respondRandomChat": return respondRandomChat(r);
            case "requestFriend": return requestFriend(r);
            case "getFriendRequests": return getFriendRequests(r);
            case "respondRequest": return respondRequest(r);
            case "obtainFriend": return obtainFriend(r);
            case "getKeyPoints": return getKeyPoints(r);
            case "useCoupon": return useCoupon(r);
            case "setGlobalNotification": return setGlobalNotification(r);
            case "switch_18": return switch18(r);
            case "getNotice": return getNotice(r);
            case "sendEmail": return sendEmail(r);
            case "report": return report(r);
            case "getGlobalMessage": return getGlobalMessage(r);
            case "getGlobalChatCount": return getGlobalChatCount(r);
            default: return null;
        }
    }

    // ---- helpers ----

    private boolean banned(User u) {
        return u.banned || server.bannedFbIds.contains(u.fbId);
    }

    private User auth(Req r) {
        User u = s.users.get(r.num("lorlebexId", 0));
        if (u == null || !u.key.equals(r.str("lorlebexKey"))) throw new Fail("wrong lorlebexId or lorlebexKey");
        if (banned(u)) throw new Fail("user is banned");
        return u;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static int dayPassMinutes(User u) {
        long left = u.dayPassUntil - now();
        return left <= 0 ? 0 : (int) ((left + 59_999L) / 60_000L);
    }

    /** Pays for a friend action: a running day pass when asked for ("1"), else key points. */
    private static void pay(User u, boolean useDayPass, int keys) {
        if (useDayPass) {
            if (dayPassMinutes(u) <= 0) throw new Fail("no day pass");
            return;
        }
        if (u.keyPoints < keys) throw new Fail("not enough keys");
        u.keyPoints -= keys;
    }

    private Post post(Req r) {
        Post p = s.posts.get(r.num("postId", 0));
        if (p == null) throw new Fail("no such post");
        return p;
    }

    private static String city(int locationId) {
        Location l = State.location(locationId);
        return l == null ? "" : l.city;
    }

    private Json.Obj postJson(Post p, User viewer) {
        return Json.obj()
                .with("postId", p.id)
                .with("chatId", p.chatId)
                .with("postIsMyPost", p.ownerId == viewer.id)
                .with("locationCity", city(p.locationId))
                .with("postContent", p.content)
                .with("postLinkUrl", p.linkUrl)
                .with("postLinkImageUrl", p.linkImageUrl)
                .with("postLinkTitle", p.linkTitle)
                .with("postColor", p.color)
                .with("postLikeCount", p.likedBy.size())
                .with("postCommentCount", p.commentCount)
                .with("postIsLiked", p.likedBy.contains(viewer.id) ? 1 : 0)
                .with("postHoursAgo", (int) ((now() - p.createdAt) / 3_600_000L))
                .with("postUpdatedOn", p.updatedOn)
                .with("postIsUpdatedByMe", p.updatedBy == viewer.id);
    }

    /** One page of posts, newest first, from offset postIndex. */
    private Json.Obj page(List<Post> posts, User viewer, Req r) {
        posts.sort(Comparator.comparingInt((Post p) -> p.id).reversed());
        int from = Math.max(0, r.num("postIndex", 0));
        List<Object> feed = new ArrayList<>();
        for (int i = from; i < posts.size() && feed.size() < PAGE_SIZE; i++) feed.add(postJson(posts.get(i), viewer));
        return Json.obj().with("count", feed.size()).with("feed", feed);
    }

    private Chat chatFor(User u, int chatId) {
        Chat c = s.chats.get(chatId);
        if (c == null) throw new Fail("no such chat");
        if (c.isOneToOne() && (!c.members.contains(u.id) || c.left.contains(u.id))) throw new Fail("not in this chat");
        if (State.KIND_POST.equals(c.kind) && !s.posts.containsKey(c.postId)) throw new Fail("post was deleted");
        return c;
    }

    private static Json.Obj icon(Identity id) {
        return Json.obj().with("chatColorId", id.color).with("chatLetterId", id.letter);
    }

    private Json.Obj chatOpened(Chat c, User u) {
        User partner = s.users.get(c.partnerOf(u.id));
        return Json.obj()
                .with("chatId", c.id)
                .with("chatIcon", icon(s.identity(c, u)))
                .with("chatPartnerIcon", icon(s.identity(c, partner)))
                .with("chatShowTimer", c.showTimer ? 1 : 0);
    }

    private void seeRoom(User u, int room) {
        u.chatGlobal = room;
        u.roomSeenAt = now();
    }

    private int roomCount(int room) {
        int n = 0;
        for (User u : s.users.values()) {
            if (u.chatGlobal == room && !banned(u) && (u.active || now() - u.roomSeenAt < ROOM_PRESENCE_MS)) n++;
        }
        return n;
    }

    // ---- registration, version, presence ----

    private Json.Obj checkVersion() {
        return Json.obj().with("version", server.version).with("maintenance", server.maintenance ? 1 : 0);
    }

    private Json.Obj register(Req r) {
        String fbId = r.str("fbId").trim();
        if (fbId.isEmpty()) throw new Fail("missing fbId");
        User u = s.usersByFbId.get(fbId);
        if (u == null) {
            u = new User();
            u.id = s.nextUserId++;
            u.key = s.newKey();
            u.fbId = fbId;
            u.locationId = 0;
            u.chatGlobal = State.FIRST_ROOM + (u.id - 1) % State.ROOM_COUNT;
            s.users.put(u.id, u);
            s.usersByFbId.put(fbId, u);
        }
        if (r.has("deviceId")) u.deviceId = r.str("deviceId");
        if (r.has("fbName")) u.name = r.str("fbName");
        if (!r.str("fbGender").trim().isEmpty()) u.gender = r.str("fbGender").trim();
        u.over18 = r.flag("over18", u.over18);
        u.over25 = r.flag("over25", u.over25);
        if (!r.str("gcmId").trim().isEmpty()) u.gcmId = r.str("gcmId").trim();
        return Json.obj()
                .with("lorlebexId", u.id)
                .with("lorlebexKey", u.key)
                .with("locationId", u.locationId)
                .with("chatGlobal", u.chatGlobal)
                .with("settingsNotificationGlobal", u.notifyGlobal ? 1 : 0)
                .with("userIsBanned", banned(u) ? 1 : 0)
                .with("userIsAdmin", u.admin ? 1 : 0);
    }

    private Json.Obj addFriend(Req r) {
        String fbId = r.str("fbId").trim();
        if (fbId.isEmpty()) throw new Fail("missing fbId");
        int n = r.num("numFriends", -1);
        if (n < 0) throw new Fail("missing numFriends");
        List<String> friends = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String f = r.str("friendId" + i).trim();
            if (!f.isEmpty() && !friends.contains(f)) friends.add(f);
        }
        s.fbFriends.put(fbId, friends);
        return Json.obj().with("count", friends.size());
    }

    private Json.Obj setRandomChatActive(Req r) {
        User u = auth(r);
        u.active = r.flag("isActive", false);
        if (u.active) s.tryMatch(u);
        return Json.obj().with("isActive", u.active ? 1 : 0);
    }

    // ---- locations ----

    private Json.Obj getSupportedLocations() {
        List<Object> list = new ArrayList<>();
        for (Location l : State.LOCATIONS) {
            list.add(Json.obj()
                    .with("locationId", l.id)
                    .with("locationCity", l.city)
                    .with("locationCountry", l.country)
                    .with("locationLatitude", l.latitude)
                    .with("locationLongitude", l.longitude));
        }
        return Json.obj().with("count", list.size()).with("locations", list);
    }

    private Json.Obj updateLocation(Req r) {
        User u = auth(r);
        int id = r.num("locationId", 0);
        if (State.location(id) == null) throw new Fail("unsupported location");
        u.locationId = id;
        return Json.obj().with("locationId", id);
    }

    // ---- feed, posts, likes ----

    private Json.Obj feed(Req r) {
        User u = auth(r);
        int location = r.num("locationId", 0);
        boolean over18 = r.flag("over18", u.over18);
        List<Post> list = new ArrayList<>();
        for (Post p : s.posts.values()) {
            if (p.over18 == over18 && (location == 0 || p.locationId == location)) list.add(p);
        }
        return page(list, u, r);
    }

    private Json.Obj getMyPosts(Req r) {
        User u = auth(r);
        List<Post> list = new ArrayList<>();
        for (Post p : s.posts.values()) if (p.ownerId == u.id) list.add(p);
        return page(list, u, r);
    }

    private Json.Obj getLikedPosts(Req r) {
        User u = auth(r);
        List<Post> list = new ArrayList<>();
        for (Post p : s.posts.values()) if (p.likedBy.contains(u.id)) list.add(p);
        return page(list, u, r);
    }

    private Json.Obj compose(Req r, boolean link) {
        User u = auth(r);
        String content = r.str("postContent");
        if (content.trim().isEmpty()) throw new Fail("empty post");
        int color = link ? 0 : r.num("postColor", -1);
        if (color < 0 || color > 7) throw new Fail("bad post color");
        int location = r.num("locationId", 0);
        if (State.location(location) == null) location = State.location(u.locationId) != null ? u.locationId : 1;
        Post p = new Post();
        if (link) {
            String url = r.str("postLinkUrl").trim();
            if (!url.startsWith("http")) throw new Fail("bad link");
            p.linkUrl = url;
            p.linkImageUrl = r.str("postLinkImageUrl").trim();
            p.linkTitle = r.str("postLinkTitle").trim();
        }
        p.id = s.nextPostId++;
        p.ownerId = u.id;
        p.locationId = location;
        p.over18 = r.flag("over18", u.over18);
        p.content = content;
        p.color = color;
        p.createdAt = now();
        p.updatedOn = s.nextStamp();
        p.updatedBy = u.id;
        Chat c = s.newChat(State.KIND_POST);
        c.postId = p.id;
        p.chatId = c.id;
        s.posts.put(p.id, p);
        return Json.obj().with("postId", p.id).with("chatId", p.chatId).with("postUpdatedOn", p.updatedOn);
    }

    private Json.Obj deletePost(Req r) {
        User u = auth(r);
        Post p = post(r);
        if (p.ownerId != u.id && !u.admin) throw new Fail("not your post");
        s.posts.remove(p.id);
        Chat c = s.chats.remove(p.chatId);
        if (c != null) for (int id : c.commentIds) s.comments.remove(id);
        return Json.obj().with("postId", p.id);
    }

    private Json.Obj likeUnlikePost(Req r) {
        User u = auth(r);
        Post p = post(r);
        // The app sends the state before its toggle: "1" = liked now, so unlike.
        if (r.flag("postLikeUnlike", false)) p.likedBy.remove(u.id);
        else p.likedBy.add(u.id);
        return Json.obj().with("postId", p.id)
                .with("postIsLiked", p.likedBy.contains(u.id) ? 1 : 0)
                .with("postLikeCount", p.likedBy.size());
    }

    private Json.Obj logLinkClicked(Req r) {
        auth(r);
        Post p = post(r);
        p.linkClicks++;
        return Json.obj().with("postId", p.id);
    }

    // ---- comments and chats ----

    private Json.Obj commentJson(Comment c, User viewer) {
        return Json.obj()
                .with("commentId", c.id)
                .with("chatId", c.chatId)
                .with("commentType", c.type)
                .with("commentOwner", c.owner)
                .with("commentMine", c.authorId == viewer.id)
                .with("fbGender", c.gender)
                .with("commentLetter", c.letter)
                .with("commentColor", c.color)
                .with("commentContent", c.content)
                .with("commentMinutesAgo", (int) ((now() - c.createdAt) / 60_000L));
    }

    private Json.Obj chat(Req r) {
        User u = auth(r);
        Chat c = chatFor(u, r.num("chatId", 0));
        if (State.KIND_GLOBAL.equals(c.kind)) seeRoom(u, c.id);
        boolean all = r.flag("chatLoadAll", false);
        List<Integer> ids = c.commentIds;
        int from = all ? 0 : Math.max(0, ids.size() - RECENT_COMMENTS);
        List<Object> list = new ArrayList<>();
        for (int i = ids.size() - 1; i >= from; i--) list.add(commentJson(s.comments.get(ids.get(i)), u));
        return Json.obj().with("count", list.size()).with("chat", list);
    }

    private Json.Obj comment(Req r) {
        User u = auth(r);
        Chat c = chatFor(u, r.num("chatId", 0));
        String content = r.str("commentContent");
        if (content.trim().isEmpty()) throw new Fail("empty comment");
        String gender = r.str("fbGender").trim().isEmpty() ? u.gender : r.str("fbGender").trim();
        Post p = State.KIND_POST.equals(c.kind) ? s.posts.get(c.postId) : null;
        Comment cm = s.addComment(c, u, 0, p != null && p.ownerId == u.id, gender, content);
        Identity id = c.identities.get(u.id);
        Map<String, String> chatPush = State.chatPush(cm);
        if (State.KIND_GLOBAL.equals(c.kind)) {
            seeRoom(u, c.id);
            for (User o : s.users.values()) {
                if (o == u || o.chatGlobal != c.id || banned(o)) continue;
                s.push(o, chatPush);
                if (o.notifyGlobal) {
                    Map<String, String> n = State.notificationPush("settingsNotificationGlobal", c.title + ": " + content);
                    n.put("chatId", "" + c.id);
                    s.push(o, n);
                }
            }
        } else if (p != null) {
            p.updatedOn = cm.timestamp;
            p.updatedBy = u.id;
            p.commentCount++;
            p.likedBy.add(u.id);
            Set<Integer> followers = new LinkedHashSet<>();
            followers.add(p.ownerId);
            for (int cid : c.commentIds) {
                Comment o = s.comments.get(cid);
                if (o != null && o.type == 0) followers.add(o.authorId);
            }
            followers.remove(u.id);
            for (int fid : followers) {
                User o = s.users.get(fid);
                if (o == null || banned(o)) continue;
                s.push(o, chatPush);
                Map<String, String> n = fid == p.ownerId
                        ? State.notificationPush("New comment on your post", "gcmComment")
                        : State.notificationPush("New comment on a post you commented on", "gcmCommentOther");
                n.put("chatId", "" + c.id);
                n.put("postId", "" + p.id);
                s.push(o, n);
            }
        } else if (c.isOneToOne()) {
            User o = s.users.get(c.partnerOf(u.id));
            if (o != null && !c.left.contains(o.id)) {
                s.push(o, chatPush);
                Map<String, String> n = State.notificationPush("gcmMessage", content);
                n.put("chatId", "" + c.id);
                s.push(o, n);
            }
        }
        return Json.obj()
                .with("commentId", cm.id)
                .with("commentUpdatedOn", id.assignedOn)
                .with("commentTimestamp", cm.timestamp)
                .with("commentLetter", cm.letter)
                .with("commentColor", cm.color);
    }

    private Json.Obj deleteComment(Req r) {
        User u = auth(r);
        Comment cm = s.comments.get(r.num("commentId", 0));
        if (cm == null) throw new Fail("no such comment");
        if (cm.authorId != u.id && !u.admin) throw new Fail("not your comment");
        s.comments.remove(cm.id);
        Chat c = s.chats.get(cm.chatId);
        if (c != null) {
            c.commentIds.remove(Integer.valueOf(cm.id));
            Post p = State.KIND_POST.equals(c.kind) ? s.posts.get(c.postId) : null;
            if (p != null && cm.type == 0) p.commentCount = Math.max(0, p.commentCount - 1);
        }
        return Json.obj().with("commentId", cm.id);
    }

    private Json.Obj getMyChats(Req r) {
        User u = auth(r);
        List<Chat> mine = new ArrayList<>();
        for (Chat c : s.chats.values()) {
            if (c.isOneToOne() && c.members.contains(u.id) && !c.left.contains(u.id)) mine.add(c);
        }
        mine.sort(Comparator.comparingLong((Chat c) -> c.lastActivity).thenComparingInt(c -> c.id).reversed());
        List<Object> list = new ArrayList<>();
        for (Chat c : mine) {
            Identity me = s.identity(c, u);
            Identity other = s.identity(c, s.users.get(c.partnerOf(u.id)));
            String last = "";
            if (!c.commentIds.isEmpty()) {
                Comment cm = s.comments.get(c.commentIds.get(c.commentIds.size() - 1));
                if (cm != null) last = cm.content;
            }
            list.add(Json.obj()
                    .with("chatId", c.id)
                    .with("chatColorId", me.color)
                    .with("chatLetterId", me.letter)
                    .with("chatPartnerColorId", other.color)
                    .with("chatPartnerLetterId", other.letter)
                    .with("chatLastComment", last)
                    .with("chatShowTimer", c.showTimer ? 1 : 0));
        }
        return Json.obj().with("count", list.size()).with("chat", list);
    }

    private Json.Obj deleteChat(Req r) {
        User u = auth(r);
        Chat c = chatFor(u, r.num("chatId", 0));
        if (!c.isOneToOne()) throw new Fail("only 1:1 chats can be left");
        if (u.match != null && u.match.chat == c) u.match = null;
        s.leaveChat(c, u);
        return Json.obj().with("chatId", c.id);
    }

    // ---- random chat ----

    private Json.Obj searchRandomChat(Req r) {
        User u = auth(r);
        if (!u.searching) {
            u.searching = true;
            u.searchingSince = now();
        }
        // A match still waiting for this user's answer is offered again; else look for a partner.
        if (u.match != null) s.push(u, State.chatRequestPush(u.match.other(u)));
        else s.tryMatch(u);
        return Json.obj().with("chatSearching", 1);
    }

    private Json.Obj stopSearchRandomChat(Req r) {
        User u = auth(r);
        u.searching = false;
        s.dropMatch(u);
        return Json.obj().with("chatSearching", 0);
    }

    /**
     * Accept ("1"): the first acceptor creates the random chat, and both sides get it (with their
     * own icon first) from their own accept. Decline: the match is dropped and the decliner stops
     * searching; the partner is matched again, or finds a "left" marker if it already holds the chat.
     */
    private Json.Obj respondRandomChat(Req r) {
        User u = auth(r);
        if (!"1".equals(r.str("chatAction").trim())) {
            u.searching = false;
            s.dropMatch(u);
            return Json.obj().with("chatSearching", 0);
        }
        Match m = u.match;
        if (m == null || !r.str("chatPartnerId").trim().equals("" + m.other(u).id)) {
            return Json.obj().with("chatId", 0);
        }
        if (m.chat == null) m.chat = s.newOneToOne(State.KIND_RANDOM, m.a, m.b);
        m.accepted.add(u.id);
        u.match = null;
        u.searching = false;
        return chatOpened(m.chat, u);
    }

    // ---- friends ----

    private Json.Obj requestFriend(Req r) {
        User u = auth(r);
        Comment cm = s.comments.get(r.num("commentId", 0));
        if (cm == null) throw new Fail("no such comment");
        User target = s.users.get(cm.authorId);
        if (target == null || banned(target)) throw new Fail("user not found");
        if (target == u) throw new Fail("that is your own comment");
        String title = r.str("friendRequestTitle").trim();
        String message = r.str("friendRequestMessage").trim();
        if (title.isEmpty() || message.isEmpty()) throw new Fail("title and message are required");
        pay(u, "1".equals(r.str("purchaseType").trim()), REQUEST_FRIEND_COST);
        FriendRequest fr = new FriendRequest();
        fr.id = s.nextRequestId++;
        fr.fromId = u.id;
        fr.toId = target.id;
        fr.commentId = cm.id;
        fr.gender = r.str("fbGender").trim().isEmpty() ? u.gender : r.str("fbGender").trim();
        fr.title = title;
        fr.message = message;
        s.requests.put(fr.id, fr);
        s.push(target, State.notificationPush("gcmFriendRequest", "New friend request: " + title));
        return Json.obj().with("friendRequestId", fr.id).with("keyPoints", u.keyPoints);
    }

    private Json.Obj getFriendRequests(Req r) {
        User u = auth(r);
        List<FriendRequest> mine = new ArrayList<>();
        for (FriendRequest fr : s.requests.values()) {
            if (fr.toId == u.id && "pending".equals(fr.status)) mine.add(fr);
        }
        Collections.reverse(mine);
        List<Object> list = new ArrayList<>();
        for (FriendRequest fr : mine) {
            list.add(Json.obj()
                    .with("friendRequestId", fr.id)
                    .with("fbGender", fr.gender)
                    .with("friendRequestTitle", fr.title)
                    .with("friendRequestMessage", fr.message));
        }
        return Json.obj().with("count", list.size()).with("friendRequest", list);
    }

    private Json.Obj respondRequest(Req r) {
        User u = auth(r);
        FriendRequest fr = s.requests.get(r.num("friendRequestId", 0));
        if (fr == null || fr.toId != u.id || !"pending".equals(fr.status)) throw new Fail("no such request");
        String response = r.str("friendRequestResponse").trim();
        switch (response) {
            case "1": {
                User from = s.users.get(fr.fromId);
                if (from == null || banned(from)) throw new Fail("user not found");
                pay(u, "1".equals(r.str("purchaseType").trim()), ACCEPT_FRIEND_COST);
                Chat c = s.newOneToOne(State.KIND_FRIEND, u, from);
                fr.status = "accepted";
                fr.chatId = c.id;
                Map<String, String> push = new LinkedHashMap<>();
                push.put("type", "chatCreated");
                push.put("chatId", "" + c.id);
                push.put("chatTitle", fr.title);
                s.push(from, push);
                return chatOpened(c, u).with("friendRequestId", fr.id);
            }
            case "0":
                fr.status = "declined";
                return Json.obj().with("friendRequestId", fr.id);
            case "2":
                fr.status = "reported";
                return Json.obj().with("friendRequestId", fr.id);
            default:
                throw new Fail("bad response");
        }
    }

    private Json.Obj obtainFriend(Req r) {
        User u = auth(r);
        Chat c = chatFor(u, r.num("chatId", 0));
        if (!State.KIND_RANDOM.equals(c.kind)) throw new Fail("not a random chat");
        pay(u, "1".equals(r.str("purchaseType").trim()), OBTAIN_FRIEND_COST);
        c.kind = State.KIND_FRIEND;
        c.showTimer = false;
        return Json.obj().with("chatId", c.id).with("keyPoints", u.keyPoints).with("dayPass", dayPassMinutes(u));
    }

    // ---- key points and coupons ----

    private Json.Obj getKeyPoints(Req r) {
        User u = auth(r);
        return Json.obj().with("keyPoints", u.keyPoints).with("dayPass", dayPassMinutes(u));
    }

    private Json.Obj useCoupon(Req r) {
        User u = auth(r);
        String code = r.str("couponCode").trim();
        if (code.isEmpty()) throw new Fail("Please enter a coupon code.");
        if (s.usedCoupons.contains(code)) throw new Fail("This coupon was already used.");
        Integer keys = s.coupons.remove(code);
        Integer minutes = keys == null ? s.dayPassCoupons.remove(code) : null;
        if (keys == null && minutes == null) throw new Fail("This coupon is not valid.");
        s.usedCoupons.add(code);
        if (keys != null) u.keyPoints += keys;
        if (minutes != null) u.dayPassUntil = Math.max(now(), u.dayPassUntil) + minutes * 60_000L;
        return Json.obj().with("keyPoints", u.keyPoints).with("dayPass", dayPassMinutes(u));
    }

    // ---- settings, notice, email, report ----

    private Json.Obj setGlobalNotification(Req r) {
        User u = auth(r);
        u.notifyGlobal = r.flag("settingsNotificationGlobal", u.notifyGlobal);
        return Json.obj().with("settingsNotificationGlobal", u.notifyGlobal ? 1 : 0);
    }

    private Json.Obj switch18(Req r) {
        User u = auth(r);
        u.over18 = r.flag("over18", u.over18);
        return Json.obj().with("over18", u.over18 ? 1 : 0);
    }

    private Json.Obj getNotice(Req r) {
        auth(r);
        return Json.obj().with("noticeTitle", s.noticeTitle).with("noticeContent", s.noticeContent);
    }

    private Json.Obj sendEmail(Req r) {
        User u = auth(r);
        String from = r.str("emailFrom").trim();
        String message = r.str("emailMessage").trim();
        int at = from.indexOf('@');
        if (at <= 0 || at == from.length() - 1) throw new Fail("bad email address");
        if (message.length() < 2) throw new Fail("message too short");
        Email e = new Email();
        e.userId = u.id;
        e.from = from;
        e.message = message;
        e.at = now();
        s.emails.add(e);
        return Json.obj().with("count", s.emails.size());
    }

    private Json.Obj report(Req r) {
        User by = s.users.get(r.num("reportBy", 0));
        if (by == null) throw new Fail("unknown reporter");
        int type = r.num("reportType", -1);
        int id = r.num("reportId", 0);
        boolean exists = type == 0 ? s.posts.containsKey(id)
                : type == 1 ? s.comments.containsKey(id)
                : type == 2 && s.requests.containsKey(id);
        if (!exists) throw new Fail("nothing to report");
        Report rep = new Report();
        rep.by = by.id;
        rep.type = type;
        rep.id = id;
        rep.reason = r.str("reportReason");
        rep.at = now();
        s.reports.add(rep);
        return Json.obj().with("count", s.reports.size());
    }

    // ---- global chat and ticker ----

    /**
     * The ticker: comments of the user's current global room, from authors of the same audience.
     * messageId 0 gives the newest one, else the next one newer than messageId; none is an error.
     */
    private Json.Obj getGlobalMessage(Req r) {
        User u = auth(r);
        int after = r.num("messageId", 0);
        boolean over18 = r.flag("over18", u.over18);
        Chat room = s.chats.get(u.chatGlobal);
        Comment pick = null;
        if (room != null) {
            for (int cid : room.commentIds) {
                Comment c = s.comments.get(cid);
                if (c == null || c.type != 0 || c.authorOver18 != over18) continue;
                if (after <= 0) pick = c;                       // newest wins
                else if (c.id > after) { pick = c; break; }     // next newer
            }
        }
        if (pick == null) throw new Fail("no new message");
        return Json.obj().with("messageId", pick.id).with("message", pick.content).with("commentColor", pick.color);
    }

    private Json.Obj getGlobalChatCount(Req r) {
        User u = auth(r);
        int room = r.num("chatGlobal", 0);
        if (room == -1) {
            List<Object> counts = new ArrayList<>();
            List<Object> titles = new ArrayList<>();
            for (int i = 0; i < State.ROOM_COUNT; i++) {
                counts.add(roomCount(State.FIRST_ROOM + i));
                titles.add(State.ROOM_TITLES[i]);
            }
            return Json.obj().with("count", State.ROOM_COUNT).with("chatGlobalCount", counts).with("chatGlobalTitle", titles);
        }
        if (!State.isRoom(room)) throw new Fail("no such room");
        seeRoom(u, room);
        return Json.obj().with("chatGlobalCount", roomCount(room)).with("chatGlobalTitle", s.chats.get(room).title);
    }
}
