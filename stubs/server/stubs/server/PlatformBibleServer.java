/*
 * Stand-in for the platform Bible API that app/network2 (ApiRequestBuilder.apiService, BibleApi,
 * ApiClientHolder) and app/feed/ChapterShareManager call, at the base URL fixed in
 * ApiRequestBuilder.apiService ("…/v1/"). Answers from stubs/data/platform-bible.json with the JSON
 * shapes of app/bible/model:
 *
 *   GET  /v1/languages?page_size=&fields[]=&page_token=&country=&bibles_available=   LanguageList
 *   GET  /v1/bibles?language_ranges[]=&all_available=                                 BiblePage
 *   GET  /v1/bibles/{id}                                                              BibleMetadata
 *   GET  /v1/bibles/{id}/books?canon=                                                 BookList
 *   GET  /v1/bibles/{id}/passages/{BOOK.C | BOOK.C.V | BOOK.C.V-BOOK.C.V | BOOK.INTRO}
 *        ?format=html|text&include_headings=&include_notes=                          Verse
 *   POST /auth/token  (Basic credentials, grant_type=client_credentials)              AccessToken
 *   POST /admin/developers/{id}/apps:connect  (Bearer token from /auth/token, JSON body with
 *        child_app_key and package_name)
 *
 * Every call but /auth/token needs a non-blank x-yvp-app-key header (401 without). A Bearer token,
 * where a call carries one (apps:connect must), has to be one this server issued and that has not
 * expired (401 otherwise). A Bible's books and passages are answered only for an app key that
 * apps:connect has connected with such a token (403 otherwise). The "/v1" prefix may be left out.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the Bible routes from language and Bible arrays read once at construction, and keeps
 * issued tokens with their expiry and the connected app keys in memory for the life of the server.
 * handle checks the app key, then any Bearer token, then the route, and only then dispatches.
 * Language lists are paged by an offset carried Base64-encoded in next_page_token. Passages are
 * built from a chapter's verse array, starting at its "first" number or 1. A trailing "[...]" in a
 * verse's text holds its note, which is sent as a note span in HTML or dropped in plain text.
 */
public final class PlatformBibleServer extends StubServer {
    public static final int TOKEN_SECONDS = 3600;
    private static final Pattern BIBLE = Pattern.compile("/bibles/(\\d+)(/books|/passages/([^/]+))?/?");
    private static final Pattern CONNECT = Pattern.compile("/admin/developers/([^/]+)/apps:connect");
    private static final Pattern PASSAGE = Pattern.compile("([A-Z0-9]{3})\\.(INTRO|(\\d+)(?:\\.(\\d+))?)(?:-([A-Z0-9]{3})\\.(\\d+)\\.(\\d+))?");

    private final JsonArray languages;
    private final JsonArray bibles;
    private final SecureRandom random = new SecureRandom();
    /** Issued token -> expiry time in ms. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** child_app_key -> package_name of each app connected through apps:connect. */
    private final Map<String, String> connectedApps = new ConcurrentHashMap<>();

    public PlatformBibleServer() {
        JsonObject data = readJson("platform-bible.json").getAsJsonObject();
        this.languages = data.getAsJsonArray("languages");
        this.bibles = data.getAsJsonArray("bibles");
    }

    @Override
    public String name() {
        return "platform";
    }

    /** The base URL the app's Retrofit client takes (relative paths resolve under v1/). */
    @Override
    public String baseUrl() {
        return super.baseUrl() + "v1/";
    }

    public Map<String, String> connectedApps() {
        return connectedApps;
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/auth/token")) {
            token(exchange);
            return;
        }
        if (isBlank(header(exchange, "x-yvp-app-key"))) {
            sendJson(exchange, 401, error("missing app key"));
            return;
        }
        String bearer = bearer(exchange);
        if (bearer != null && !tokenValid(bearer)) {
            sendJson(exchange, 401, error("invalid or expired token"));
            return;
        }
        Matcher connect = CONNECT.matcher(path);
        if (method.equals("POST") && connect.matches()) {
            if (bearer == null) {
                sendJson(exchange, 401, error("a bearer token is required"));
                return;
            }
            connect(exchange, connect.group(1));
            return;
        }
        if (path.startsWith("/v1/")) {
            path = path.substring(3);
        }
        if (!method.equals("GET")) {
            notFound(exchange);
            return;
        }
        Map<String, List<String>> q = query(exchange);
        if (path.equals("/languages") || path.equals("/languages/")) {
            languages(exchange, q);
            return;
        }
        if (path.equals("/bibles") || path.equals("/bibles/")) {
            bibleList(exchange, q);
            return;
        }
        Matcher m = BIBLE.matcher(path);
        if (m.matches()) {
            JsonObject bible = bible(Integer.parseInt(m.group(1)));
            if (bible == null) {
                sendJson(exchange, 404, error("no Bible " + m.group(1)));
            } else if (m.group(2) != null && !connectedApps.containsKey(header(exchange, "x-yvp-app-key"))) {
                sendJson(exchange, 403, error("app key not connected (POST /admin/developers/{id}/apps:connect)"));
            } else if (m.group(2) == null) {
                sendJson(exchange, 200, metadata(bible));
            } else if (m.group(2).equals("/books")) {
                books(exchange, bible, first(q, "canon"));
            } else {
                passage(exchange, bible, m.group(3), q);
            }
            return;
        }
        notFound(exchange);
    }

    // ----- auth -----

    private void token(HttpExchange exchange) throws IOException {
        String[] credentials = basic(exchange);
        Map<String, List<String>> form = params(body(exchange));
        if (credentials == null || isBlank(credentials[0]) || isBlank(credentials[1])) {
            sendJson(exchange, 401, error("invalid_client"));
            return;
        }
        if (!"client_credentials".equals(first(form, "grant_type"))) {
            sendJson(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("expires_in", TOKEN_SECONDS);
        reply.put("token_type", "Bearer");
        sendJson(exchange, 200, reply);
    }

    private boolean tokenValid(String token) {
        Long expiry = tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void connect(HttpExchange exchange, String developerId) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("body must be a JSON object"));
            return;
        }
        String childKey = string(body, "child_app_key");
        String packageName = string(body, "package_name");
        if (isBlank(childKey) || isBlank(packageName)) {
            sendJson(exchange, 400, error("child_app_key and package_name are required"));
            return;
        }
        connectedApps.put(childKey, packageName);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("developer_id", developerId);
        reply.put("child_app_key", childKey);
        reply.put("package_name", packageName);
        reply.put("connected", true);
        sendJson(exchange, 200, reply);
    }

    // ----- languages and bibles -----

    private void languages(HttpExchange exchange, Map<String, List<String>> q) throws IOException {
        String country = first(q, "country");
        boolean onlyAvailable = "true".equals(first(q, "bibles_available"));
        List<String> fields = q.get("fields[]");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement e : languages) {
            JsonObject lang = e.getAsJsonObject().deepCopy();
            int defaultBible = defaultBibleOf(string(lang, "id"));
            if (onlyAvailable && defaultBible == 0) {
                continue;
            }
            if (!isBlank(country) && !contains(lang.getAsJsonArray("countries"), country)) {
                continue;
            }
            lang.addProperty("default_bible_id", defaultBible);
            if (fields != null && !fields.isEmpty()) {
                JsonObject projected = new JsonObject();
                projected.add("id", lang.get("id"));
                for (String f : fields) {
                    if (lang.has(f)) {
                        projected.add(f, lang.get(f));
                    }
                }
                lang = projected;
            }
            matches.add(lang);
        }
        sendJson(exchange, 200, page(matches, first(q, "page_size"), first(q, "page_token")));
    }

    /** One page of items: page_size "*" or absent gives all; the token encodes the next offset. */
    private static Map<String, Object> page(List<JsonObject> items, String pageSize, String pageToken) {
        int offset = 0;
        if (!isBlank(pageToken)) {
            try {
                offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8));
            } catch (RuntimeException ignored) {
                offset = 0;
            }
        }
        int size = items.size();
        if (!isBlank(pageSize) && !pageSize.equals("*")) {
            try {
                size = Math.max(1, Integer.parseInt(pageSize));
            } catch (NumberFormatException ignored) {
            }
        }
        offset = Math.min(Math.max(offset, 0), items.size());
        int end = Math.min(items.size(), offset + size);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", items.subList(offset, end));
        reply.put("next_page_token", end < items.size()
                ? Base64.getUrlEncoder().encodeToString(String.valueOf(end).getBytes(StandardCharsets.UTF_8)) : null);
        reply.put("total_size", items.size());
        return reply;
    }

    private void bibleList(HttpExchange exchange, Map<String, List<String>> q) throws IOException {
        List<String> ranges = q.get("language_ranges[]");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement e : bibles) {
            JsonObject bible = e.getAsJsonObject();
            String tag = string(bible, "language_tag");
            boolean match = ranges == null || ranges.isEmpty();
            if (ranges != null) {
                for (String range : ranges) {
                    match |= inRange(tag, range);
                }
            }
            if (match) {
                matches.add(metadata(bible));
            }
        }
        sendJson(exchange, 200, page(matches, null, null));
    }

    /** A tag is in a range when equal to it, or when the range is its prefix up to a "-"; "*" takes all. */
    private static boolean inRange(String tag, String range) {
        if (range == null || tag == null) {
            return false;
        }
        String r = range.trim().toLowerCase(Locale.ROOT);
        if (r.endsWith("-*")) {
            r = r.substring(0, r.length() - 2);
        }
        String t = tag.toLowerCase(Locale.ROOT);
        return r.equals("*") || t.equals(r) || t.startsWith(r + "-");
    }

    private int defaultBibleOf(String languageId) {
        for (JsonElement e : bibles) {
            if (inRange(string(e.getAsJsonObject(), "language_tag"), languageId)) {
                return e.getAsJsonObject().get("id").getAsInt();
            }
        }
        return 0;
    }

    private JsonObject bible(int id) {
        for (JsonElement e : bibles) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** BibleMetadata: the Bible's own fields, with books as the list of book ids. */
    private static JsonObject metadata(JsonObject bible) {
        JsonObject meta = bible.deepCopy();
        JsonArray ids = new JsonArray();
        for (JsonElement b : bible.getAsJsonArray("books")) {
            ids.add(string(b.getAsJsonObject(), "id"));
        }
        meta.add("books", ids);
        return meta;
    }

    private void books(HttpExchange exchange, JsonObject bible, String canon) throws IOException {
        JsonArray data = new JsonArray();
        for (JsonElement e : bible.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            if (!isBlank(canon) && !canon.equalsIgnoreCase(string(book, "canon"))) {
                continue;
            }
            String id = string(book, "id");
            JsonObject out = new JsonObject();
            for (String f : new String[]{"id", "title", "full_title", "abbreviation", "canon"}) {
                out.add(f, book.get(f));
            }
            JsonArray chapters = new JsonArray();
            for (Map.Entry<String, JsonElement> c : book.getAsJsonObject("chapters").entrySet()) {
                JsonObject chapter = chapterRef(c.getKey(), id + "." + c.getKey(), c.getKey());
                JsonArray verses = new JsonArray();
                JsonObject held = c.getValue().getAsJsonObject();
                int firstVerse = held.has("first") ? held.get("first").getAsInt() : 1;
                for (int v = 0; v < held.getAsJsonArray("verses").size(); v++) {
                    String n = String.valueOf(firstVerse + v);
                    verses.add(chapterRef(n, id + "." + c.getKey() + "." + n, n));
                }
                chapter.add("verses", verses);
                chapters.add(chapter);
            }
            out.add("chapters", chapters);
            if (book.has("intro")) {
                out.add("intro", chapterRef("INTRO", id + ".INTRO", "Introduction"));
            }
            data.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        sendJson(exchange, 200, reply);
    }

    private static JsonObject chapterRef(String id, String passageId, String title) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("passage_id", passageId);
        o.addProperty("title", title);
        return o;
    }

    // ----- passages -----

    private void passage(HttpExchange exchange, JsonObject bible, String passageId, Map<String, List<String>> q) throws IOException {
        Matcher m = PASSAGE.matcher(passageId);
        if (!m.matches() || (m.group(5) != null && !m.group(5).equals(m.group(1)))) {
            sendJson(exchange, 400, error("unsupported passage id " + passageId));
            return;
        }
        JsonObject book = null;
        for (JsonElement e : bible.getAsJsonArray("books")) {
            if (m.group(1).equals(string(e.getAsJsonObject(), "id"))) {
                book = e.getAsJsonObject();
            }
        }
        boolean html = !"text".equalsIgnoreCase(first(q, "format"));
        boolean headings = !"false".equals(first(q, "include_headings"));
        boolean notes = !"false".equals(first(q, "include_notes"));
        String title = book == null ? m.group(1) : string(book, "title");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", passageId);
        if (m.group(2).equals("INTRO")) {
            if (book == null || !book.has("intro")) {
                sendJson(exchange, 404, error("no passage " + passageId));
                return;
            }
            String intro = string(book, "intro");
            reply.put("reference", title);
            reply.put("content", html ? "<div><div class=\"ip\">" + escape(intro) + "</div></div>" : intro);
            sendJson(exchange, 200, reply);
            return;
        }
        String chapterNo = m.group(3);
        JsonObject chapter = book == null || !book.getAsJsonObject("chapters").has(chapterNo)
                ? null : book.getAsJsonObject("chapters").getAsJsonObject(chapterNo);
        if (chapter == null || (m.group(6) != null && !m.group(6).equals(chapterNo))) {
            sendJson(exchange, 404, error("no passage " + passageId));
            return;
        }
        JsonArray verses = chapter.getAsJsonArray("verses");
        int firstHeld = chapter.has("first") ? chapter.get("first").getAsInt() : 1;
        int lastHeld = firstHeld + verses.size() - 1;
        int from = m.group(4) == null ? firstHeld : Integer.parseInt(m.group(4));
        int to = m.group(7) != null ? Integer.parseInt(m.group(7)) : (m.group(4) == null ? lastHeld : from);
        if (from < firstHeld || to > lastHeld || to < from) {
            sendJson(exchange, 404, error("no passage " + passageId));
            return;
        }
        String reference = title + " " + chapterNo + (m.group(4) == null ? "" : ":" + from + (to > from ? "-" + to : ""));
        StringBuilder content = new StringBuilder(html ? "<div>" : "");
        if (headings && from == firstHeld && chapter.has("heading")) {
            content.append(html ? "<div class=\"yv-h s1\">" + escape(string(chapter, "heading")) + "</div>"
                    : string(chapter, "heading") + "\n");
        }
        if (html) {
            content.append("<div class=\"p\">");
        }
        for (int v = from; v <= to; v++) {
            String text = verses.get(v - firstHeld).getAsString();
            String note = null;
            int open = text.indexOf('[');
            if (open >= 0 && text.endsWith("]")) {
                note = text.substring(open + 1, text.length() - 1);
                text = text.substring(0, open);
            }
            if (html) {
                content.append("<span class=\"yv-v\" v=\"").append(v).append("\"></span><span class=\"yv-vlbl\">")
                        .append(v).append("</span>").append(escape(text));
                if (notes && note != null) {
                    content.append("<span class=\"yv-n f\"><span class=\"ft\">").append(escape(note)).append("</span></span>");
                }
                content.append(' ');
            } else {
                content.append(v).append(' ').append(text).append(v < to ? " " : "");
            }
        }
        if (html) {
            content.append("</div></div>");
        }
        reply.put("reference", reference);
        reply.put("content", content.toString().replace(" </div>", "</div>"));
        sendJson(exchange, 200, reply);
    }

    // ----- helpers -----

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean contains(JsonArray array, String value) {
        if (array != null) {
            for (JsonElement e : array) {
                if (e.getAsString().equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
