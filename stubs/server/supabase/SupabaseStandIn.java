/*
 * Serves auth and sync requests over HTTPS from in-memory maps: sign-up and refresh mint UUID
 * tokens, and each authenticated request is resolved to a user whose rows are written and listed
 * under a lock.
 */
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Supabase project that SupabaseClient talks to (anonymous sign-up, token
 * refresh, the apply_sync_batch function and the sync_items table), which can't be reached from
 * here. HTTPS on localhost with the build's keytool certificate; state in memory.
 * By hand (port 8443): mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=supabase.SupabaseStandIn
 */
public class SupabaseStandIn implements AutoCloseable {
    public static final String KEY = "local-publishable-key";
    private final HttpsServer server;
    private final Map<String, String> userOfAccess = new HashMap<>(), userOfRefresh = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
    /** Requests wait here while a test holds it closed. */
    public volatile CountDownLatch hold = new CountDownLatch(0);

    public SupabaseStandIn(int port, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "https://localhost:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    /** The user's rows, oldest client_updated_at first. */
    public synchronized List<JSONObject> rows(String user) {
        List<JSONObject> out = new ArrayList<>(rows.getOrDefault(user, Map.of()).values());
        out.sort(Comparator.comparingLong(r -> r.optLong("client_updated_at")));
        return out;
    }

    /** Stores a row under (kind, item_id) unless the stored one is newer. */
    public synchronized void put(String user, JSONObject item) throws Exception {
        Map<String, JSONObject> mine = rows.computeIfAbsent(user, u -> new HashMap<>());
        String key = item.getString("kind") + "/" + item.getString("item_id");
        JSONObject old = mine.get(key);
        if (old != null && old.getLong("client_updated_at") > item.getLong("client_updated_at")) return;
        mine.put(key, new JSONObject().put("item_id", item.getString("item_id")).put("kind", item.getString("kind"))
                .put("payload", item.optJSONObject("payload")).put("client_updated_at", item.getLong("client_updated_at"))
                .put("deleted_at_ms", item.isNull("deleted_at_ms") ? JSONObject.NULL : item.get("deleted_at_ms")));
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            hold.await();
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!KEY.equals(ex.getRequestHeaders().getFirst("apikey"))) { send(ex, 401, "{\"message\":\"No API key found in request\"}"); return; }
            if (path.equals("/auth/v1/signup")) { send(ex, 200, session(UUID.randomUUID().toString())); return; }
            if (path.equals("/auth/v1/token")) {
                String user;
                synchronized (this) { user = userOfRefresh.remove(new JSONObject(body).optString("refresh_token")); }
                if (user == null) send(ex, 400, "{\"error\":\"invalid_grant\"}"); else send(ex, 200, session(user));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization"), user;
            synchronized (this) { user = auth == null ? null : userOfAccess.get(auth.replaceFirst("^Bearer ", "")); }
            if (user == null) { send(ex, 401, "{\"message\":\"JWT invalid\"}"); return; }
            if (path.equals("/rest/v1/rpc/apply_sync_batch") && ex.getRequestMethod().equals("POST")) {
                JSONArray items = new JSONObject(body).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) put(user, items.getJSONObject(i));
                send(ex, 204, null);
            } else if (path.equals("/rest/v1/sync_items") && ex.getRequestMethod().equals("GET")) {
                // Query parameters are ignored here, so filters and column selection have no
                // effect, unlike PostgREST, which applies them.
                send(ex, 200, new JSONArray(rows(user)).toString());
            } else send(ex, 404, "{}");
        } catch (Exception e) {
            try { send(ex, 500, "{}"); } catch (Exception ignored) {}
        }
    }

    private synchronized String session(String user) throws Exception {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        // The access token is a random UUID that stays valid until the server stops, whatever
        // expires_in says, unlike Supabase, whose access tokens are JWTs that expire.
        userOfAccess.put(access, user);
        userOfRefresh.put(refresh, user);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
                .put("token_type", "bearer").put("user", new JSONObject().put("id", user)).toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws Exception {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        SupabaseStandIn s = new SupabaseStandIn(Integer.parseInt(args.length > 0 ? args[0] : "8443"), "target/localhost.p12");
        System.out.println("Supabase stand-in at " + s.url() + " (apikey " + KEY + "); Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
