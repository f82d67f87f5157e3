// Stand-in for the app's REST backend (/DortaVik/api/..., contract in shared notes/api.md), plus the
// plain files it links to (covers, icons, samples, push images). GreenMail stands in for the SMTP
// server the app sends its reports through. Uses only the JDK, org.json and GreenMail.
package backend;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final String CATALOGUE_FILE = "stubs/backend/catalogue.json";
    /** The Book fields api.md lists; only these go out as a book. */
    private static final String[] BOOK_FIELDS = {"id", "name", "authorName", "isbn", "coverPhotoLink",
            "previewLink", "description", "narratedBy", "duration", "price", "discountPercentage", "discount",
            "version", "bookTypeId", "affiliatedLink", "affiliateText", "affiliateIconPath"};
    private static final String[] LINK_FIELDS = {"coverPhotoLink", "previewLink", "affiliatedLink",
            "affiliateIconPath", "link"};
    private static final String JSON = "application/json; charset=utf-8";

    private static Backend instance;

    /** The loaded catalogue.json; every request reads it live. Requests read it while holding its lock. */
    public final JSONObject catalogue;
    /** Bodies of POST Device, in arrival order. */
    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    /** Bodies of POST Feedback, in arrival order. */
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    /** Raw path and query ("?..." if any) of every request, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** A request whose raw path and query contains one of these strings is answered with 500. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** The SMTP stand-in; read received mails with mail.getReceivedMessages(). */
    public GreenMail mail;

    private HttpServer http;
    private int port;
    private final AtomicInteger deviceCounter = new AtomicInteger();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final String catalogueText;

    private Backend(String catalogueText) throws JSONException {
        this.catalogueText = catalogueText;
        this.catalogue = new JSONObject(catalogueText);
    }

    /** Puts the catalogue back as the data file has it and stops failing requests: a test's changes end with it. */
    public void reset() throws JSONException {
        synchronized (catalogue) {
            JSONObject loaded = new JSONObject(catalogueText);
            for (Iterator<String> keys = loaded.keys(); keys.hasNext(); ) {
                String key = keys.next();
                catalogue.put(key, loaded.get(key));
            }
        }
        failing.clear();
    }

    /** Starts the HTTP server and GreenMail once per JVM (per loaded class) and sets the dortavik.* properties. */
    public static synchronized Backend start() {
        if (instance != null && System.getProperty("dortavik.api.url") != null) return instance;
        try {
            String text = new String(Files.readAllBytes(Paths.get(CATALOGUE_FILE)), StandardCharsets.UTF_8);
            Backend b = new Backend(text);
            // Started from a daemon thread: the server threads inherit that and don't keep the JVM alive.
            Throwable[] failure = new Throwable[1];
            Thread starter = new Thread(() -> {
                try {
                    b.startServers();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null) {
                if (b.http != null) b.http.stop(0);
                throw failure[0];
            }
            System.setProperty("dortavik.api.url", b.baseUrl());
            System.setProperty("dortavik.mail.host", "127.0.0.1");
            System.setProperty("dortavik.mail.smtpPort", String.valueOf(b.mail.getSmtp().getPort()));
            System.setProperty("dortavik.mail.sslPort", "");
            System.setProperty("dortavik.mail.receivers", "reports@localhost");
            instance = b;
            return b;
        } catch (Throwable t) {
            throw new IllegalStateException("backend stand-in failed to start (working directory "
                    + System.getProperty("user.dir") + ")", t);
        }
    }

    public static Backend get() {
        return instance;
    }

    private void startServers() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
    }

    /** http://127.0.0.1:port/DortaVik/api/ */
    public String baseUrl() {
        return url("/DortaVik/api/");
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return new Reply(status, "text/plain; charset=utf-8", new byte[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String full = query == null ? path : path + "?" + query;
            requests.add(full);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (failing.stream().anyMatch(full::contains)) {
                reply = status(500);
            } else {
                reply = route(ex.getRequestMethod(), path, parseQuery(query), body);
            }
        } catch (Exception e) {
            System.err.println("backend stand-in: " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            reply = status(500);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith("/files/")) return file(path);
        String rest;
        if (path.startsWith("/DortaVik/api/")) rest = path.substring("/DortaVik/api/".length());
        else if (path.startsWith("/app/api/")) rest = path.substring("/app/api/".length());
        else return status(404);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        int slash = rest.indexOf('/');
        String name = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase(Locale.ROOT);
        String arg = slash < 0 ? q.getOrDefault("ID", "") : rest.substring(slash + 1);
        boolean post = method.equals("POST");
        if (path.startsWith("/app/api/") && !name.equals("device")) return status(404);
        synchronized (catalogue) {
            switch (name) {
                case "category": return json(catalogue.getJSONArray("categories"));
                case "language": return json(catalogue.getJSONArray("languages"));
                case "popularbooks":
                case "newbooks":
                case "booksbycategory":
                case "searchbookformobile": return json(page(name, q));
                case "bookbyid": {
                    JSONObject book = book(toLong(arg));
                    return book == null ? status(404) : json(bookDetails(book));
                }
                case "playerlink": return json(absolute(catalogue.getJSONObject("playerLink")));
                case "device": return post ? device(body) : status(405);
                case "feedback":
                    if (!post) return status(405);
                    feedback.add(parse(body));
                    return status(200);
                case "purchasefreebook": {
                    if (!post) return status(405);
                    JSONObject book = book(parse(body).optLong("BookId"));
                    if (book == null) return status(404);
                    return book.optDouble("discount", 0) == 0 ? status(200) : status(403);
                }
                case "freebookmedia": return json(chapterList(book(toLong(arg))));
                case "summarymediabyid": return summary(toLong(arg));
                case "getbookversion": return json(versions(q.getOrDefault("IdList", "")));
                case "getbookchapterversion": return json(chapterVersions(q.getOrDefault("IdList", "")));
                case "encryptionkey": {
                    JSONObject book = book(toLong(arg));
                    if (book == null || book.optString("key").isEmpty()) return status(404);
                    return new Reply(200, JSON, ("\"" + book.getString("key") + "\"").getBytes(StandardCharsets.US_ASCII));
                }
                case "downloadbook": return download(toLong(arg));
                default: return status(404);
            }
        }
    }

    // ---- endpoints ----

    private JSONObject page(String name, Map<String, String> q) throws JSONException {
        int index = (int) toLong(q.getOrDefault("PageIndex", "0"));
        int length = (int) toLong(q.getOrDefault("PageLength", "10"));
        if (length <= 0) length = 10;
        long language = toLong(q.getOrDefault("LanguageId", "0"));
        long category = toLong(q.getOrDefault("ID", "-1"));
        String filter = q.getOrDefault("filter", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject b : books()) {
            if (language != 0 && b.optLong("languageId") != language) continue;
            if (name.equals("booksbycategory") && category != -1 && b.optLong("categoryId") != category) continue;
            if (name.equals("searchbookformobile") && !filter.isEmpty()
                    && !(lower(b, "name").contains(filter) || lower(b, "authorName").contains(filter)
                    || lower(b, "isbn").contains(filter))) continue;
            hits.add(b);
        }
        Comparator<JSONObject> byId = Comparator.comparingLong(b -> b.optLong("id"));
        if (name.equals("popularbooks")) {
            hits.sort(Comparator.<JSONObject>comparingLong(b -> -b.optLong("popularity")).thenComparing(byId));
        } else if ("true".equalsIgnoreCase(q.get("Ascending"))) {
            hits.sort(byId);
        } else {
            hits.sort(byId.reversed());
        }
        JSONArray data = new JSONArray();
        for (int i = index * length; i >= 0 && i < hits.size() && i < (index + 1) * length; i++) {
            data.put(new JSONObject().put("isPurchased", false).put("bookDetails", bookDetails(hits.get(i))));
        }
        return new JSONObject().put("currentIndex", index)
                .put("totalPage", (hits.size() + length - 1) / length)
                .put("totalRecords", hits.size())
                .put("data", data);
    }

    private Reply device(byte[] body) throws JSONException {
        JSONObject d = parse(body);
        devices.add(d);
        String id = d.optString("ID", "");
        if (id.isEmpty() || id.equals("null")) id = "device-" + deviceCounter.incrementAndGet();
        JSONObject update = new JSONObject().put("lastCompulsoryVersion", 0).put("locationPath", "").put("version", 0);
        return json(new JSONObject().put("deviceId", id).put("deviceUpdateDetail", update));
    }

    private JSONArray chapterList(JSONObject book) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray chapters = book == null ? new JSONArray() : book.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getLong("id")).put("title", c.optString("title"))
                    .put("fileVersion", c.optInt("fileVersion", 1)).put("order", c.optInt("order", i + 1))
                    .put("text", c.optString("text")));
        }
        return out;
    }

    private Reply summary(long chapterId) throws JSONException {
        JSONObject book = bookOfChapter(chapterId);
        if (book == null) return status(404);
        JSONObject c = chapter(book, chapterId);
        String text = c.has("summary") ? c.optString("summary") : c.optString("text");
        return json(new JSONObject().put("id", chapterId).put("title", c.optString("title"))
                .put("text", text).put("bookId", book.getLong("id")));
    }

    private JSONArray versions(String idList) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : idList.split(",")) {
            JSONObject b = book(toLong(id));
            if (b == null) continue;
            JSONObject d = bookDetails(b);
            out.put(new JSONObject().put("id", b.getLong("id")).put("version", b.optInt("version", 1))
                    .put("affiliatedLink", d.optString("affiliatedLink"))
                    .put("affiliateText", d.optString("affiliateText"))
                    .put("affiliateIconPath", d.optString("affiliateIconPath")));
        }
        return out;
    }

    private JSONArray chapterVersions(String idList) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : idList.split(",")) {
            JSONObject b = book(toLong(id));
            if (b == null) continue;
            JSONArray list = new JSONArray();
            JSONArray chapters = chapterList(b);
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject c = chapters.getJSONObject(i);
                list.put(new JSONObject().put("chapterId", c.getLong("id")).put("chapterOrder", c.getInt("order"))
                        .put("chapterVersion", c.getInt("fileVersion")));
            }
            out.put(new JSONObject().put("bookId", b.getLong("id")).put("bookVersion", b.optInt("version", 1))
                    .put("chapterList", list));
        }
        return out;
    }

    private Reply download(long chapterId) throws Exception {
        JSONObject book = bookOfChapter(chapterId);
        if (book == null) return status(404);
        byte[] audio = audio(book.getLong("id"), chapterId);
        if (book.optInt("bookTypeId") == 1) return new Reply(200, "audio/mpeg", audio);
        byte[] key = book.getString("key").getBytes(StandardCharsets.US_ASCII);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] base64 = Base64.getEncoder().encode(aes.doFinal(audio));
        return new Reply(200, "application/octet-stream", base64);
    }

    // ---- generated files ----

    /** The plain MP3 that DownloadBook serves for this chapter (before encryption for non-public books). */
    public byte[] audio(long bookId, long chapterId) {
        return silentMp3(8 + (int) ((bookId * 7 + chapterId) % 13));
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono frames of 417 bytes: header, then zero side info and data. */
    private static byte[] silentMp3(int frames) {
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0xC4;
        }
        return out;
    }

    private Reply file(String path) throws IOException {
        String type;
        if (path.endsWith(".png")) type = "image/png";
        else if (path.endsWith(".mp3")) type = "audio/mpeg";
        else if (path.endsWith(".html")) type = "text/html; charset=utf-8";
        else return status(404);
        byte[] bytes = files.get(path);
        if (bytes == null) {
            if (type.equals("image/png")) bytes = png(path);
            else if (type.equals("audio/mpeg")) bytes = silentMp3(40);
            else bytes = ("<html><body><h1>Stand-in page</h1><p>" + path + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            files.put(path, bytes);
        }
        return new Reply(200, type, bytes);
    }

    /** A solid-colour PNG; the colour follows from the path, covers are book-shaped. */
    private static byte[] png(String path) throws IOException {
        boolean cover = path.startsWith("/files/cover/");
        BufferedImage img = new BufferedImage(cover ? 200 : 64, cover ? 300 : 64, BufferedImage.TYPE_INT_RGB);
        float hue = (path.hashCode() & 0xFFFF) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- catalogue access ----

    private List<JSONObject> books() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray books = catalogue.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) out.add(books.getJSONObject(i));
        return out;
    }

    /** The live catalogue entry of a book, or null; a test changes it while holding the catalogue's lock. */
    public JSONObject book(long id) throws JSONException {
        for (JSONObject b : books()) if (b.optLong("id") == id) return b;
        return null;
    }

    private JSONObject bookOfChapter(long chapterId) throws JSONException {
        for (JSONObject b : books()) if (chapter(b, chapterId) != null) return b;
        return null;
    }

    private static JSONObject chapter(JSONObject book, long chapterId) throws JSONException {
        JSONArray chapters = book.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            if (chapters.getJSONObject(i).optLong("id") == chapterId) return chapters.getJSONObject(i);
        }
        return null;
    }

    /** The book as the app sees it: the Book fields only, links made absolute. */
    private JSONObject bookDetails(JSONObject book) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : BOOK_FIELDS) if (book.has(f) && !book.isNull(f)) out.put(f, book.get(f));
        return absolute(out);
    }

    /** A copy with every link field that starts with "/" turned into a URL on this server. */
    private JSONObject absolute(JSONObject o) throws JSONException {
        JSONObject out = new JSONObject(o.toString());
        for (String f : LINK_FIELDS) {
            String v = out.optString(f, "");
            if (v.startsWith("/")) out.put(f, url(v));
        }
        return out;
    }

    // ---- helpers ----

    private static JSONObject parse(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            System.err.println("backend stand-in: body is not a JSON object: " + s);
            return new JSONObject();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String lower(JSONObject b, String field) {
        return b.optString(field, "").toLowerCase(Locale.ROOT);
    }
}
