// Stand-in for the app's PHP backend (stubs/server), written for this project:
// an HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 serving POST /lorlebex/php/<name>.php
// (form body in, JSON object out) and the push stand-in's /lorlebex/gcm/register and /poll.
// Settings: --port N (18080), --version N (1), --maintenance 0|1 (0), --ban FBID (repeatable).
// Tests: StubServer.start(port, version, maintenance), stop(), reset(); state is public.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final int DEFAULT_PORT = 18080;
    /** The app's versionCode. */
    public static final int DEFAULT_VERSION = 1;
    static final String PHP = "/lorlebex/php/";
    static final String GCM = "/lorlebex/gcm/";

    /** What checkVersion reports; settable at any time. */
    public volatile int version;
    public volatile boolean maintenance;
    /** Facebook ids the operator banned: register answers userIsBanned 1 and other calls fail. */
    public final Set<String> bannedFbIds = ConcurrentHashMap.newKeySet();
    /** All data; lock it (synchronized (state)) when touching it from a test. */
    public final State state = new State();
    /** Prints one line per request when set (--verbose). */
    public volatile boolean verbose;

    private final Api api = new Api(this);
    private HttpServer http;
    private ExecutorService pool;

    public StubServer(int version, boolean maintenance) {
        this.version = version;
        this.maintenance = maintenance;
    }

    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_VERSION, false);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port, see port()). */
    public static StubServer start(int port, int version, boolean maintenance) throws IOException {
        StubServer s = new StubServer(version, maintenance);
        s.listen(port);
        return s;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PHP, this::php);
        http.createContext(GCM, this::gcm);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        pool = null;
    }

    /** Clears all data (users, posts, chats, coupons, queues ...); keeps version, maintenance and bans. */
    public void reset() {
        synchronized (state) {
            state.clear();
        }
    }

    // ---- HTTP ----

    private void php(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(PHP.length());
        if (name.endsWith(".php")) name = name.substring(0, name.length() - 4);
        Map<String, String> form = form(ex);
        Json.Obj out;
        int status = 200;
        synchronized (state) {
            try {
                out = api.handle(name, new Api.Req(form));
                if (out == null) {
                    out = Json.error("unknown endpoint " + name);
                    status = 404;
                }
            } catch (Api.Fail f) {
                out = Json.error(f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = Json.error("server error: " + e);
            }
        }
        reply(ex, status, out, name, form);
    }

    private void gcm(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(GCM.length());
        Map<String, String> form = form(ex);
        Json.Obj out;
        int status = 200;
        synchronized (state) {
            if (name.equals("register")) {
                out = Json.obj().with("registrationId", state.newRegistrationId());
            } else if (name.equals("poll")) {
                List<Map<String, String>> q = state.pushQueues.get(form.getOrDefault("registrationId", ""));
                List<Object> messages = new ArrayList<>();
                if (q != null) {
                    messages.addAll(q);
                    q.clear();
                }
                out = Json.obj().with("messages", messages);
            } else {
                out = Json.error("unknown endpoint " + name);
                status = 404;
            }
        }
        reply(ex, status, out, "gcm/" + name, form);
    }

    private void reply(HttpExchange ex, int status, Json.Obj out, String name, Map<String, String> form) throws IOException {
        byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
        if (verbose) System.out.println(name + " " + form + " -> " + Json.write(out));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The query string plus an application/x-www-form-urlencoded UTF-8 body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), m);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
        return m;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // a malformed escape drops that field
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        int version = DEFAULT_VERSION;
        boolean maintenance = false;
        boolean verbose = false;
        List<String> bans = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--port": port = Integer.parseInt(need(a, v)); i++; break;
                case "--version": version = Integer.parseInt(need(a, v)); i++; break;
                case "--maintenance": maintenance = "1".equals(need(a, v)) || "true".equals(v); i++; break;
                case "--ban": bans.add(need(a, v)); i++; break;
                case "--verbose": verbose = true; break;
                default:
                    System.err.println("usage: StubServer [--port N] [--version N] [--maintenance 0|1] [--ban FBID]... [--verbose]");
                    System.exit(2);
            }
        }
        StubServer s = start(port, version, maintenance);
        s.bannedFbIds.addAll(bans);
        s.verbose = verbose;
        System.out.println("stub server listening on http://127.0.0.1:" + s.port() + "/lorlebex (version " + version
                + ", maintenance " + (maintenance ? 1 : 0) + ", banned " + bans + ")");
    }

    private static String need(String flag, String value) {
        if (value == null) throw new IllegalArgumentException(flag + " needs a value");
        return value;
    }
}
