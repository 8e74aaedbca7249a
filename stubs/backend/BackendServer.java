package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

/**
 * A stand-in for the lock backend the app talks to: the gateway (/v3), LockDepot (/v1) and the
 * tenant servers (/v2), all served on one plain-HTTP port of 127.0.0.1. It keeps its state in
 * memory, seeded from seed.json, and computes every answer from the request and that state.
 *
 * <p>A tenant's alias is "{base}" (served at base + "/v2/...") or "{base}/some/path" (served at
 * base + "/some/path/v2/..."); "{base}" in the seed is replaced by {@link #baseUrl()}.
 *
 * <p>Use from tests: {@code BackendServer server = BackendServer.start(null)} (default seed),
 * {@code start("{...json...}")} or {@code start("path/to/seed.json")}; then {@link #baseUrl()},
 * the read accessors below and {@link #stop()}. From a shell: {@code java backend.BackendServer
 * [port] [seed]}.
 */
public final class BackendServer {

    public static final String DEFAULT_SEED = "stubs/backend/seed.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] LOCK_INT_FIELDS = {"lock_type_id", "configuration", "next_server_key_id",
            "open_delay", "auth_users", "unlatch_by_default"};
    private static final String[] LOCK_STRING_FIELDS = {"name", "firmware_version_current", "firmware_version_next",
            "configuration_blob", "secure_configuration_blob", "app_level_key", "app_level_check_sum",
            "next_server_key_value", "next_server_key_checksum", "site"};
    private static final String[] FEATURES = {"site_visit_records", "lock_notes", "rts", "key_requests"};

    /** One request as received, with the status it was answered with. */
    public static final class Recorded {
        public final String method, path, query, body;
        public final Map<String, String> headers;
        public final int status;

        Recorded(String method, String path, String query, Map<String, String> headers, String body, int status) {
            this.method = method; this.path = path; this.query = query;
            this.headers = headers; this.body = body; this.status = status;
        }

        /** The body as JSON, or null when there was none. */
        public JsonObject json() { return body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject(); }

        /** Header by name, any case. */
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status; }
    }

    /** A support package uploaded to columbo/teleporte_logs. */
    public static final class SupportPackage {
        public final String id, clientId;
        public final byte[] zip;
        public final List<String> entryNames;

        SupportPackage(String id, String clientId, byte[] zip, List<String> entryNames) {
            this.id = id; this.clientId = clientId; this.zip = zip; this.entryNames = entryNames;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private long clockOffset = 0;
    private long nextId = 1;

    // Seeded state, keyed by e-mail (lower case), tenant id, membership id, hardware id, key id.
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> tenants = new LinkedHashMap<>();
    private final Map<String, JsonObject> memberships = new LinkedHashMap<>();
    private final Map<Long, JsonObject> locks = new TreeMap<>();
    private final Map<Long, JsonObject> keys = new TreeMap<>();
    private final TreeSet<String> firmwareVersions = new TreeSet<>();
    private final List<String> apiTokens = new ArrayList<>();
    private final List<String> organizationTokens = new ArrayList<>();
    private long tokenLifetime = 30 * 86400;

    // State recorded from the app.
    private final Map<String, JsonObject> tokens = new LinkedHashMap<>();
    private final List<JsonObject> visits = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final List<JsonObject> notes = new ArrayList<>();
    private final List<JsonObject> statuses = new ArrayList<>();
    private final List<JsonObject> accessRequests = new ArrayList<>();
    private final Map<String, JsonObject> workSessions = new LinkedHashMap<>();
    private final List<JsonObject> consents = new ArrayList<>();
    private final List<JsonObject> lockCertificates = new ArrayList<>();
    private final List<SupportPackage> supportPackages = new ArrayList<>();
    private final List<Recorded> recorded = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();

    // ---- Starting and stopping ----

    /** Starts on an ephemeral port. seed: null (default seed), JSON text, or a file path. */
    public static BackendServer start(String seed) throws IOException { return start(seed, 0); }

    public static BackendServer start(String seed, int port) throws IOException {
        BackendServer server = new BackendServer(port);
        try {
            server.load(readSeed(seed).replace("{base}", server.base));
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(args.length > 1 ? args[1] : null, port);
        System.out.println(server.baseUrl());
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private static String readSeed(String seed) throws IOException {
        if (seed != null && seed.trim().startsWith("{")) return seed;
        if (seed != null) return Files.readString(Path.of(seed));
        for (String candidate : new String[] {DEFAULT_SEED, "../" + DEFAULT_SEED, "seed.json"}) {
            if (Files.isRegularFile(Path.of(candidate))) return Files.readString(Path.of(candidate));
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new IOException("seed.json not found; run from the project root or pass a seed");
    }

    private void load(String text) {
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        long now = now();
        tokenLifetime = lng(seed, "token_lifetime_seconds", tokenLifetime);
        for (JsonElement e : array(seed, "api_tokens")) apiTokens.add(e.getAsString());
        for (JsonElement e : array(seed, "organization_tokens")) organizationTokens.add(e.getAsString());
        for (JsonElement e : array(seed, "firmware_versions")) firmwareVersions.add(e.getAsString());
        for (JsonElement e : array(seed, "accounts")) {
            JsonObject account = e.getAsJsonObject().deepCopy();
            accounts.put(str(account, "email").toLowerCase(Locale.ROOT), account);
        }
        for (JsonElement e : array(seed, "tenants")) {
            JsonObject tenant = e.getAsJsonObject().deepCopy();
            tenants.put(str(tenant, "id"), tenant);
        }
        for (JsonElement e : array(seed, "memberships")) {
            JsonObject membership = e.getAsJsonObject().deepCopy();
            require(tenants.containsKey(str(membership, "tenant")), "membership with unknown tenant: " + membership);
            require(accounts.containsKey(str(membership, "account").toLowerCase(Locale.ROOT)), "membership with unknown account: " + membership);
            memberships.put(str(membership, "id"), membership);
        }
        for (JsonElement e : array(seed, "locks")) {
            JsonObject lock = e.getAsJsonObject().deepCopy();
            require(!lock.has("tenant") || tenants.containsKey(str(lock, "tenant")), "lock with unknown tenant: " + lock);
            locks.put(lock.get("id").getAsLong(), lock);
            for (String field : new String[] {"firmware_version_current", "firmware_version_next"}) {
                if (!str(lock, field).isEmpty()) firmwareVersions.add(str(lock, field));
            }
        }
        for (JsonElement e : array(seed, "keys")) addKey(e.getAsJsonObject());
        for (JsonElement e : array(seed, "access_requests")) {
            JsonObject seeded = e.getAsJsonObject();
            JsonObject membership = memberships.get(str(seeded, "membership"));
            require(membership != null, "access request with unknown membership: " + seeded);
            accessRequests.add(newAccessRequest(membership, lng(seeded, "lock", -1), lng(seeded, "status", 0),
                    now + lng(seeded, "created_offset", 0), seeded.deepCopy()));
        }
        for (JsonElement e : array(seed, "work_sessions")) {
            // An open session started elsewhere: session_id, membership, started_offset (s from now), wstl, locksmith_id.
            JsonObject session = e.getAsJsonObject().deepCopy();
            require(memberships.containsKey(str(session, "membership")), "work session with unknown membership: " + session);
            session.addProperty("membership_id", str(session, "membership"));
            session.addProperty("started_at_time", time(now + lng(session, "started_offset", 0)));
            session.remove("membership");
            session.remove("started_offset");
            workSessions.put(str(session, "session_id"), session);
        }
    }

    // ---- Read access and a few changes for tests (copies, so callers can't race the server) ----

    public synchronized List<Recorded> requests() { return new ArrayList<>(recorded); }

    /** Requests whose path (e.g. "/v3/keys/my_keys") starts with the prefix. */
    public synchronized List<Recorded> requests(String pathPrefix) {
        List<Recorded> result = new ArrayList<>();
        for (Recorded r : recorded) if (r.path.startsWith(pathPrefix)) result.add(r);
        return result;
    }

    /** Issued tokens (one per sign-in or extension): token, account, client_id, issued_at, expires_at, kind, environment. */
    public synchronized List<JsonObject> sessions() { return copies(tokens.values()); }
    public synchronized List<JsonObject> visits() { return copies(visits); }
    public synchronized List<JsonObject> logs() { return copies(logs); }
    public synchronized List<JsonObject> notes() { return copies(notes); }
    public synchronized List<JsonObject> realTimeStatuses() { return copies(statuses); }
    public synchronized List<JsonObject> accessRequests() { return copies(accessRequests); }
    public synchronized List<JsonObject> workSessions() { return copies(workSessions.values()); }
    public synchronized List<JsonObject> consents() { return copies(consents); }
    public synchronized List<JsonObject> lockCertificates() { return copies(lockCertificates); }
    public synchronized List<SupportPackage> supportPackages() { return new ArrayList<>(supportPackages); }
    public synchronized JsonObject account(String email) { return copy(accounts.get(email.toLowerCase(Locale.ROOT))); }
    public synchronized JsonObject membership(String id) { return copy(memberships.get(id)); }
    public synchronized JsonObject lock(long hardwareId) { return copy(locks.get(hardwareId)); }
    /** A key as the app receives it. */
    public synchronized JsonObject key(long id) { return keys.containsKey(id) ? keyJson(keys.get(id)) : null; }

    /**
     * Adds (or replaces) a key, in the seed's form: id, membership, lock, active_status, and either
     * valid_from / valid_till / valid_till_actual (epoch s) or valid_from_offset /
     * valid_till_actual_offset (seconds from now), plus lease_seconds.
     */
    public synchronized void addKey(JsonObject seeded) {
        JsonObject key = seeded.deepCopy();
        long now = now();
        require(memberships.containsKey(str(key, "membership")), "key with unknown membership: " + key);
        require(locks.containsKey(lng(key, "lock", -1)), "key with unknown lock: " + key);
        long actual = key.has("valid_till_actual") ? lng(key, "valid_till_actual", 0) : now + lng(key, "valid_till_actual_offset", 30 * 86400);
        long lease = lng(key, "lease_seconds", 0);
        key.addProperty("valid_from", key.has("valid_from") ? lng(key, "valid_from", 0) : now + lng(key, "valid_from_offset", -86400));
        key.addProperty("valid_till_actual", actual);
        key.addProperty("valid_till", key.has("valid_till") ? lng(key, "valid_till", 0) : lease > 0 ? Math.min(actual, now + lease) : actual);
        key.addProperty("active_status", lng(key, "active_status", 0));
        key.addProperty("updated", now);
        keys.put(lng(key, "id", -1), key);
    }

    /** Marks a key deleted (active_status 1); the next key refresh delivers the change. */
    public synchronized void revokeKey(long id) {
        keys.get(id).addProperty("active_status", 1);
        keys.get(id).addProperty("updated", now());
    }

    /** Answers the next request whose path starts with the prefix with this status (an outage), without handling it. */
    public synchronized void failNext(String pathPrefix, int status) { failures.put(pathPrefix, status); }

    /** Puts a membership in maintenance or takes it out: its key downloads answer 307 meanwhile. */
    public synchronized void setInMaintenance(String membershipId, boolean inMaintenance) {
        memberships.get(membershipId).addProperty("in_maintenance", inMaintenance);
    }

    /** Shifts the server clock (time, tokens, leases, timestamps) by this many seconds. */
    public synchronized void setClockOffset(long seconds) { clockOffset = seconds; }

    // ---- HTTP plumbing ----

    /** An error answer; the message goes into {"error": ...}. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, JsonElement body) { this.status = status; this.body = body; }
        Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    /** The request, split into service ("v1", "v2", "v3"), the scope before it (tenant path) and segments. */
    private static final class Req {
        final String method, path, rawQuery, body, scope, service;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>();
        final List<String> args = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
            }
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) query.put(decode(pair), "");
                    else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            List<String> all = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) all.add(percentDecode(s));
            int at = 0;
            while (at < all.size() && !all.get(at).matches("v[123]")) at++;
            scope = String.join("/", all.subList(0, Math.min(at, all.size())));
            service = at < all.size() ? all.get(at) : "";
            if (at < all.size()) segments.addAll(all.subList(at + 1, all.size()));
        }

        /** True when method and path match; '*' segments are captured into args. */
        boolean is(String wantedMethod, String pattern) {
            String[] parts = pattern.split("/");
            if (!method.equals(wantedMethod) || parts.length != segments.size()) return false;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) captured.add(segments.get(i));
                else if (!parts[i].equals(segments.get(i))) return false;
            }
            args.clear();
            args.addAll(captured);
            return true;
        }

        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        long argLong(int i) {
            try { return Long.parseLong(args.get(i)); }
            catch (NumberFormatException e) { throw new Fail(400, "not a number: " + args.get(i)); }
        }

        JsonObject json() {
            if (body.isBlank()) throw new Fail(400, "a JSON body is required");
            try { return JsonParser.parseString(body).getAsJsonObject(); }
            catch (RuntimeException e) { throw new Fail(400, "body is not a JSON object"); }
        }

        /** The object under name in the body, e.g. "log" in {"log":{...}}. */
        JsonObject json(String name) {
            JsonObject body = json();
            if (!body.has(name) || !body.get(name).isJsonObject()) throw new Fail(422, "missing \"" + name + "\" object");
            return body.getAsJsonObject(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        Reply reply;
        synchronized (this) {
            try {
                Integer failure = null;
                for (String prefix : new ArrayList<>(failures.keySet())) if (failure == null && req.path.startsWith(prefix)) failure = failures.remove(prefix);
                reply = failure != null ? error(failure, "outage") : route(req);
            } catch (Fail f) {
                reply = error(f.status, f.getMessage());
            } catch (RuntimeException e) {
                reply = error(400, "bad request: " + e);
            }
            recorded.add(new Recorded(req.method, req.path, req.rawQuery, req.headers, req.body, reply.status));
        }
        byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        reply.headers.forEach(headers::set);
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private Reply route(Req r) {
        if (r.service.equals("v3") && r.scope.isEmpty()) return gateway(r);
        if (r.service.equals("v1") && r.scope.isEmpty()) return lockDepot(r);
        if (r.service.equals("v2")) return tenantServer(r);
        throw new Fail(404, "no service at " + r.path);
    }

    // ---- Gateway (/v3) ----

    private Reply gateway(Req r) {
        if (r.is("POST", "sessions")) return createSession(r);
        if (r.is("POST", "sessions/extend")) return extendSession(r);
        if (r.is("POST", "users/*/locksmiths")) return recordVisit(r);
        if (r.is("POST", "accounts/*/password_reset")) return resetPassword(r);
        if (r.is("POST", "accounts/*/recover/*")) return recoverAccount(r);
        if (r.is("POST", "accounts/*/setup/*")) return activateAccount(r);
        if (r.is("GET", "time")) return serverTime(r);
        if (r.is("GET", "keys/my_keys")) return myKeys(r);
        if (r.is("GET", "keys/extend_lease")) return extendLease(r);
        if (r.is("GET", "users/*/lock/*/keys")) return keysForLock(r);
        if (r.is("GET", "locks/*")) return lockForMember(r, membership(r, account(r)));
        if (r.is("GET", "locks/*/firmware")) return firmware(r);
        if (r.is("POST", "lock_logs")) return pushLog(r);
        if (r.is("POST", "columbo/teleporte_logs")) return supportLogs(r);
        if (r.is("GET", "access_requests")) return listAccessRequests(r);
        if (r.is("POST", "access_requests")) return createAccessRequest(r);
        if (r.is("POST", "notes")) return createNote(r);
        if (r.is("POST", "locks/*/field_updates")) return realTimeStatus(r);
        if (r.is("POST", "public/work_sessions")) return postWorkSession(r);
        if (r.is("PUT", "public/work_sessions/*")) return endWorkSession(r);
        if (r.is("GET", "public/users/*/work_sessions")) return listWorkSessions(r);
        throw new Fail(404, "no gateway resource " + r.method + " " + r.path);
    }

    private Reply createSession(Req r) {
        checkApiToken(r);
        JsonObject body = r.json();
        JsonObject account = accounts.get(str(body, "username").toLowerCase(Locale.ROOT));
        if (account == null || !str(account, "password").equals(str(body, "password"))) {
            throw new Fail(401, "wrong e-mail or password");
        }
        if (!str(account, "status").equals("active")) throw new Fail(403, "account is " + str(account, "status"));
        return new Reply(200, sessionJson(account, issueToken(account, body, "sign-in")));
    }

    private Reply extendSession(Req r) {
        JsonObject account = account(r);
        return new Reply(200, sessionJson(account, issueToken(account, r.json(), "extend")));
    }

    private Reply recordVisit(Req r) {
        JsonObject membership = membership(r, account(r));
        if (r.argLong(0) != lng(membership, "tenant_user_id", -1)) throw new Fail(403, "not this membership's user");
        JsonObject visit = stored(r.json(), membership);
        visit.addProperty("tenant_user_id", r.argLong(0));
        visits.add(visit);
        return new Reply(201, visit);
    }

    private Reply resetPassword(Req r) {
        checkApiToken(r);
        JsonObject account = accountByEmail(r.args.get(0));
        account.addProperty("reset_token", randomHex(12));
        JsonObject reply = new JsonObject();
        reply.addProperty("email", str(account, "email"));
        reply.addProperty("reset_requested_at", time(now()));
        return new Reply(200, reply);
    }

    private Reply recoverAccount(Req r) {
        checkApiToken(r);
        JsonObject account = accountByEmail(r.args.get(0));
        if (!account.has("reset_token") || !str(account, "reset_token").equals(r.args.get(1))) {
            throw new Fail(422, "unknown or used reset token");
        }
        String password = str(r.json(), "password");
        if (password.isEmpty()) throw new Fail(422, "password is required");
        account.addProperty("password", password);
        account.remove("reset_token");
        return new Reply(200, accountJson(account));
    }

    private Reply activateAccount(Req r) {
        checkApiToken(r);
        JsonObject account = accountByEmail(r.args.get(0));
        if (str(account, "status").equals("active")) throw new Fail(409, "account already active");
        if (!str(account, "activation_token").equals(r.args.get(1))) throw new Fail(422, "unknown activation token");
        JsonObject body = r.json();
        if (str(body, "password").isEmpty()) throw new Fail(422, "password is required");
        account.addProperty("first_name", str(body, "first_name"));
        account.addProperty("last_name", str(body, "last_name"));
        account.addProperty("password", str(body, "password"));
        account.addProperty("status", "active");
        account.remove("activation_token");
        return new Reply(200, accountJson(account));
    }

    private Reply serverTime(Req r) {
        JsonObject account = account(r);
        if (r.header("tws-membership-id") != null) membership(r, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("utc_seconds", now());
        return new Reply(200, reply);
    }

    private Reply myKeys(Req r) {
        JsonObject membership = activeMembership(r);
        if (bool(membership, "in_maintenance")) return new Reply(307, new JsonObject());
        long after = r.query.containsKey("updated_after") ? parseTime(r.query.get("updated_after")) : Long.MIN_VALUE;
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject key : keys.values()) {
            if (str(key, "membership").equals(str(membership, "id")) && lng(key, "updated", 0) >= after) found.add(keyJson(key));
        }
        return page(r, found, 100);
    }

    private Reply extendLease(Req r) {
        JsonObject membership = activeMembership(r);
        JsonArray extended = new JsonArray();
        for (String id : r.query.getOrDefault("id", "").replaceAll("[\\[\\]\\s]", "").split(",")) {
            JsonObject key = id.isEmpty() ? null : keys.get(Long.parseLong(id));
            if (key == null || !str(key, "membership").equals(str(membership, "id"))) continue;
            long actual = lng(key, "valid_till_actual", 0);
            long lease = lng(key, "lease_seconds", 0);
            if (actual > lng(key, "valid_till", 0)) {
                key.addProperty("valid_till", lease > 0 ? Math.min(actual, now() + lease) : actual);
                key.addProperty("updated", now());
            }
            extended.add(keyJson(key));
        }
        return new Reply(200, extended);
    }

    private Reply keysForLock(Req r) {
        JsonObject membership = activeMembership(r);
        if (r.argLong(0) != lng(membership, "tenant_user_id", -1)) throw new Fail(403, "not this membership's user");
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject key : keys.values()) {
            if (str(key, "membership").equals(str(membership, "id")) && lng(key, "lock", -1) == r.argLong(1)) found.add(keyJson(key));
        }
        return page(r, found, 1);
    }

    private Reply firmware(Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Token ")) checkOrganizationToken(r);
        else membership(r, account(r));
        long lockId = r.argLong(0);
        if (lockId != 0 && !locks.containsKey(lockId)) throw new Fail(404, "unknown lock " + lockId);
        String version = r.query.getOrDefault("version", "");
        if (!firmwareVersions.contains(version)) throw new Fail(404, "no firmware version '" + version + "'");
        byte[] zip = firmwareZip(lockId, version);
        String encoded = Base64.getEncoder().encodeToString(zip);
        CRC32 crc = new CRC32();
        crc.update(zip);
        JsonObject reply = new JsonObject();
        reply.addProperty("firmware", encoded);
        reply.addProperty("contentLength", zip.length);
        reply.addProperty("bodyLength", encoded.length());
        reply.addProperty("ETag", String.format("\"%08x\"", crc.getValue()));
        return new Reply(200, reply);
    }

    private Reply pushLog(Req r) {
        JsonObject membership = membership(r, account(r));
        JsonObject log = r.json("log");
        for (String field : new String[] {"cid", "log_type", "lock_id", "user_id", "timestamp", "raw"}) {
            if (!log.has(field)) throw new Fail(422, "log without " + field);
        }
        parseTime(str(log, "timestamp"));
        for (JsonObject stored : logs) {
            if (lng(stored, "lock_id", -1) == lng(log, "lock_id", -2) && str(stored, "raw").equals(str(log, "raw"))) {
                return new Reply(409, stored);
            }
        }
        JsonObject stored = stored(log, membership);
        logs.add(stored);
        return new Reply(201, stored);
    }

    private Reply supportLogs(Req r) {
        checkApiToken(r);
        if (r.header("Authorization") != null) account(r);
        JsonObject body = r.json();
        if (str(body, "id").isEmpty() || str(body, "payload").isEmpty()) throw new Fail(422, "id and payload are required");
        byte[] zip;
        try { zip = Base64.getMimeDecoder().decode(str(body, "payload")); }
        catch (IllegalArgumentException e) { throw new Fail(400, "payload is not base64"); }
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) names.add(entry.getName());
        } catch (IOException e) {
            throw new Fail(422, "payload is not a zip: " + e.getMessage());
        }
        if (names.isEmpty()) throw new Fail(422, "payload is not a zip with entries");
        SupportPackage upload = new SupportPackage("support-" + nextId++, str(body, "id"), zip, Collections.unmodifiableList(names));
        supportPackages.add(upload);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", upload.id);
        reply.addProperty("client_id", upload.clientId);
        reply.add("entries", GSON.toJsonTree(names));
        return new Reply(201, reply);
    }

    private Reply listAccessRequests(Req r) {
        JsonObject membership = activeMembership(r);
        JsonObject filter = new JsonObject();
        if (r.query.containsKey("filter")) {
            try { filter = JsonParser.parseString(r.query.get("filter")).getAsJsonObject(); }
            catch (RuntimeException e) { throw new Fail(400, "filter is not a JSON object"); }
        }
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject request : accessRequests) {
            boolean matches = str(request, "membership_id").equals(str(membership, "id"));
            for (String field : filter.keySet()) matches &= String.valueOf(request.get(field)).equals(String.valueOf(filter.get(field)));
            if (matches) found.add(request.deepCopy());
        }
        return page(r, found, 50);
    }

    private Reply createAccessRequest(Req r) {
        JsonObject membership = activeMembership(r);
        requireFeature(membership, "key_requests");
        JsonObject request = r.json("request");
        long lockId = lng(request, "lock_id", -1);
        JsonObject lock = locks.get(lockId);
        if (lock == null || !str(lock, "tenant").equals(str(membership, "tenant"))) throw new Fail(422, "lock " + lockId + " is not in this tenant");
        JsonObject created = newAccessRequest(membership, lockId, 0, now(), request);
        accessRequests.add(created);
        return new Reply(201, created.deepCopy());
    }

    private Reply createNote(Req r) {
        JsonObject membership = activeMembership(r);
        requireFeature(membership, "lock_notes");
        JsonObject note = r.json("note");
        if (str(note, "uuid").isEmpty() || !note.has("lock_id")) throw new Fail(422, "a note needs uuid and lock_id");
        for (JsonObject stored : notes) if (str(stored, "uuid").equals(str(note, "uuid"))) throw new Fail(409, "note already stored");
        JsonObject stored = stored(note, membership);
        notes.add(stored);
        return new Reply(201, stored);
    }

    private Reply realTimeStatus(Req r) {
        JsonObject membership = activeMembership(r);
        requireFeature(membership, "rts");
        JsonObject status = r.json();
        if (lng(status, "lock_id", -1) != r.argLong(0)) throw new Fail(422, "lock_id differs from the path");
        JsonObject stored = stored(status, membership);
        statuses.add(stored);
        return new Reply(201, stored);
    }

    private Reply postWorkSession(Req r) {
        JsonObject membership = activeMembership(r);
        JsonObject session = r.json("session");
        String id = str(session, "session_id");
        if (id.isEmpty()) throw new Fail(422, "session_id is required");
        if (!str(session, "membership_id").equals(str(membership, "id"))) throw new Fail(422, "membership_id differs from the caller's");
        JsonObject existing = workSessions.get(id);
        boolean endsIt = session.has("ended_at_time");
        if (existing != null && !(endsIt && !existing.has("ended_at_time"))) throw new Fail(409, "work session already exists");
        if (existing != null) {
            for (String field : session.keySet()) existing.add(field, session.get(field));
            return new Reply(200, workSessionJson(existing));
        }
        JsonObject stored = stored(session, membership);
        workSessions.put(id, stored);
        return new Reply(201, workSessionJson(stored));
    }

    private Reply endWorkSession(Req r) {
        JsonObject membership = activeMembership(r);
        JsonObject session = workSessions.get(r.args.get(0));
        if (session == null) throw new Fail(404, "unknown work session " + r.args.get(0));
        if (!str(session, "membership_id").equals(str(membership, "id"))) throw new Fail(403, "work session of another membership");
        JsonObject end = r.json();
        if (!end.has("ended_at_time")) throw new Fail(422, "ended_at_time is required");
        parseTime(str(end, "ended_at_time"));
        for (String field : end.keySet()) session.add(field, end.get(field));
        return new Reply(200, workSessionJson(session));
    }

    private Reply listWorkSessions(Req r) {
        JsonObject membership = activeMembership(r);
        if (!r.args.get(0).equals(str(membership, "id"))) throw new Fail(403, "not the caller's membership");
        String open = r.query.get("open");
        JsonArray data = new JsonArray();
        for (JsonObject session : workSessions.values()) {
            boolean isOpen = !session.has("ended_at_time");
            if (str(session, "membership_id").equals(str(membership, "id")) && (open == null || Boolean.parseBoolean(open) == isOpen)) {
                data.add(workSessionJson(session));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return new Reply(200, reply);
    }

    // ---- LockDepot (/v1): organization token only ----

    private Reply lockDepot(Req r) {
        checkOrganizationToken(r);
        if (r.is("GET", "locks/*")) {
            JsonObject lock = knownLock(r.argLong(0));
            if (!lock.has("tenant")) return new Reply(200, lockJson(lock));
            String location = str(tenants.get(str(lock, "tenant")), "alias") + "/v2/locks/" + r.argLong(0);
            JsonObject reply = new JsonObject();
            reply.addProperty("location", location);
            return new Reply(302, reply).header("Location", location);
        }
        if (r.is("GET", "locks/*/certificate")) return setupCertificate(r);
        if (r.is("POST", "locks/*/provision")) return provision(r);
        if (r.is("POST", "locks/*/certificate")) return uploadCertificate(r);
        throw new Fail(404, "no LockDepot resource " + r.method + " " + r.path);
    }

    private Reply setupCertificate(Req r) {
        JsonObject lock = knownLock(r.argLong(0));
        String publicKey = r.query.getOrDefault("public_key", "");
        if (publicKey.isEmpty() || !publicKey.matches("([0-9a-fA-F]{2})+")) throw new Fail(400, "public_key is missing or not hex");
        if (bool(lock, "provisioned")) throw new Fail(409, "lock already provisioned");
        if (!str(lock, "sticker_password").equals(r.query.getOrDefault("signature", ""))
                || !String.valueOf(lng(lock, "sticker_version", 0)).equals(r.query.getOrDefault("version", ""))) {
            throw new Fail(422, "sticker password or version does not match");
        }
        String serverUrl = lock.has("tenant") ? str(tenants.get(str(lock, "tenant")), "alias") : "";
        String certificate = sha256Hex(r.argLong(0) + ":" + publicKey.toLowerCase(Locale.ROOT) + ":" + serverUrl);
        lock.addProperty("setup_public_key", publicKey.toLowerCase(Locale.ROOT));
        lock.addProperty("setup_certificate", certificate);
        JsonObject reply = new JsonObject();
        reply.addProperty("hardware_id", String.valueOf(r.argLong(0)));
        reply.addProperty("certificate", certificate);
        reply.addProperty("server_url", serverUrl);
        return new Reply(200, reply);
    }

    private Reply provision(Req r) {
        JsonObject lock = knownLock(r.argLong(0));
        JsonObject body = r.json();
        if (!str(body, "id").equals(String.valueOf(r.argLong(0)))) throw new Fail(400, "id differs from the path");
        if (bool(lock, "provisioned")) throw new Fail(409, "lock already provisioned");
        if (!lock.has("setup_certificate")) throw new Fail(422, "no setup certificate was issued for this lock");
        lock.addProperty("provisioned", true);
        lock.addProperty("hardware_address", str(body, "hardware_address"));
        lock.addProperty("provisioned_at", time(now()));
        JsonObject reply = new JsonObject();
        reply.addProperty("id", String.valueOf(r.argLong(0)));
        reply.addProperty("hardware_address", str(body, "hardware_address"));
        reply.addProperty("provisioned", true);
        return new Reply(201, reply);
    }

    private Reply uploadCertificate(Req r) {
        JsonObject lock = knownLock(r.argLong(0));
        JsonObject body = r.json();
        if (!str(body, "certificate").matches("([0-9a-fA-F]{2})+")) throw new Fail(422, "certificate is missing or not hex");
        lock.addProperty("certificate", str(body, "certificate"));
        JsonObject stored = body.deepCopy();
        stored.addProperty("id", nextId++);
        stored.addProperty("lock_id", r.argLong(0));
        stored.addProperty("received_at", time(now()));
        lockCertificates.add(stored);
        return new Reply(201, stored);
    }

    // ---- Tenant servers (/v2), told apart by the path before /v2 (the alias) ----

    private Reply tenantServer(Req r) {
        JsonObject tenant = null;
        String alias = r.scope.isEmpty() ? base : base + "/" + r.scope;
        for (JsonObject t : tenants.values()) if (str(t, "alias").equalsIgnoreCase(alias)) tenant = t;
        if (tenant == null) throw new Fail(404, "no tenant server at " + alias);
        JsonObject account = account(r);
        JsonObject membership = membership(r, account);
        if (!str(membership, "tenant").equals(str(tenant, "id"))) throw new Fail(403, "membership of another tenant");
        if (r.is("POST", "membership_consents")) {
            JsonObject body = r.json();
            if (!str(body, "membership_id").equals(str(membership, "id")) || !str(body, "account_id").equals(str(account, "id"))) {
                throw new Fail(403, "membership_id or account_id is not the caller's");
            }
            if (lng(membership, "status", -1) == 2) throw new Fail(403, "membership is disabled");
            membership.addProperty("status", 1);
            JsonObject consent = stored(body, membership);
            consent.addProperty("status", 1);
            consents.add(consent);
            return new Reply(201, consent);
        }
        if (r.is("GET", "locks/*")) return lockForMember(r, membership);
        throw new Fail(404, "no tenant resource " + r.method + " " + r.path);
    }

    // ---- Checks ----

    private void checkApiToken(Req r) {
        if (!apiTokens.isEmpty() && !apiTokens.contains(String.valueOf(r.header("tws-tenant-api-token")))) {
            throw new Fail(401, "unknown tenant API token");
        }
    }

    private void checkOrganizationToken(Req r) {
        String auth = String.valueOf(r.header("Authorization"));
        String prefix = "Token organization_token=";
        if (!auth.startsWith(prefix) || !organizationTokens.isEmpty() && !organizationTokens.contains(auth.substring(prefix.length()))) {
            throw new Fail(401, "unknown organization token");
        }
    }

    /** The account of the Bearer token. Every token issued and not expired is accepted. */
    private JsonObject account(Req r) {
        checkApiToken(r);
        String auth = String.valueOf(r.header("Authorization"));
        JsonObject token = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (token == null) throw new Fail(401, "unknown token");
        if (parseTime(str(token, "expires_at")) < now()) throw new Fail(401, "token expired");
        JsonObject account = accounts.get(str(token, "account"));
        if (!str(account, "status").equals("active")) throw new Fail(403, "account is " + str(account, "status"));
        return account;
    }

    /** The membership named by tws-membership-id, which must belong to the account. */
    private JsonObject membership(Req r, JsonObject account) {
        JsonObject membership = memberships.get(String.valueOf(r.header("tws-membership-id")));
        if (membership == null || !str(membership, "account").equalsIgnoreCase(str(account, "email"))) {
            throw new Fail(403, "tws-membership-id is not a membership of this account");
        }
        return membership;
    }

    private JsonObject activeMembership(Req r) {
        JsonObject membership = membership(r, account(r));
        if (lng(membership, "status", -1) != 1) throw new Fail(403, "membership is not active");
        return membership;
    }

    private void requireFeature(JsonObject membership, String feature) {
        if (!bool(tenants.get(str(membership, "tenant")).getAsJsonObject("features"), feature)) {
            throw new Fail(403, "tenant feature " + feature + " is off");
        }
    }

    private JsonObject accountByEmail(String email) {
        JsonObject account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) throw new Fail(404, "no account " + email);
        return account;
    }

    private JsonObject knownLock(long hardwareId) {
        JsonObject lock = locks.get(hardwareId);
        if (lock == null) throw new Fail(404, "unknown lock " + hardwareId);
        return lock;
    }

    private Reply lockForMember(Req r, JsonObject membership) {
        JsonObject lock = knownLock(r.argLong(0));
        if (!str(lock, "tenant").equals(str(membership, "tenant"))) throw new Fail(404, "lock " + r.argLong(0) + " is not in this tenant");
        return new Reply(200, lockJson(lock));
    }

    // ---- Building answers ----

    private JsonObject issueToken(JsonObject account, JsonObject body, String kind) {
        JsonObject environment = body.deepCopy();
        environment.remove("password");
        String clientId = str(environment.has("client") ? environment.getAsJsonObject("client") : new JsonObject(), "id");
        JsonObject token = new JsonObject();
        token.addProperty("token", randomHex(20));
        token.addProperty("account", str(account, "email").toLowerCase(Locale.ROOT));
        token.addProperty("client_id", clientId.isEmpty() ? "client-" + nextId++ : clientId);
        token.addProperty("issued_at", time(now()));
        token.addProperty("expires_at", time(now() + tokenLifetime));
        token.addProperty("kind", kind);
        token.add("environment", environment);
        tokens.put(str(token, "token"), token);
        return token;
    }

    private JsonObject sessionJson(JsonObject account, JsonObject token) {
        JsonObject twsToken = new JsonObject();
        twsToken.addProperty("tws_token_data", str(token, "token"));
        twsToken.addProperty("tws_token_expires_at", str(token, "expires_at"));
        twsToken.addProperty("tws_token_client_id", str(token, "client_id"));
        JsonArray list = new JsonArray();
        for (JsonObject membership : memberships.values()) {
            if (str(membership, "account").equalsIgnoreCase(str(account, "email"))) list.add(membershipJson(membership));
        }
        JsonObject session = new JsonObject();
        session.add("tws_token", twsToken);
        session.add("tws_account", accountJson(account));
        session.add("tws_memberships", list);
        return session;
    }

    private static JsonObject accountJson(JsonObject account) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "email", "first_name", "last_name"}) json.addProperty(field, str(account, field));
        json.addProperty("phone_number", str(account, "phone"));
        return json;
    }

    private JsonObject membershipJson(JsonObject membership) {
        JsonObject tenant = tenants.get(str(membership, "tenant"));
        JsonObject features = new JsonObject();
        for (String feature : FEATURES) features.addProperty(feature, bool(tenant.getAsJsonObject("features"), feature));
        JsonObject tenantJson = new JsonObject();
        tenantJson.addProperty("name", str(tenant, "name"));
        tenantJson.add("features", features);
        if (tenant.has("work_session_parameters")) {
            JsonObject parameters = tenant.getAsJsonObject("work_session_parameters");
            JsonObject wsp = new JsonObject();
            wsp.addProperty("auto_suspend", bool(parameters, "auto_suspend"));
            wsp.addProperty("wstl", lng(parameters, "wstl", 0));
            tenantJson.add("work_session_parameters", wsp);
        }
        JsonObject server = new JsonObject();
        server.addProperty("alias", str(tenant, "alias"));
        JsonObject json = new JsonObject();
        json.addProperty("id", str(membership, "id"));
        json.addProperty("status", lng(membership, "status", 1));
        json.addProperty("tenant_user_id", lng(membership, "tenant_user_id", 0));
        json.addProperty("device_locked", bool(membership, "device_locked"));
        if (bool(membership, "in_maintenance")) json.addProperty("in_maintenance", true);
        json.add("server", server);
        json.add("tenant", tenantJson);
        return json;
    }

    /** The lock's server configuration, with every field the app reads, correctly typed. */
    private static JsonObject lockJson(JsonObject lock) {
        JsonObject json = new JsonObject();
        json.addProperty("id", lng(lock, "id", -1));
        for (String field : LOCK_INT_FIELDS) json.addProperty(field, (int) lng(lock, field, 0));
        json.addProperty("log_cid", lng(lock, "log_cid", 0));
        for (String field : LOCK_STRING_FIELDS) json.addProperty(field, str(lock, field));
        return json;
    }

    private JsonObject keyJson(JsonObject key) {
        JsonObject membership = memberships.get(str(key, "membership"));
        JsonObject json = new JsonObject();
        json.addProperty("id", lng(key, "id", -1));
        json.addProperty("user_id", lng(membership, "tenant_user_id", 0));
        json.addProperty("lock_id", lng(key, "lock", -1));
        json.addProperty("active_status", lng(key, "active_status", 0));
        for (String field : new String[] {"valid_from", "valid_till", "valid_till_actual"}) json.addProperty(field, lng(key, field, 0));
        json.addProperty("updated_at", time(lng(key, "updated", 0)));
        String signature = sha256Hex(String.format(Locale.US, "%d|%d|%d|%d|%d|%d", lng(key, "id", -1), lng(key, "lock", -1),
                lng(membership, "tenant_user_id", 0), lng(key, "valid_from", 0), lng(key, "valid_till", 0), lng(key, "active_status", 0)));
        CRC32 crc = new CRC32();
        crc.update(signature.getBytes(StandardCharsets.US_ASCII));
        json.addProperty("signature", signature);
        json.addProperty("check_sum", String.format("%08x", crc.getValue()));
        json.add("lock", lockJson(locks.get(lng(key, "lock", -1))));
        return json;
    }

    private JsonObject newAccessRequest(JsonObject membership, long lockId, long status, long createdAt, JsonObject posted) {
        JsonObject request = new JsonObject();
        request.addProperty("id", nextId++);
        request.addProperty("requestor_id", lng(membership, "tenant_user_id", 0));
        request.addProperty("lock_id", lockId);
        request.addProperty("status", status);
        request.addProperty("created_at", time(createdAt));
        request.addProperty("membership_id", str(membership, "id"));
        if (!str(posted, "work_session_id").isEmpty()) request.addProperty("work_session_id", str(posted, "work_session_id"));
        request.addProperty("msg", str(posted, "msg"));
        request.addProperty("location", str(posted, "location"));
        request.addProperty("mobile_uuid", str(posted, "mobile_uuid"));
        return request;
    }

    /** A work session as the app reads it: locations as objects or left out, locksmith_uuid from locksmith_id. */
    private static JsonObject workSessionJson(JsonObject session) {
        JsonObject json = new JsonObject();
        json.addProperty("id", str(session, "session_id"));
        json.addProperty("membership_id", str(session, "membership_id"));
        json.addProperty("locksmith_uuid", str(session, "locksmith_id"));
        json.addProperty("wstl", (int) lng(session, "wstl", 0));
        json.addProperty("close_confirmed", bool(session, "close_confirmed"));
        for (String field : new String[] {"started_at_time", "ended_at_time", "comments"}) {
            if (session.has(field) && !session.get(field).isJsonNull()) json.addProperty(field, str(session, field));
        }
        for (String field : new String[] {"started_at_location", "ended_at_location"}) {
            JsonObject location = locationJson(str(session, field));
            if (location != null) json.add(field, location);
        }
        return json;
    }

    /** "lat, lon" (as the app sends it) or JSON object text, as an object; null otherwise. */
    private static JsonObject locationJson(String text) {
        if (text.trim().startsWith("{")) {
            try { return JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return null; }
        }
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            JsonObject location = new JsonObject();
            location.addProperty("latitude", Double.parseDouble(parts[0].trim()));
            location.addProperty("longitude", Double.parseDouble(parts[1].trim()));
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A tiny DFU package: manifest.json, an application image and its init packet. */
    private static byte[] firmwareZip(long lockId, String version) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        String block = version;
        while (image.size() < 1024) {
            block = sha256Hex(lockId + ":" + block);
            image.writeBytes(block.getBytes(StandardCharsets.US_ASCII));
        }
        CRC32 crc = new CRC32();
        crc.update(image.toByteArray());
        String manifest = String.format(Locale.US, "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\","
                + "\"dat_file\":\"application.dat\",\"version\":\"%s\",\"lock_id\":%d,\"size\":%d,\"crc32\":\"%08x\"}}}",
                version, lockId, image.size(), crc.getValue());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(image.toByteArray());
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(String.format("%08x", crc.getValue()).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return zip.toByteArray();
    }

    /** One page of items; X-Pagination {"next_page":n} only when more follow. */
    private static Reply page(Req r, List<JsonElement> items, int defaultSize) {
        int size = Math.max(1, Integer.parseInt(r.query.getOrDefault("page_size", String.valueOf(defaultSize))));
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        JsonArray array = new JsonArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < Math.min(items.size(), from + size); i++) array.add(items.get((int) i));
        Reply reply = new Reply(200, array);
        if (from + size < items.size()) reply.header("X-Pagination", "{\"next_page\":" + (page + 1) + "}");
        return reply;
    }

    /** A copy of what the app posted, with a server id, the membership and the time received. */
    private JsonObject stored(JsonObject posted, JsonObject membership) {
        JsonObject stored = posted.deepCopy();
        stored.addProperty("id", nextId++);
        stored.addProperty("membership_id", str(membership, "id"));
        stored.addProperty("received_at", time(now()));
        return stored;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        body.addProperty("status", status);
        return new Reply(status, body);
    }

    // ---- Small helpers ----

    private long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    private static String time(long epochSeconds) {
        return TIME.format(LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC));
    }

    /** Epoch seconds of "yyyy-MM-ddTHH:mm:ss" UTC; anything after the seconds (".000Z") is ignored. */
    private static long parseTime(String text) {
        try {
            return LocalDateTime.parse(text.substring(0, Math.min(19, text.length())), TIME).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            try { return Instant.parse(text).getEpochSecond(); }
            catch (RuntimeException again) { throw new Fail(400, "not a time: " + text); }
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }

    /** %XX decoding that leaves '+' alone (path segments such as e-mail addresses). */
    private static String percentDecode(String text) { return decode(text.replace("+", "%2B")); }

    private static String str(JsonObject o, String name) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) return "";
        JsonElement e = o.get(name);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long lng(JsonObject o, String name, long fallback) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) return fallback;
        try { return o.get(name).getAsLong(); }
        catch (RuntimeException e) { throw new Fail(422, name + " is not a number"); }
    }

    private static boolean bool(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }

    private static List<JsonObject> copies(Iterable<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : objects) result.add(o.deepCopy());
        return result;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException("seed: " + message);
    }
}
