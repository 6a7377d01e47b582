// Stand-in for the app's PHP backend (stubs/server), written for this project:
// the in-memory data (users, posts, chats, comments, friend requests, coupons, mail, reports,
// push queues) and the fixed data (cities, global rooms, notice). Tests may read and write these
// public fields directly, holding the lock: synchronized (server.state) { ... }.
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public final class State {

    public static final int FIRST_ROOM = 1101;
    public static final int ROOM_COUNT = 8;
    public static final int LETTERS = 95;
    public static final int COLORS = 11;

    public static final String KIND_GLOBAL = "global";
    public static final String KIND_POST = "post";
    public static final String KIND_RANDOM = "random";
    public static final String KIND_FRIEND = "friend";

    public static final class Location {
        public final int id;
        public final String city;
        public final String country;
        public final double latitude;
        public final double longitude;

        Location(int id, String city, String country, double latitude, double longitude) {
            this.id = id;
            this.city = city;
            this.country = country;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** Supported cities; id 1 is the app's default location. */
    public static final List<Location> LOCATIONS = Collections.unmodifiableList(Arrays.asList(
            new Location(1, "Toronto", "Canada", 43.6532, -79.3832),
            new Location(2, "Vancouver", "Canada", 49.2827, -123.1207),
            new Location(3, "Montreal", "Canada", 45.5017, -73.5673),
            new Location(4, "Calgary", "Canada", 51.0447, -114.0719),
            new Location(5, "Ottawa", "Canada", 45.4215, -75.6972),
            new Location(6, "New York", "US", 40.7128, -74.0060),
            new Location(7, "Los Angeles", "US", 34.0522, -118.2437),
            new Location(8, "Chicago", "US", 41.8781, -87.6298),
            new Location(9, "San Francisco", "US", 37.7749, -122.4194),
            new Location(10, "Seattle", "US", 47.6062, -122.3321),
            new Location(11, "Boston", "US", 42.3601, -71.0589)));

    public static final String[] ROOM_TITLES = {
            "Lounge", "Music", "Movies", "Sports", "Games", "Food", "Travel", "Late Night"};

    public static final class User {
        public int id;
        public String key;
        public String fbId;
        public String deviceId = "";
        public String name = "";
        public String gender = "male";
        public String gcmId = "";
        public boolean over18;
        public boolean over25;
        public int locationId;          // 0 = not chosen yet
        public int chatGlobal;          // current global room 1101..1108
        public long roomSeenAt;         // last time the user looked at its room
        public boolean notifyGlobal;
        public boolean banned;
        public boolean admin;
        public boolean active;          // app in the foreground (setRandomChatActive)
        public boolean searching;       // looking for a random partner
        public long searchingSince;
        public Match match;             // pending random match, if any
        public int keyPoints;           // purchases: 0 for a new user
        public long dayPassUntil;       // millis; 0 = no day pass
    }

    public static final class Post {
        public int id;
        public int chatId;
        public int ownerId;
        public int locationId;
        public boolean over18;
        public String content = "";
        public String linkUrl = "\"\"";  // the 2-character sentinel for a non-link post
        public String linkImageUrl = "";
        public String linkTitle = "";
        public int color;
        public final Set<Integer> likedBy = new HashSet<>();
        public int commentCount;
        public int linkClicks;
        public long createdAt;
        public String updatedOn;
        public int updatedBy;
    }

    public static final class Identity {
        public int letter;
        public int color;
        public int assignedOn;
    }

    public static final class Chat {
        public int id;
        public String kind;
        public String title = "";
        public int postId;                                     // post chats
        public final List<Integer> members = new ArrayList<>(); // 1:1 chats: the two users
        public final Set<Integer> left = new HashSet<>();
        public boolean showTimer;
        public final Map<Integer, Identity> identities = new HashMap<>();
        public final List<Integer> commentIds = new ArrayList<>(); // oldest first
        public long createdAt;
        public long lastActivity;

        public boolean isOneToOne() {
            return KIND_RANDOM.equals(kind) || KIND_FRIEND.equals(kind);
        }

        public int partnerOf(int userId) {
            for (int m : members) if (m != userId) return m;
            return 0;
        }
    }

    public static final class Comment {
        public int id;
        public int chatId;
        public int authorId;
        public int type;               // 0 normal, 1 "partner left"
        public boolean owner;          // the author owns the post
        public String gender = "male";
        public int letter;
        public int color;
        public String content = "";
        public boolean authorOver18;
        public long createdAt;
        public String timestamp;
    }

    public static final class FriendRequest {
        public int id;
        public int fromId;
        public int toId;
        public int commentId;
        public String gender = "male";
        public String title = "";
        public String message = "";
        public String status = "pending";  // pending, accepted, declined, reported
        public int chatId;
    }

    /** A random match between two searching users, offered to both by a chatRequest push. */
    public static final class Match {
        public final User a;
        public final User b;
        public Chat chat;              // created when the first one accepts
        public final Set<Integer> accepted = new HashSet<>();

        Match(User a, User b) {
            this.a = a;
            this.b = b;
        }

        public User other(User u) {
            return u == a ? b : a;
        }
    }

    public static final class Report {
        public int by;
        public int type;
        public int id;
        public String reason = "";
        public long at;
    }

    public static final class Email {
        public int userId;
        public String from = "";
        public String message = "";
        public long at;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, User> usersByFbId = new HashMap<>();
    /** FB id -> that user's FB friends (addFriend); random matching never pairs FB friends. */
    public final Map<String, List<String>> fbFriends = new HashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Chat> chats = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, FriendRequest> requests = new LinkedHashMap<>();
    /** Coupon code -> key points; a code works once. The server ships none. */
    public final Map<String, Integer> coupons = new HashMap<>();
    /** Coupon code -> day-pass minutes; a code works once. The server ships none. */
    public final Map<String, Integer> dayPassCoupons = new HashMap<>();
    public final Set<String> usedCoupons = new HashSet<>();
    public final List<Email> emails = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Registration id -> queued push messages (string data maps), drained by /gcm/poll. */
    public final Map<String, List<Map<String, String>>> pushQueues = new LinkedHashMap<>();

    public String noticeTitle = "Welcome to LorleBex";
    public String noticeContent = "Be kind. Posts and chats are anonymous; report anything abusive.";

    int nextUserId;
    int nextPostId;
    int nextChatId;
    int nextCommentId;
    int nextRequestId;
    int nextRegistrationId;
    long lastStamp;
    Random random;
    private final SecureRandom secureRandom = new SecureRandom();

    public State() {
        clear();
    }

    /** Drops everything and sets up the eight global rooms again. */
    public void clear() {
        users.clear();
        usersByFbId.clear();
        fbFriends.clear();
        posts.clear();
        chats.clear();
        comments.clear();
        requests.clear();
        coupons.clear();
        dayPassCoupons.clear();
        usedCoupons.clear();
        emails.clear();
        reports.clear();
        pushQueues.clear();
        nextUserId = 1;
        nextPostId = 1;
        nextChatId = 10001;
        nextCommentId = 1;
        nextRequestId = 1;
        nextRegistrationId = 1;
        lastStamp = 0;
        random = new Random(1101);
        long now = System.currentTimeMillis();
        for (int i = 0; i < ROOM_COUNT; i++) {
            Chat room = new Chat();
            room.id = FIRST_ROOM + i;
            room.kind = KIND_GLOBAL;
            room.title = ROOM_TITLES[i];
            room.createdAt = now;
            room.lastActivity = now;
            chats.put(room.id, room);
        }
    }

    public User userByFbId(String fbId) {
        return usersByFbId.get(fbId);
    }

    public static Location location(int id) {
        for (Location l : LOCATIONS) if (l.id == id) return l;
        return null;
    }

    public static boolean isRoom(int chatId) {
        return chatId >= FIRST_ROOM && chatId < FIRST_ROOM + ROOM_COUNT;
    }

    String newKey() {
        byte[] b = new byte[16];
        secureRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    String newRegistrationId() {
        String id;
        do {
            id = "reg" + (nextRegistrationId++) + "-" + newKey().substring(0, 12);
        } while (pushQueues.containsKey(id));
        pushQueues.put(id, new ArrayList<>());
        return id;
    }

    /** A strictly increasing time stamp string, shared by posts' updatedOn and comments' timestamp. */
    String nextStamp() {
        long t = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = t;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** The user's stable identity in a chat; a free (letter, colour) pair is assigned on first use. */
    Identity identity(Chat chat, User u) {
        Identity id = chat.identities.get(u.id);
        if (id != null) return id;
        Set<Integer> used = new HashSet<>();
        for (Identity i : chat.identities.values()) used.add(i.letter * COLORS + i.color);
        int pick = random.nextInt(LETTERS * COLORS);
        if (used.size() < LETTERS * COLORS) {
            while (used.contains(pick)) pick = (pick + 1) % (LETTERS * COLORS);
        }
        id = new Identity();
        id.letter = pick / COLORS;
        id.color = pick % COLORS;
        id.assignedOn = (int) (System.currentTimeMillis() / 1000L);
        chat.identities.put(u.id, id);
        return id;
    }

    Chat newChat(String kind) {
        Chat c = new Chat();
        c.id = nextChatId++;
        c.kind = kind;
        c.createdAt = System.currentTimeMillis();
        c.lastActivity = c.createdAt;
        chats.put(c.id, c);
        return c;
    }

    Chat newOneToOne(String kind, User a, User b) {
        Chat c = newChat(kind);
        c.members.add(a.id);
        c.members.add(b.id);
        c.showTimer = KIND_RANDOM.equals(kind);
        identity(c, a);
        identity(c, b);
        return c;
    }

    Comment addComment(Chat chat, User author, int type, boolean owner, String gender, String content) {
        Identity id = identity(chat, author);
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.chatId = chat.id;
        c.authorId = author.id;
        c.type = type;
        c.owner = owner;
        c.gender = gender;
        c.letter = id.letter;
        c.color = id.color;
        c.content = content;
        c.authorOver18 = author.over18;
        c.createdAt = System.currentTimeMillis();
        c.timestamp = nextStamp();
        comments.put(c.id, c);
        chat.commentIds.add(c.id);
        chat.lastActivity = c.createdAt;
        return c;
    }

    /** Queues a push for the user's registration id (dropped when the user has none). */
    void push(User u, Map<String, String> data) {
        if (u == null || u.gcmId == null || u.gcmId.isEmpty()) return;
        pushQueues.computeIfAbsent(u.gcmId, k -> new ArrayList<>()).add(new LinkedHashMap<>(data));
    }

    static Map<String, String> chatPush(Comment c) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", "chat");
        m.put("chatId", "" + c.chatId);
        m.put("commentId", "" + c.id);
        m.put("commentType", "" + c.type);
        m.put("commentOwner", c.owner ? "1" : "0");
        m.put("fbGender", c.gender);
        m.put("commentLetter", "" + c.letter);
        m.put("commentColor", "" + c.color);
        m.put("commentContent", c.content);
        return m;
    }

    static Map<String, String> notificationPush(String title, String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", "notification");
        m.put("gcmTitle", title);
        m.put("gcmMessage", message);
        return m;
    }

    boolean areFbFriends(User a, User b) {
        List<String> fa = fbFriends.get(a.fbId);
        List<String> fb = fbFriends.get(b.fbId);
        return (fa != null && fa.contains(b.fbId)) || (fb != null && fb.contains(a.fbId));
    }

    /** Pairs a searching, active user with the longest-waiting other one and offers both the match. */
    void tryMatch(User u) {
        if (!u.searching || !u.active || u.match != null || u.banned) return;
        User best = null;
        for (User o : users.values()) {
            if (o == u || !o.searching || !o.active || o.match != null || o.banned) continue;
            if (areFbFriends(u, o)) continue;
            if (best == null || o.searchingSince < best.searchingSince) best = o;
        }
        if (best == null) return;
        Match m = new Match(u, best);
        u.match = m;
        best.match = m;
        push(u, chatRequestPush(best));
        push(best, chatRequestPush(u));
    }

    static Map<String, String> chatRequestPush(User partner) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", "chatRequest");
        m.put("chatPartnerId", "" + partner.id);
        m.put("chatPartnerSearching", "1");
        return m;
    }

    /**
     * The user turns the match down (decline or stop searching). Before any chat exists the partner
     * stays searching and is matched again; once the partner holds the chat, the user leaves it.
     */
    void dropMatch(User u) {
        Match m = u.match;
        if (m == null) return;
        User partner = m.other(u);
        u.match = null;
        if (partner.match == m) partner.match = null;
        if (m.chat == null) {
            tryMatch(partner);
        } else if (!m.chat.left.contains(u.id)) {
            leaveChat(m.chat, u);
        }
    }

    /** The user leaves a 1:1 chat: a "left" comment goes to the partner. */
    void leaveChat(Chat chat, User u) {
        chat.left.add(u.id);
        Comment c = addComment(chat, u, 1, false, u.gender, "Your partner left the chat.");
        User partner = users.get(chat.partnerOf(u.id));
        if (partner != null && !chat.left.contains(partner.id)) push(partner, chatPush(c));
    }
}
