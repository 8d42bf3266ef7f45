/*
 * Stand-in for the servers that can't be had here: the push server (TCP, one JSON object a line),
 * the merchant API (with a POST /push hook to send a push) and the Qiniu upload server (see UploadServer).
 * Plain Java, all on the hosts and ports of the app's settings file (127.0.0.1).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServers {

    static final Gson GSON = new Gson();
    static final String SIP_INFO = "127.0.0.1_5060_UDP";
    private static StubServers instance;

    /** "path body" of each request the API port received. */
    public final List<String> apiLog = Collections.synchronizedList(new ArrayList<String>());

    private final Set<String> onlineUsers;
    private final Set<String> knownCalls = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Writer> pushClients = new ConcurrentHashMap<>();
    private final AtomicInteger callCounter = new AtomicInteger();
    private volatile boolean answerPings = true;

    public static void main(String[] args) throws Exception {
        String settings = "src/main/assets/url_config.properties";
        String[] online = new String[0];
        for (String a : args) {
            if (a.startsWith("--online=")) {
                online = a.substring(9).split(",");
            } else {
                settings = a;
            }
        }
        start(settings, online);
        System.out.println("stub servers up (" + settings + "), online users " + Arrays.toString(online));
        Thread.currentThread().join();
    }

    /** Starts the servers once per JVM; later calls give the running ones. */
    public static synchronized StubServers start(String settingsPath, String... onlineUserIds) {
        if (instance == null) {
            try {
                instance = new StubServers(settingsPath, onlineUserIds);
            } catch (IOException e) {
                throw new IllegalStateException("stub servers failed to start", e);
            }
        }
        return instance;
    }

    public void setAnswerPings(boolean answer) {
        answerPings = answer;
    }

    private StubServers(String settingsPath, String[] onlineUserIds) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingsPath)) {
            p.load(in);
        }
        onlineUsers = new HashSet<>(Arrays.asList(onlineUserIds));

        URI app = URI.create(p.getProperty("app_host"));
        final String apiBase = "/" + p.getProperty("app_api_ser_name") + "/merchant/";
        HttpServer api = HttpServer.create(new InetSocketAddress(app.getHost(), app.getPort()), 0);
        api.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            apiLog.add(path + " " + body);
            JsonObject req = body.isEmpty() ? new JsonObject() : GSON.fromJson(body, JsonObject.class);
            if (path.equals(apiBase + "callUser")) {
                reply(ex, 200, callUser(req));
            } else if (path.equals(apiBase + "callShutdown")) {
                boolean known = knownCalls.contains(req.get("callId").getAsString());
                reply(ex, 200, result(known ? 0 : 1, known ? "success" : "unknown call"));
            } else if (path.equals("/push")) {
                reply(ex, 200, push(req));
            } else {
                reply(ex, 404, result(1, "not found"));
            }
        });
        api.start();

        final ServerSocket pushSocket = new ServerSocket();
        pushSocket.bind(new InetSocketAddress(p.getProperty("push_host"), Integer.parseInt(p.getProperty("push_port"))));
        daemon(() -> {
            while (true) {
                try {
                    final Socket s = pushSocket.accept();
                    daemon(() -> servePushClient(s));
                } catch (IOException e) {
                    return;
                }
            }
        });

        String upload = p.getProperty("upload_host");
        new UploadServer(upload.substring(0, upload.lastIndexOf(':')),
                Integer.parseInt(upload.substring(upload.lastIndexOf(':') + 1)));
    }

    private JsonObject callUser(JsonObject req) {
        String callId = "call" + callCounter.incrementAndGet();
        knownCalls.add(callId);
        JsonObject r = result(0, "ok");
        r.addProperty("callId", callId);
        r.addProperty("videoId", "shop" + req.get("shopId").getAsLong());
        r.addProperty("sipInfo", SIP_INFO);
        r.addProperty("online", onlineUsers.contains(req.get("userId").getAsString()));
        return r;
    }

    /** The hook: sends {"flag","content"} to the logged-in xid. */
    private JsonObject push(JsonObject req) {
        Writer w = pushClients.get(req.get("xid").getAsString());
        if (w == null) {
            return result(1, "not online");
        }
        JsonElement content = req.get("content");
        if (content.isJsonObject() && content.getAsJsonObject().has("callId")) {
            knownCalls.add(content.getAsJsonObject().get("callId").getAsString());
        }
        JsonObject msg = new JsonObject();
        msg.add("flag", req.get("flag"));
        msg.add("content", content);
        send(w, msg);
        return result(0, "delivered");
    }

    private void servePushClient(Socket s) {
        String xid = null;
        Writer out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject m = GSON.fromJson(line, JsonObject.class);
                String type = m.has("type") ? m.get("type").getAsString() : "";
                if (type.equals("login")) {
                    String id = m.has("xid") ? m.get("xid").getAsString() : "";
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "login");
                    r.addProperty("code", id.isEmpty() ? 1 : 0);
                    if (!id.isEmpty()) {
                        xid = id;
                        pushClients.put(xid, out); // before the answer, so a push right after login reaches it
                    }
                    send(out, r);
                    if (id.isEmpty()) {
                        break;
                    }
                } else if (type.equals("ping") && answerPings) {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "pong");
                    send(out, r);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            if (xid != null) {
                pushClients.remove(xid, out);
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(Writer w, JsonObject msg) {
        synchronized (w) {
            try {
                w.write(msg.toString() + "\n");
                w.flush();
            } catch (IOException e) {
                // a dead client is dropped by its reader
            }
        }
    }

    static JsonObject result(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-push");
        t.setDaemon(true);
        t.start();
    }
}
