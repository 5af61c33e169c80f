/*
 * Test stand-in for the Graph API server (graph.facebook.com) and the login server (m.facebook.com).
 * Not the real service: a small JDK HttpsServer on 127.0.0.1:443 that keeps its state in memory,
 * loaded from stubs/graph-data.json, and computes every answer from that state. The request and
 * answer formats follow the protocol notes (what the app in src/main sends and reads).
 * stubs/hosts maps the host names to 127.0.0.1; stubs/graph.p12 is the TLS key (and the client trust store).
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer {
    static final String BASE = "https://graph.facebook.com/";
    static final String DATA = "stubs/graph-data.json";
    static final String KEYSTORE = "stubs/graph.p12";
    static final char[] PASSWORD = "fbphoto".toCharArray();

    static final class User { String id, name; JSONObject location; List<String> friends = new ArrayList<>();
        List<Album> albums = new ArrayList<>(); List<Video> videos = new ArrayList<>(), uploaded = new ArrayList<>(); }
    static final class Album { String id, name, description; User owner; List<Photo> photos = new ArrayList<>(); }
    static final class Photo { String id, name; Album album; byte[] bytes; int width = 720, height = 540; }
    static final class Video { String id, name, description; User owner; byte[] bytes; }
    /** A computed answer: HTTP status and JSON text. */
    static final class Answer { final int code; final String body;
        Answer(int code, String body) { this.code = code; this.body = body; } }

    private static boolean started;
    private static HttpsServer server;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Album> albums = new HashMap<>();
    private static final Map<String, Photo> photos = new HashMap<>();
    private static final Map<String, Video> videos = new HashMap<>();
    private static String meId;
    private static long nextId;
    private static int tokenCount;
    private static final Set<String> tokens = new HashSet<>();

    private GraphServer() {}

    /** Starts the server once per JVM; returns quietly when the port is already served. */
    public static synchronized void start() {
        if (started) return;
        try {
            reset();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            } catch (BindException already) {
                started = true;
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "graph-stub");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", GraphServer::handle);
            s.start();
            server = s;
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("graph stub server did not start", e);
        }
    }

    /** Reloads the in-memory state from the data file (drops uploads and created albums). Issued tokens stay valid. */
    public static synchronized void reset() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            users.clear(); albums.clear(); photos.clear(); videos.clear();
            meId = data.getString("me");
            long max = 0;
            JSONArray us = data.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject u = us.getJSONObject(i);
                User user = new User();
                user.id = u.getString("id"); user.name = u.getString("name"); user.location = u.optJSONObject("location");
                users.put(user.id, user);
                JSONArray fr = u.optJSONArray("friends");
                for (int j = 0; fr != null && j < fr.length(); j++) user.friends.add(fr.getString(j));
                JSONArray as = u.optJSONArray("albums");
                for (int j = 0; as != null && j < as.length(); j++) {
                    JSONObject a = as.getJSONObject(j);
                    Album album = addAlbum(user, a.getString("id"), a.getString("name"), a.optString("description", null));
                    JSONArray ps = a.getJSONArray("photos");
                    for (int k = 0; k < ps.length(); k++) {
                        JSONObject p = ps.getJSONObject(k);
                        addPhoto(album, p.getString("id"), p.optString("name", null), null);
                        max = Math.max(max, Long.parseLong(p.getString("id")));
                    }
                    max = Math.max(max, Long.parseLong(album.id));
                }
                for (String kind : new String[] {"videos", "uploaded"}) {
                    JSONArray vs = u.optJSONArray(kind);
                    for (int j = 0; vs != null && j < vs.length(); j++) {
                        JSONObject v = vs.getJSONObject(j);
                        Video video = addVideo(user, kind, v.getString("id"), v.optString("name", null), v.optString("description", null), null);
                        max = Math.max(max, Long.parseLong(video.id));
                    }
                }
                max = Math.max(max, Long.parseLong(user.id));
            }
            nextId = Math.max(max + 1, 10000);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + DATA, e);
        }
    }

    /** A fresh access token for the data's "me" user, as the sign-in redirect hands out. */
    public static synchronized String issueToken() {
        String token = "STUB" + Long.toString(System.nanoTime(), 36) + (++tokenCount);
        tokens.add(token);
        return token;
    }

    static synchronized boolean validToken(String token) {
        return tokens.contains(token);
    }

    static Album addAlbum(User owner, String id, String name, String description) {
        Album a = new Album();
        a.id = id; a.name = name; a.description = description; a.owner = owner;
        owner.albums.add(a); albums.put(id, a);
        return a;
    }

    static Photo addPhoto(Album album, String id, String name, byte[] bytes) {
        Photo p = new Photo();
        p.id = id; p.name = name; p.album = album; p.bytes = bytes;
        if (bytes != null) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                if (img != null) { p.width = img.getWidth(); p.height = img.getHeight(); }
            } catch (IOException ignored) { }
        }
        album.photos.add(p); photos.put(id, p);
        return p;
    }

    static Video addVideo(User owner, String kind, String id, String name, String description, byte[] bytes) {
        Video v = new Video();
        v.id = id; v.name = name; v.description = description; v.owner = owner; v.bytes = bytes;
        ("videos".equals(kind) ? owner.videos : owner.uploaded).add(v); videos.put(id, v);
        return v;
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) parseMultipart(type, body, params, files);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);

            if (host.equalsIgnoreCase("m.facebook.com")) {
                oauth(ex, path, params);
                return;
            }
            synchronized (GraphServer.class) {
                if (path.startsWith("img/") || path.startsWith("files/") || path.endsWith("/picture")) {
                    byte[] media = media(path, params);
                    if (media != null) {
                        send(ex, 200, path.startsWith("files/") ? "video/mp4" : "image/jpeg", media);
                        return;
                    }
                    sendJson(ex, error(404, "Unknown object: " + path));
                    return;
                }
                if (!validToken(params.get("access_token"))) {
                    sendJson(ex, error(400, "An active access token must be used to query information about the current user."));
                    return;
                }
                sendJson(ex, route(ex.getRequestMethod(), path, params, files));
            }
        } catch (Exception e) {
            sendJson(ex, error(500, "stub failure: " + e));
        } finally {
            ex.close();
        }
    }

    static void oauth(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (!path.equals("dialog/oauth")) { sendJson(ex, error(404, "Unknown page")); return; }
        String redirect = params.get("redirect_uri");
        String location = redirect == null
                ? "fbconnect://success?error=invalid_request&error_description=" + enc("Missing redirect_uri parameter.")
                : redirect + "#access_token=" + enc(issueToken()) + "&expires_in=0";
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static Answer route(String method, String path, Map<String, String> params, Map<String, byte[]> files) throws JSONException {
        List<String> seg = new ArrayList<>(Arrays.asList(path.split("/")));
        if (seg.get(0).equals("me")) seg.set(0, meId);
        String id = seg.get(0);
        if ("POST".equals(method)) {
            if (path.isEmpty() && params.containsKey("batch")) return batch(params.get("batch"));
            User user = users.get(id);
            if (seg.size() == 2 && user != null && seg.get(1).equals("albums")) {
                if (params.get("name") == null) return error(400, "(#100) Missing album name");
                return idAnswer(addAlbum(user, newId(), params.get("name"), params.get("message")).id);
            }
            if (seg.size() == 2 && (seg.get(1).equals("photos") || seg.get(1).equals("videos"))) {
                byte[] source = files.get("source");
                if (source == null) return error(400, "(#324) Requires upload file");
                String caption = params.get("message");
                if (seg.get(1).equals("videos")) {
                    if (user == null) return error(404, "Unknown user: " + id);
                    String name = caption != null ? caption : params.get("source.filename");
                    return idAnswer(addVideo(user, "uploaded", newId(), name, caption, source).id);
                }
                Album album = albums.get(id);
                if (album == null && user != null) {
                    String name = user.name + " Photos";
                    for (Album a : user.albums) if (a.name.equals(name)) album = a;
                    if (album == null) album = addAlbum(user, newId(), name, null);
                }
                if (album == null) return error(404, "Unknown album: " + id);
                return idAnswer(addPhoto(album, newId(), caption, source).id);
            }
            return error(404, "Unknown POST path: " + path);
        }
        if (seg.size() == 1) {
            if (users.containsKey(id)) return ok(userJson(users.get(id), true));
            if (albums.containsKey(id)) return ok(albumJson(albums.get(id)));
            if (photos.containsKey(id)) return ok(photoJson(photos.get(id)));
            if (videos.containsKey(id)) return ok(videoJson(videos.get(id)));
            return error(404, "Unsupported get request: unknown object " + id);
        }
        User user = users.get(id);
        String edge = String.join("/", seg.subList(1, seg.size()));
        JSONArray data = new JSONArray();
        if (user != null && edge.equals("friends")) {
            for (String f : user.friends) if (users.containsKey(f)) data.put(userJson(users.get(f), false));
        } else if (user != null && edge.equals("albums")) {
            for (Album a : user.albums) data.put(albumJson(a));
        } else if (user != null && (edge.equals("videos") || edge.equals("videos/uploaded"))) {
            for (Video v : edge.equals("videos") ? user.videos : user.uploaded) data.put(videoJson(v));
        } else if (albums.containsKey(id) && edge.equals("photos")) {
            for (Photo p : albums.get(id).photos) data.put(photoJson(p));
        } else {
            return error(404, "Unknown path: " + path);
        }
        // The real Graph API pages edge results with a "paging" object and a limit. This stub
        // always returns every item in one "data" array with no paging.
        return ok(new JSONObject().put("data", data));
    }

    static Answer batch(String batch) throws JSONException {
        JSONArray requests = new JSONArray(batch), out = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            String url = r.optString("relative_url", "").replaceFirst("^/+", "");
            Answer a;
            // The real Graph API batch also accepts POST and DELETE items. This stub answers any
            // non-GET item with a 400 error inside the batch.
            if (!"GET".equalsIgnoreCase(r.optString("method", "GET"))) {
                a = error(400, "The stub batch answers GET requests only");
            } else {
                Map<String, String> p = new HashMap<>();
                int q = url.indexOf('?');
                if (q >= 0) { parseForm(url.substring(q + 1), p); url = url.substring(0, q); }
                a = route("GET", url, p, new HashMap<>());
            }
            // In the real Graph API, each batch result lists its response headers as name/value
            // objects. Here the headers array is always empty.
            out.put(new JSONObject().put("code", a.code).put("headers", new JSONArray()).put("body", a.body));
        }
        return new Answer(200, out.toString());
    }

    /** Images and video files; null for an unknown object. */
    static byte[] media(String path, Map<String, String> params) throws IOException {
        Matcher m;
        if (path.endsWith("/picture")) {
            String uid = path.substring(0, path.length() - "/picture".length());
            if (uid.equals("me")) uid = meId;
            // The real /picture edge answers with a redirect to the image by default. This stub
            // serves a 50×50 single-colour JPEG directly with status 200.
            return users.containsKey(uid) ? jpeg(uid, 50, 50) : null;
        }
        if ((m = Pattern.compile("img/(\\w+)_([sn])\\.jpg").matcher(path)).matches()) {
            String id = m.group(1);
            boolean small = m.group(2).equals("s");
            Photo p = photos.get(id);
            if (p != null && p.bytes != null) return p.bytes;
            if (p == null && !videos.containsKey(id)) return null;
            return small ? jpeg(id, 130, 98) : jpeg(id, 720, 540);
        }
        if ((m = Pattern.compile("files/(\\w+)\\.mp4").matcher(path)).matches()) {
            Video v = videos.get(m.group(1));
            if (v == null) return null;
            if (v.bytes != null) return v.bytes;
            ByteArrayOutputStream b = new ByteArrayOutputStream();   // a bare "ftyp" box, then the id in a "free" box
            b.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            byte[] id = v.id.getBytes(StandardCharsets.US_ASCII);
            b.write(new byte[] {0, 0, 0, (byte) (8 + id.length), 'f', 'r', 'e', 'e'});
            b.write(id);
            return b.toByteArray();
        }
        return null;
    }

    static byte[] jpeg(String id, int w, int h) throws IOException {
        int rgb = (id.hashCode() * 0x9E3779B1) >>> 8;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        Arrays.fill(row, rgb);
        for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- JSON ----

    static JSONObject userJson(User u, boolean full) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("name", u.name);
        if (full && u.location != null) o.put("location", u.location);
        return o;
    }

    static JSONObject albumJson(Album a) throws JSONException {
        JSONObject o = new JSONObject().put("id", a.id).put("from", userJson(a.owner, false)).put("name", a.name)
                .put("count", a.photos.size()).put("type", "normal");
        if (a.description != null) o.put("description", a.description);
        if (!a.photos.isEmpty()) o.put("cover_photo", a.photos.get(0).id);
        return o;
    }

    static JSONObject photoJson(Photo p) throws JSONException {
        JSONObject o = new JSONObject().put("id", p.id).put("from", userJson(p.album.owner, false));
        if (p.name != null) o.put("name", p.name);
        return o.put("picture", BASE + "img/" + p.id + "_s.jpg").put("source", BASE + "img/" + p.id + "_n.jpg")
                .put("width", p.width).put("height", p.height);
    }

    static JSONObject videoJson(Video v) throws JSONException {
        JSONObject o = new JSONObject().put("id", v.id).put("from", userJson(v.owner, false));
        if (v.name != null) o.put("name", v.name);
        if (v.description != null) o.put("description", v.description);
        return o.put("picture", BASE + "img/" + v.id + "_s.jpg").put("source", BASE + "files/" + v.id + ".mp4");
    }

    static Answer ok(JSONObject o) { return new Answer(200, o.toString()); }

    static Answer idAnswer(String id) throws JSONException { return ok(new JSONObject().put("id", id)); }

    static Answer error(int code, String message) {
        try {
            return new Answer(code, new JSONObject().put("error",
                    new JSONObject().put("type", "OAuthException").put("message", message)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newId() { return Long.toString(nextId++); }

    // ---- request parsing and sending ----

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Minimal multipart/form-data: text parts go to params, parts with a filename to files (name.filename to params). */
    static void parseMultipart(String type, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) return;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) return;
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) { files.put(name.group(1), content); params.put(name.group(1) + ".filename", file.group(1)); }
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static void sendJson(HttpExchange ex, Answer a) throws IOException {
        send(ex, a.code, "application/json; charset=UTF-8", a.body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
