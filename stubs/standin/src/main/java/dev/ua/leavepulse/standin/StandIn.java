// Stand-in for a running BungeeCord proxy and the gateway backend it reports to, driven by one console.
package dev.ua.leavepulse.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginManager;

/** Runs the proxy stand-in and the gateway API, answered from one JSON state, and records every printed line. */
public final class StandIn {
    private static final List<String> LINES = new ArrayList<>();
    private final JsonObject state = object("{whitelist: {enabled: false, mode: 'kick', scope_type: 'server', players: []},"
            + " team: {members: []}, servers: {}, projects: {}, accounts: {}, sessions: {}, queue: [], results: {}, bridge: []}");
    private final Path root;
    private final String token;
    private final HttpServer http;
    private final Bungee proxy;
    private int commands;

    private StandIn(Path root, int port, String token) throws IOException {
        this.root = root;
        this.token = token;
        if (Files.exists(root.resolve("gateway.json"))) {
            object(Files.readString(root.resolve("gateway.json"))).entrySet().forEach(e -> state.add(e.getKey(), e.getValue()));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        proxy = new Bungee(Files.createDirectories(root.resolve("plugins")).toFile());
        ProxyServer.setInstance(proxy);
    }

    public static StandIn start(Path runFolder, int apiPort, String token) throws IOException {
        StandIn standIn = new StandIn(runFolder, apiPort, token);
        PluginManager plugins = standIn.proxy.getPluginManager();
        plugins.detectPlugins(standIn.proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
        print("started");
        return standIn;
    }

    static synchronized void print(String line) {
        System.out.println(line);
        LINES.add(line);
    }

    public List<String> lines() {
        synchronized (StandIn.class) {
            return List.copyOf(LINES);
        }
    }

    public JsonObject state() {
        synchronized (state) {
            return state.deepCopy();
        }
    }

    public void run(String consoleLine) {
        String line = consoleLine.trim();
        String[] a = line.split(" +", 4);
        try {
            // Here stop shuts down the proxy and the gateway, whereas BungeeCord's own console
            // command for shutting down is end.
            if (a[0].equals("stop")) {
                proxy.stop();
                http.stop(0);
                print("stopped");
            } else if (a[0].equals("lp")) {
                lp(a);
            } else if (!line.isEmpty()) {
                // Unlike a real proxy console, lines go first to the stub's own verbs such as
                // join, quit and chat, and only unmatched lines reach plugin commands.
                proxy.console(line.split(" +", 3), line);
            }
        } catch (RuntimeException e) {
            print("error: " + e);
        }
    }

    private void lp(String[] a) {
        synchronized (state) {
            switch (a[1]) {
                case "cmd" -> {
                    JsonObject command = object("{}");
                    command.addProperty("id", String.valueOf(++commands));
                    command.addProperty("type", a[2]);
                    command.add("payload", JsonParser.parseString(a.length > 3 ? a[3] : "{}"));
                    state.getAsJsonArray("queue").add(command);
                    print("queued command " + commands);
                }
                case "state" -> {
                    state.add(a[2], JsonParser.parseString(a[3]));
                    print("state " + a[2] + " set");
                }
                case "show" -> print(String.valueOf(a.length > 2 ? state.get(a[2]) : state));
                default -> print("unknown command");
            }
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String request = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        int code = 404;
        byte[] out = null;
        try {
            if (request.startsWith("GET /files/")) {
                out = Files.readAllBytes(root.resolve("files").resolve(request.substring(11)));
            } else if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else {
                String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
                synchronized (state) {
                    JsonElement answer = answer(request, object(body.isBlank() ? "{}" : body));
                    out = answer == null ? null : answer.toString().getBytes(UTF_8);
                }
            }
        } catch (IOException | RuntimeException e) {
            code = e instanceof IOException ? 404 : 400;
        }
        code = out == null ? code : 200;
        out = out == null ? ("{\"error\": " + code + "}").getBytes(UTF_8) : out;
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
        print("gateway: " + request + " -> " + code);
    }

    // request is "METHOD /path"; a null answer means 404.
    private JsonElement answer(String request, JsonObject in) {
        String[] p = request.split("/");
        String uuid = in.has("uuid") ? in.get("uuid").getAsString() : "";
        JsonObject account = state.getAsJsonObject("accounts").getAsJsonObject(uuid);
        JsonElement ip = state.getAsJsonObject("sessions").get(uuid);
        JsonObject out = object("{}");
        switch (request) {
            case "POST /api/gateway/ingest" -> {
                state.add("ingest", in);
                out.add("commands", state.get("queue"));
                state.add("queue", new JsonArray());
            }
            case "POST /api/gateway/bridge" -> state.getAsJsonArray("bridge").add(in);
            case "GET /api/gateway/whitelist", "GET /api/gateway/team" -> {
                return state.get(p[3]);
            }
            case "POST /api/gateway/auth/session" -> {
                state.getAsJsonObject("sessions").add(uuid, in.get("ip"));
                out.addProperty("status", account == null ? "register" : in.get("ip").equals(account.get("last_ip")) ? "authenticated" : "login");
            }
            case "POST /api/gateway/auth/register" -> {
                out.addProperty("success", account == null);
                if (account == null) {
                    in.add("last_ip", ip);
                    state.getAsJsonObject("accounts").add(uuid, in);
                }
            }
            case "POST /api/gateway/auth/login", "POST /api/gateway/auth/change-pin" -> {
                boolean login = p[4].equals("login");
                boolean ok = account != null && in.get(login ? "pin" : "old_pin").equals(account.get("pin"));
                if (ok) {
                    account.add(login ? "last_ip" : "pin", login ? ip : in.get("new_pin"));
                }
                out.addProperty("success", ok);
            }
            default -> {
                JsonObject server = state.getAsJsonObject("servers").getAsJsonObject(p.length > 3 ? p[3] : "");
                if (request.matches("POST /api/gateway/commands/[^/]+")) {
                    state.getAsJsonObject("results").add(p[4], in);
                } else if (request.matches("GET /api/servers/[^/]+/root") && server != null) {
                    out.addProperty("server_id", p[3]);
                    out.add("project_id", server.get("project_id"));
                } else {
                    return request.matches("GET /api/projects/[^/]+") ? state.getAsJsonObject("projects").get(p[3]) : null;
                }
            }
        }
        return out;
    }

    private static JsonObject object(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        int port = options.indexOf("--api-port");
        int token = options.indexOf("--token");
        StandIn standIn = start(Path.of(""), port < 0 ? 8780 : Integer.parseInt(args[port + 1]), token < 0 ? "dev-token" : args[token + 1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            standIn.run(line);
        }
        standIn.run("stop");
        // Plugin threads may be non-daemon; the process ends here like a real proxy's.
        System.exit(0);
    }
}
