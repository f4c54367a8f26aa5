// Stand-in for the plug-in's private backend service (written for this project): an HTTP server on
// 127.0.0.1 that serves the config document and the routes the plug-in calls (see
// shared/analysis/backend.md §1). Usage: java -jar backend-standin.jar PORT
package com.syderix.sberai.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendStandin {
    static final String CHAT_MODEL = "standin-chat", CODE_MODEL = "standin-code",
            AGENT_MODEL = "standin-agent", EMBED_MODEL = "standin-embed", AIF_MODEL = "standin-aif";
    static final int CONTEXT_WINDOW = 131072, TOKEN_TTL = 3600;
    static final String CHAT_PATH = "/v1/chat/completions";

    final String base;
    final Path telemetryFile = Path.of(System.getProperty("backend.telemetry", "backend-telemetry.jsonl"));
    final boolean autoSignin = "auto".equals(System.getProperty("backend.signin", "browser"));
    final boolean configAuth = Boolean.getBoolean("backend.configAuth");
    final long dailyLimit = Long.getLong("backend.dailyTokenLimit", 1_000_000L);
    /** A newer plug-in version the updater offers (none when unset). */
    final String pluginUpdate = System.getProperty("backend.pluginUpdate");
    final List<String> features = Arrays.asList(System.getProperty("backend.features",
            "agent,telemetry,telemetry_context,test_generation,chat_files,chat_codebase,chat_files_attach,"
                    + "inline_chat,chat_token_usage,context_compaction,parallel_tool_calls,mcp").split("\\s*,\\s*"));
    final Set<String> boundDevices = ConcurrentHashMap.newKeySet(), aifDevices = ConcurrentHashMap.newKeySet();
    /** Tokens used per "user|yyyy-mm-dd": {prompt, completion}. */
    final Map<String, long[]> usage = new ConcurrentHashMap<>();
    final Map<String, ModelStats> stats = new ConcurrentHashMap<>();
    final StandinModel model = new StandinModel(Long.getLong("backend.chunkDelayMs", 10L));

    BackendStandin(int port) { base = "http://127.0.0.1:" + port; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        BackendStandin app = new BackendStandin(port);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.err.println("backend stand-in listening on " + app.base + " (config: " + app.base + "/plugin.json)");
    }

    /** Thrown by handlers to answer with an error status and an OpenAI-style error body. */
    static final class HttpError extends RuntimeException {
        final int status; final String type; final String code;
        HttpError(int status, String type, String code, String message) {
            super(message); this.status = status; this.type = type; this.code = code;
        }
    }

    static HttpError bad(String message) { return new HttpError(400, "invalid_request_error", null, message); }

    void handle(HttpExchange ex) {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        try {
            switch (route) {
                case "GET /plugin.json": config(ex); break;
                case "POST /auth/token": token(ex); break;
                case "GET /signin": bind(ex, "device_code", boundDevices, "Sign-in"); break;
                case "GET /aif/connect": bind(ex, "code", aifDevices, "AI Factory connection"); break;
                case "DELETE /aif/connect": requireUser(ex); json(ex, 200, Json.obj("was_connected",
                        aifDevices.remove(Json.str(claims(bearer(ex)).get("device_code"))))); break;
                case "POST " + CHAT_PATH: chat(ex); break;
                case "POST /v1/completions": counted(ex, requireUser(ex), model.completion(jsonBody(ex))); break;
                case "POST /v1/embeddings": requireUser(ex); json(ex, 200, model.embeddings(jsonBody(ex), EMBED_MODEL)); break;
                case "POST /v1/rerank": requireUser(ex); json(ex, 200, model.rerank(jsonBody(ex))); break;
                case "GET /user/limits": json(ex, 200, limits(requireUser(ex))); break;
                case "GET /inference/load": json(ex, 200, load()); break;
                case "POST /testgen": counted(ex, requireUser(ex), model.testgen(jsonBody(ex))); break;
                case "POST /events": case "POST /contexts": case "POST /logs": case "POST /logs/multiple":
                    telemetry(ex); break;
                case "GET /updater/updatePlugins.xml":
                    send(ex, 200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugins>" + (pluginUpdate == null ? ""
                            : "<plugin id=\"com.syderix.sberai.jarvis\" url=\"/updater/tellavan-" + pluginUpdate + ".zip\" version=\"" + pluginUpdate + "\"/>") + "</plugins>\n");
                    break;
                case "GET /": case "GET /docs": case "GET /vendor": page(ex, 200, "Backend stand-in",
                        "<p>Config: <a href=\"/plugin.json\">" + base + "/plugin.json</a></p>"); break;
                default: throw new HttpError(404, "not_found", null, "no route " + route);
            }
        } catch (HttpError e) {
            Map<String, Object> err = Json.obj("type", e.type, "message", e.getMessage());
            if (e.code != null) {
                err.put("code", e.code);
                ex.getResponseHeaders().add("x-tellavan-error-code", e.code);
            }
            quietly(ex, e.status, Json.obj("error", err));
        } catch (IOException e) {
            System.err.println(route + " failed: " + e); // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            quietly(ex, 500, Json.obj("error", Json.obj("type", "server_error", "message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    // ---- E1 config ------------------------------------------------------------------------------

    void config(HttpExchange ex) throws IOException {
        String user = tokenUser(bearer(ex));
        if (configAuth && user == null) {
            ex.getResponseHeaders().add("X-Authorization-Url", "/auth/token");
            throw new HttpError(401, "authentication_error", "14011", "a Bearer token is required");
        }
        String b = base;
        Map<String, Object> agent = model(AGENT_MODEL, "Stand-in agent model");
        agent.put("url", b + CHAT_PATH);
        agent.put("owner", "tellavan");
        agent.put("capabilities", Json.obj("latency", "balanced", "reasoning", "basic", "modalities", List.of("image")));
        List<Object> notes = new ArrayList<>();
        long used = user == null ? 0 : today(user);
        List<Object> chatModels = new ArrayList<>(List.of(model(CHAT_MODEL, "Stand-in chat model")));
        // A device connected to the AI Factory also gets the model reached through its key (owner "cloud").
        if (user != null && aifDevices.contains(Json.str(claims(bearer(ex)).get("device_code")))) {
            Map<String, Object> aif = model(AIF_MODEL, "AI Factory model");
            aif.put("owner", "cloud");
            chatModels.add(aif);
        }
        if (used * 5 >= dailyLimit * 4) notes.add(Json.obj("title", "Token limit", "message",
                "You have used " + used + " of " + dailyLimit + " tokens today.", "notification_type",
                used >= dailyLimit ? "error" : "warning", "template_type", "default", "actions", List.of()));
        json(ex, 200, Json.obj(
                "ide", "jetbrains", "plugin_state", "active", "features", features, "notifications", notes,
                "chat", Json.obj("url", b + CHAT_PATH, "timeouts", Json.obj("client_timeout_ms", 60000),
                        "models", chatModels),
                "completion", Json.obj("url", b + "/v1/completions", "timeouts", Json.obj("client_timeout_ms", 3000),
                        "models", List.of(model(CODE_MODEL, "Stand-in code model"))),
                "agent", Json.obj("url", b + CHAT_PATH, "blocked_commands", List.of(),
                        "max_concurrent_requests", 3, "models", List.of(agent)),
                "reranker", Json.obj("url", b + "/v1/rerank"),
                "embeddings", Json.obj("url", b + "/v1/embeddings", "model", EMBED_MODEL, "max_per_rq", 32, "version", 1),
                "testgen", Json.obj("url", b + "/testgen"),
                "infra", Json.obj(
                        "auth", url(b + "/auth/token"),
                        "account", Json.obj("signin", url(b + "/signin"), "signin_gitverse", url(b + "/signin"),
                                "connect_ai_factory_url", url(b + "/aif/connect")),
                        "updater", Json.obj("versions", url(b + "/updater/versions"),
                                "idea", url(b + "/updater/updatePlugins.xml")),
                        "logger", url(b + "/logs/multiple"),
                        "events", Json.obj("url", b + "/events", "batch_size", 30),
                        "landing", url(b + "/"), "docs", url(b + "/docs"), "vendor", url(b + "/vendor"),
                        "load", url(b + "/inference/load"), "limits", url(b + "/user/limits"))));
    }

    static Map<String, Object> url(String u) { return Json.obj("url", u); }

    static Map<String, Object> model(String id, String description) {
        return Json.obj("model", id, "description", description, "default_system_message", "",
                "ai_api", Json.obj("frequency_penalty", 0.0, "max_tokens", 2048, "n", 1, "presence_penalty", 0.0,
                        "stream", true, "temperature", 0.2, "top_p", 0.95, "top_k", 40, "repetition_penalty", 1.0),
                "plugin_side", Json.obj("context_window_size", CONTEXT_WINDOW, "supports_parallel_tool_calls", true));
    }

    // ---- E2 token, B1 sign-in, B2/E13 AI Factory ----------------------------------------------------

    void token(HttpExchange ex) throws IOException {
        Map<String, Object> rq = jsonBody(ex);
        String device = Json.str(rq.get("device_code"));
        if (device == null || device.isBlank()) throw bad("device_code is required");
        if (autoSignin) boundDevices.add(device);
        if (!boundDevices.contains(device)) {
            ex.getResponseHeaders().add("X-Signin-Gitverse", base + "/signin?device_code=" + enc(device));
            send(ex, 401, "text/plain; charset=utf-8", "Device is not signed in");
            return;
        }
        json(ex, 200, Json.obj("access_token", issue(device), "expires_in", TOKEN_TTL, "token_type", "Bearer"));
    }

    /** JWT-like token: b64url(header).b64url({"user_id",...}).b64url(sha256 of the first two). */
    static String issue(String device) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(Json.write(Json.obj("user_id", "user-" + sha256(device).substring(0, 12),
                "device_code", device, "exp", Instant.now().getEpochSecond() + TOKEN_TTL)).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64.encodeToString(sha256(head + "." + body).getBytes(StandardCharsets.UTF_8));
    }

    /** The payload of a token this server issued and that has not expired, else null. */
    static Map<String, Object> claims(String token) {
        if (token == null) return null;
        String[] p = token.split("\\.");
        try {
            if (p.length != 3 || !p[2].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                    sha256(p[0] + "." + p[1]).getBytes(StandardCharsets.UTF_8)))) return null;
            Map<String, Object> c = Json.map(Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)));
            return Json.num(c.get("exp"), 0) + 60 >= Instant.now().getEpochSecond() ? c : null;
        } catch (IllegalArgumentException e) { return null; }
    }

    static String tokenUser(String token) { Map<String, Object> c = claims(token); return c == null ? null : Json.str(c.get("user_id")); }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    static String requireUser(HttpExchange ex) {
        String user = tokenUser(bearer(ex));
        if (user == null) throw new HttpError(401, "authentication_error", "14011", "a valid Bearer token is required");
        return user;
    }

    /** B1 (param device_code) and B2 (param code): opening the page binds the device, then the browser
     *  goes back to the IDE callback in redirect_url (with error_code/error_message on failure). */
    void bind(HttpExchange ex, String param, Set<String> devices, String title) throws IOException {
        Map<String, String> q = query(ex);
        String device = q.get(param), target = q.get("redirect_url");
        if (target != null) {
            URI u = URI.create(target);
            if (!"http".equals(u.getScheme()) || !Set.of("localhost", "127.0.0.1", "[::1]").contains(u.getHost()))
                throw bad("redirect_url must be an http URL on localhost");
        }
        boolean ok = device != null && !device.isBlank();
        if (ok) devices.add(device);
        if (target == null) { page(ex, ok ? 200 : 400, title, ok ? "<p>Done. You can return to the IDE.</p>" : "<p>The link has no " + param + ".</p>"); return; }
        if (!ok) target += (target.contains("?") ? "&" : "?") + "error_code=400&error_message=" + enc(param + " is missing");
        ex.getResponseHeaders().add("Location", target);
        send(ex, 302, "text/plain; charset=utf-8", "Redirecting to " + target);
    }

    // ---- E3/E4 chat, E5 and E10 accounting --------------------------------------------------------

    void chat(HttpExchange ex) throws IOException {
        String user = requireUser(ex);
        Map<String, Object> rq = jsonBody(ex);
        if (today(user) >= dailyLimit)
            throw new HttpError(429, "rate_limit_error", "TOKEN_LIMIT_EXHAUSTED", "daily token limit of " + dailyLimit + " is used up");
        StandinModel.Reply reply = model.chat(rq);
        if (reply.promptTokens > CONTEXT_WINDOW)
            throw new HttpError(400, "BadRequestError", null, "This model's maximum context length is " + CONTEXT_WINDOW
                    + " tokens, but the request has " + reply.promptTokens + " input tokens");
        String modelId = Json.str(rq.getOrDefault("model", AGENT_MODEL));
        ModelStats s = stats.computeIfAbsent(modelId, k -> new ModelStats());
        long t0 = System.nanoTime();
        double[] first = {-1};
        Runnable firstToken = () -> { if (first[0] < 0) first[0] = (System.nanoTime() - t0) / 1e9; };
        s.inFlight.incrementAndGet();
        try {
            if (Boolean.TRUE.equals(rq.get("stream"))) {
                ex.getResponseHeaders().add("Content-Type", "text/event-stream");
                ex.getResponseHeaders().add("Cache-Control", "no-cache");
                ex.sendResponseHeaders(200, 0);
                log(ex, 200);
                boolean includeUsage = Boolean.TRUE.equals(Json.map(rq.get("stream_options")).get("include_usage"));
                model.stream(ex.getResponseBody(), reply, modelId, includeUsage, firstToken);
            } else {
                firstToken.run();
                json(ex, 200, model.completionJson(reply, modelId));
            }
        } finally {
            s.done(t0, Math.max(first[0], 0), reply.completionTokens);
            record(user, reply.promptTokens, reply.completionTokens);
        }
    }

    /** Answers a JSON reply whose "usage" is charged to the caller's daily tokens. */
    void counted(HttpExchange ex, String user, Map<String, Object> answer) throws IOException {
        Map<String, Object> u = Json.map(answer.get("usage"));
        record(user, Json.num(u.get("prompt_tokens"), 0), Json.num(u.get("completion_tokens"), 0));
        json(ex, 200, answer);
    }

    // ---- E8 limits, E9 load ----------------------------------------------------------------------

    void record(String user, long in, long out) {
        long[] c = usage.computeIfAbsent(user + "|" + LocalDate.now(ZoneOffset.UTC), k -> new long[2]);
        synchronized (c) { c[0] += in; c[1] += out; }
    }

    /** {prompt, completion} tokens the user spent on a UTC day. */
    long[] day(String user, LocalDate d) { return usage.getOrDefault(user + "|" + d, new long[2]).clone(); }

    long today(String user) { long[] c = day(user, LocalDate.now(ZoneOffset.UTC)); return c[0] + c[1]; }

    Map<String, Object> limits(String user) {
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        long[] c = day(user, now);
        long month = 0;
        for (LocalDate d = now.withDayOfMonth(1); !d.isAfter(now); d = d.plusDays(1)) month += day(user, d)[0] + day(user, d)[1];
        String tomorrow = now.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
        return Json.obj("limits", List.of(
                Json.obj("metric", "DTU_TOTAL", "max", dailyLimit, "current", c[0] + c[1], "reset_time_utc", tomorrow),
                Json.obj("metric", "DTU_IN", "max", dailyLimit, "current", c[0], "reset_time_utc", tomorrow),
                Json.obj("metric", "DTU_OUT", "max", dailyLimit, "current", c[1], "reset_time_utc", tomorrow),
                Json.obj("metric", "MTU_TOTAL", "max", dailyLimit * 30, "current", month, "reset_time_utc",
                        now.withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString())));
    }

    /** Measured time to first token and throughput of the last replies, per model. */
    static final class ModelStats {
        final AtomicInteger inFlight = new AtomicInteger();
        final Deque<double[]> recent = new ArrayDeque<>(); // {ttft seconds, tokens per second}

        synchronized void done(long t0, double first, long tokens) {
            inFlight.decrementAndGet();
            double secs = Math.max((System.nanoTime() - t0) / 1e9, 1e-3);
            recent.addLast(new double[]{first, tokens / secs});
            if (recent.size() > 100) recent.removeFirst();
        }

        synchronized Map<String, Object> metric(String id) {
            double[] t = recent.stream().mapToDouble(r -> r[0]).sorted().toArray();
            double tps = recent.stream().mapToDouble(r -> r[1]).average().orElse(0);
            double avg = Arrays.stream(t).average().orElse(0), p90 = pct(t, 90);
            int busy = inFlight.get();
            String status = busy >= 3 || p90 > 5 ? "RED" : busy >= 2 || p90 > 1 ? "YELLOW" : "GREEN";
            return Json.obj("id", id, "name", id, "status", status, "tokens_per_second", round(tps),
                    "avg_time_to_first_token_seconds", round(avg), "ttft_p50_seconds", round(pct(t, 50)),
                    "ttft_p90_seconds", round(p90), "ttft_p95_seconds", round(pct(t, 95)));
        }

        static double pct(double[] sorted, int p) {
            return sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) Math.ceil(p / 100.0 * sorted.length) - 1)];
        }

        static double round(double v) { return Math.round(v * 1000) / 1000.0; }
    }

    Map<String, Object> load() {
        List<Object> metrics = new ArrayList<>();
        for (String id : List.of(AGENT_MODEL, CHAT_MODEL)) stats.computeIfAbsent(id, k -> new ModelStats());
        stats.forEach((id, s) -> metrics.add(s.metric(id)));
        return Json.obj("metrics", metrics);
    }

    // ---- E11/E12 telemetry -----------------------------------------------------------------------

    void telemetry(HttpExchange ex) throws IOException {
        String body = body(ex), path = ex.getRequestURI().getPath();
        Object events;
        try { events = Json.parse(body); } catch (IllegalArgumentException e) { events = body; }
        List<Object> list = events instanceof List ? Json.list(events) : List.of(events == null ? "" : events);
        StringBuilder lines = new StringBuilder();
        String now = Instant.now().toString(), user = tokenUser(bearer(ex));
        for (Object e : list)
            lines.append(Json.write(Json.obj("received_at", now, "route", path, "user_id", user, "event", e))).append('\n');
        synchronized (this) {
            Path dir = telemetryFile.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            Files.writeString(telemetryFile, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        json(ex, 200, Json.obj("accepted", list.size()));
    }

    // ---- HTTP helpers ----------------------------------------------------------------------------

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        try {
            Object o = Json.parse(body(ex));
            if (o instanceof Map) return Json.map(o);
        } catch (IllegalArgumentException e) {
            throw bad("malformed JSON body: " + e.getMessage());
        }
        throw bad("the body must be a JSON object");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body));
    }

    static void page(HttpExchange ex, int status, String title, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>");
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        log(ex, status);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static void quietly(HttpExchange ex, int status, Object body) {
        try { json(ex, status, body); } catch (IOException | RuntimeException ignored) { /* headers already sent */ }
    }

    static void log(HttpExchange ex, int status) {
        System.err.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
    }
}
