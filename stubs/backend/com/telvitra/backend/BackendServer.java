/*
 * Stand-in for the app's backend server, written for this project: a small in-memory HTTP server
 * (the JDK's com.sun.net.httpserver and Gson) serving the REST contract the app's rest.Api calls.
 * It is seeded from seed.json on the class path and used by the README's start command and by
 * the tests.
 */
package com.telvitra.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Map<String, String> PRICES = Map.of("6", "$6", "3", "$9", "4", "$15");
    private static final String[] PROFILE_KEYS = {"gender", "birthDate", "birthTime", "birthCountry",
            "birthStateCity", "services", "description", "rating", "perMessageRateAndroid"};

    static class Account {
        String uuid = UUID.randomUUID().toString(), name, email, password, type, fcmToken, createdAt;
        int freeMessages;
        Map<String, String> profile = new LinkedHashMap<>();
    }

    static class Token {
        Account account;
        long expires;
        boolean refresh;
    }

    static class Convo {
        String uuid = UUID.randomUUID().toString();
        Account a, b;
        List<Map<String, Object>> messages = new ArrayList<>();
        long activity;
    }

    static class Earning {
        Account psychic, client;
        String name, createdAt;
    }

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final int minBuild, freeMessages;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final List<Convo> convos = new ArrayList<>();
    private final List<Earning> earnings = new ArrayList<>();
    private final List<Map<String, Object>> categories = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> questions = new HashMap<>();
    private final Random random = new Random();
    private long activity;

    private BackendServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        minBuild = seed.get("minBuild").getAsInt();
        freeMessages = seed.get("freeMessages").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("psychics")) {
            JsonObject p = e.getAsJsonObject();
            Account a = account("psychic", str(p, "name"), str(p, "email"), str(p, "password"), "");
            a.createdAt = str(p, "createdAt");
            for (String key : new String[]{"services", "description", "rating", "perMessageRateAndroid"}) {
                a.profile.put(key, str(p, key));
            }
        }
        int questionId = 0;
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            int id = categories.size() + 1;
            categories.add(map("id", id, "name", str(c, "name")));
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement q : c.getAsJsonArray("questions")) {
                list.add(map("id", ++questionId, "name", q.getAsString()));
            }
            questions.put(String.valueOf(id), list);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 = a free one) of 127.0.0.1. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080);
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + backend.port() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""),
                    query(ex.getRequestURI().getRawQuery()), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(),
                    ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Fail f) {
            status = f.status;
            out = map("code", f.code, "message", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = map("code", "SERVER_ERROR", "message", String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String r, Map<String, String> q, JsonObject b, String token) {
        String[] p = r.split("[ /]");
        switch (r) {
            case "POST auth/register": return register(b);
            case "POST auth/login": {
                Account a = byEmail(str(b, "email"));
                if (a == null || !a.password.equals(str(b, "password"))) {
                    throw new Fail(400, "1", "Wrong email or password");
                }
                return session(a);
            }
            case "POST auth/refresh": {
                Token t = tokens.get(token);
                if (t == null || !t.refresh) {
                    throw new Fail(401, "UNAUTHORIZED", "Unknown refresh token");
                }
                return session(t.account);
            }
            case "POST auth/logout": {
                Account a = auth(token);
                tokens.values().removeIf(t -> t.account == a);
                return map();
            }
            case "DELETE auth/account": {
                Account a = auth(token);
                tokens.values().removeIf(t -> t.account == a);
                accounts.remove(a.uuid);
                return map();
            }
            case "POST auth/password/reset": {
                String email = str(b, "email");
                if (byEmail(email) == null) {
                    throw new Fail(404, "1", "No account with that email");
                }
                String pin = String.format("%04d", random.nextInt(10000));
                pins.put(email, pin);
                System.out.println("PIN for " + email + ": " + pin);
                return map();
            }
            case "POST auth/password/set": {
                String email = str(b, "email"), pin = pins.get(email);
                Account a = byEmail(email);
                if (a == null || pin == null || !pin.equals(str(b, "pin"))) {
                    throw new Fail(400, "1", "Wrong PIN");
                }
                pins.remove(email);
                a.password = str(b, "password");
                return map();
            }
            case "POST auth/password/change": {
                Account a = auth(token);
                if (!a.password.equals(str(b, "currentPassword"))) {
                    throw new Fail(400, "1", "Current password is wrong");
                }
                a.password = str(b, "newPassword");
                return map();
            }
            case "GET versions": return map("supported", num(q, "build", 0) >= minBuild);
            case "PUT device": {
                Account a = auth(token);
                a.fcmToken = str(b, "fcmToken");
                return map();
            }
            case "GET profile": return fullUser(auth(token));
            case "PUT profile": {
                Account a = auth(token);
                for (String key : PROFILE_KEYS) {
                    if (!key.equals("rating") && str(b, key) != null) {
                        a.profile.put(key, str(b, key));
                    }
                }
                return a.profile;
            }
            case "GET psychics": {
                auth(token);
                Comparator<Account> order = "newest".equals(q.get("order"))
                        ? Comparator.comparing((Account a) -> a.createdAt).reversed()
                        : Comparator.comparing((Account a) -> Double.parseDouble(a.profile.get("rating"))).reversed();
                return page(accounts.values().stream().filter(a -> a.type.equals("psychic")).sorted(order)
                        .map(this::fullUser).collect(Collectors.toList()), q);
            }
            case "GET earnings": {
                Account a = auth(token);
                List<Object> list = new ArrayList<>();
                for (Earning e : earnings) {
                    if (e.psychic == a) {
                        list.add(0, map("user", user(e.client), "item", map("name", e.name), "createdAt", e.createdAt));
                    }
                }
                return page(list, q);
            }
            case "GET conversations": {
                Account a = auth(token);
                return page(convos.stream().filter(c -> c.a == a || c.b == a)
                        .sorted(Comparator.comparingLong((Convo c) -> c.activity).reversed())
                        .map(c -> conversation(c, a)).collect(Collectors.toList()), q);
            }
            case "GET categories": return page(categories, q);
        }
        if (r.matches("GET users/[^/]+")) {
            auth(token);
            Account a = accounts.get(p[2]);
            if (a == null) {
                throw new Fail(404, "NOT_FOUND", "No such user");
            }
            return fullUser(a);
        }
        if (r.matches("(GET|POST) conversations/with/[^/]+")) {
            Account a = auth(token);
            Convo c = convos.stream().filter(x -> x.a == a && x.b.uuid.equals(p[3]) || x.b == a && x.a.uuid.equals(p[3]))
                    .findFirst().orElse(null);
            if (p[0].equals("POST")) {
                if (c == null) {
                    Account other = accounts.get(p[3]);
                    if (other == null) {
                        throw new Fail(404, "NOT_FOUND", "No such user");
                    }
                    c = new Convo();
                    c.a = a;
                    c.b = other;
                    c.activity = ++activity;
                    convos.add(c);
                }
                return conversation(c, a);
            }
            if (c != null) {
                return messages(c, q);
            }
            if (a.type.equals("user") && a.freeMessages > 0) {
                throw new Fail(404, "4", "No conversation yet; free messages left");
            }
            return map("conversation", null, "data", new ArrayList<>(), "pagination", map("total", 0));
        }
        if (r.matches("(GET|POST) conversations/[^/]+/messages")) {
            Account a = auth(token);
            Convo c = convos.stream().filter(x -> x.uuid.equals(p[2]) && (x.a == a || x.b == a)).findFirst()
                    .orElseThrow(() -> new Fail(404, "NOT_FOUND", "No such conversation"));
            if (p[0].equals("GET")) {
                return messages(c, q);
            }
            Map<String, Object> m = map("uuid", UUID.randomUUID().toString(), "sender", a.uuid,
                    "text", str(b, "text"), "createdAt", now());
            c.messages.add(m);
            c.activity = ++activity;
            Account other = c.a == a ? c.b : c.a;
            if (a.type.equals("user") && a.freeMessages > 0) {
                a.freeMessages--;
            } else if (a.type.equals("user") && other.type.equals("psychic")) {
                Earning e = new Earning();
                e.psychic = other;
                e.client = a;
                e.name = "question " + PRICES.get(other.profile.get("perMessageRateAndroid"));
                e.createdAt = (String) m.get("createdAt");
                earnings.add(e);
            }
            return m;
        }
        if (r.matches("GET categories/[^/]+/questions") && questions.containsKey(p[2])) {
            return page(questions.get(p[2]), q);
        }
        throw new Fail(404, "NOT_FOUND", "Not found: " + r);
    }

    private Object register(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password"), name = str(b, "name");
        if (email == null || email.isBlank() || password == null || password.isBlank() || name == null || name.isBlank()) {
            throw new Fail(400, "2", "Email, password and name are required");
        }
        if (byEmail(email) != null) {
            throw new Fail(409, "1", "Email already registered");
        }
        Account a = account("user", name, email, password, str(b, "gender") == null ? "" : str(b, "gender"));
        a.freeMessages = freeMessages;
        a.createdAt = now();
        return user(a);
    }

    private Account account(String type, String name, String email, String password, String gender) {
        Account a = new Account();
        a.type = type;
        a.name = name;
        a.email = email;
        a.password = password;
        for (String key : PROFILE_KEYS) {
            a.profile.put(key, "");
        }
        a.profile.put("gender", gender);
        a.profile.put("rating", "0");
        accounts.put(a.uuid, a);
        return a;
    }

    private Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equals(email)).findFirst().orElse(null);
    }

    private Account auth(String token) {
        Token t = tokens.get(token);
        if (t == null || t.refresh) {
            throw new Fail(401, "UNAUTHORIZED", "Unknown token");
        }
        if (System.currentTimeMillis() > t.expires) {
            throw new Fail(401, "TOKEN_EXPIRED", "Access token expired");
        }
        return t.account;
    }

    private Map<String, Object> session(Account a) {
        return map("accessToken", token(a, false), "refreshToken", token(a, true), "user", user(a));
    }

    private String token(Account a, boolean refresh) {
        Token t = new Token();
        t.account = a;
        t.refresh = refresh;
        t.expires = refresh ? Long.MAX_VALUE : System.currentTimeMillis() + 1000 * Long.getLong("backend.tokenSeconds", 3600);
        String value = UUID.randomUUID().toString();
        tokens.put(value, t);
        return value;
    }

    private Map<String, Object> user(Account a) {
        return map("uuid", a.uuid, "name", a.name, "email", a.email, "type", a.type, "avatar", "",
                "freeMessages", a.freeMessages);
    }

    private Map<String, Object> fullUser(Account a) {
        return map("user", user(a), "profile", a.profile);
    }

    private Map<String, Object> conversation(Convo c, Account me) {
        return map("uuid", c.uuid, "user", user(c.a == me ? c.b : c.a),
                "lastMessage", c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1).get("text"));
    }

    private Map<String, Object> messages(Convo c, Map<String, String> q) {
        Map<String, Object> m = page(c.messages, q);
        m.put("conversation", c.uuid);
        return m;
    }

    private static Map<String, Object> page(List<?> all, Map<String, String> q) {
        int from = Math.min(num(q, "offset", 0), all.size());
        int to = Math.min(from + num(q, "limit", 20), all.size());
        return map("data", new ArrayList<>(all.subList(from, to)), "pagination", map("total", all.size()));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(Map<String, String> q, String key, int def) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static String now() {
        return DATE.format(Instant.now());
    }
}
