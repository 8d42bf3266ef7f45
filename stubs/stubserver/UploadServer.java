/*
 * Stand-in for the Qiniu upload server (part of StubServers): the form upload POST / (multipart: file, crc32,
 * key, token) stores the file under its key, and GET /<key> serves it back (the app's image domain).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Keeps uploaded files in memory by key. A POST parses the multipart body and checks the token,
 * the file part and an optional crc32, then stores the bytes under the given key or else under
 * their SHA-1. Any other request returns the bytes stored under the path after its leading slash,
 * or 404.
 */
class UploadServer {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    UploadServer(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else {
                byte[] b = files.get(ex.getRequestURI().getPath().substring(1));
                send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, "application/octet-stream");
            }
        });
        server.start();
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = parseMultipart(ex.getRequestBody().readAllBytes(),
                type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        if (!validToken(parts.get("token"))) {
            answer(ex, 401, "error", "bad token");
            return;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            answer(ex, 400, "error", "file is missing");
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(file);
        if (parts.containsKey("crc32") && !text(parts.get("crc32")).equals(String.valueOf(crc.getValue()))) {
            answer(ex, 406, "error", "crc32 not match");
            return;
        }
        String hash = sha1(file);
        String key = parts.containsKey("key") ? text(parts.get("key")) : hash;
        files.put(key, file);
        answer(ex, 200, "key", key, "hash", hash);
    }

    /** "ak:sign:base64url(policy)", the policy naming a scope and a deadline (s) not yet past. */
    private static boolean validToken(byte[] token) {
        if (token == null) {
            return false;
        }
        String[] t = text(token).split(":");
        // Only the shape of the token and its policy are checked here; the signature is never
        // verified against a secret key, whereas the real service rejects a token whose signature
        // does not match.
        if (t.length != 3 || t[0].isEmpty() || t[1].isEmpty()) {
            return false;
        }
        try {
            JsonObject policy = StubServers.GSON.fromJson(
                    new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8), JsonObject.class);
            return policy.has("scope") && policy.get("deadline").getAsLong() > System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Part name -> bytes of each part of a multipart/form-data body. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            Matcher m = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                byte[] data = new byte[next - 2 - (headersEnd + 4)]; // the CRLF before the next delimiter is not data
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                parts.put(m.group(1), data);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] b) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, int status, String... keyValues) throws IOException {
        JsonObject r = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            r.addProperty(keyValues[i], keyValues[i + 1]);
        }
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(ex, status, r.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange ex, int status, byte[] b, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length); // 0 would mean chunked
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
