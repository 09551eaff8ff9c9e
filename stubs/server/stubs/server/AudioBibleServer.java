/*
 * Stand-in for the audio Bible API that api/ApiClient and api/BibleService call (the host in
 * ApiClient.BASE_URL, or the one a resource entry's description names), and for the file host its
 * answers point at. Holds the filesets listed in stubs/data/audio-bible.json and makes their audio
 * with Wav (one tone per verse).
 *
 *   GET /api/bibles/filesets/{fileset}/{book}/{chapter}  -> {data:[{path, verse_start, ...}]}, one
 *        element per audio file of the chapter (a chapter may be split at the verses its data lists)
 *   GET /api/download/{fileset}/{book}/{chapter}         -> {data:[{path, verse_start, ...}]}, one
 *        element for the whole chapter
 *   Both need the headers "v: 4" and a non-blank "key", else 403. Unknown fileset, book or chapter: 404.
 *   GET /audio/{fileset}/{BOOK}_{chapter}[_{verse}].wav?Expires=S  -> the audio file (403 once expired)
 *   GET /folder/{name}  -> a 3-second file for any name: a static web folder (resource type FOLDER)
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AudioBibleServer extends StubServer {
    private static final Pattern API = Pattern.compile("/api/(bibles/filesets|download)/([^/]+)/([^/]+)/([^/]+)/?");
    private static final Pattern AUDIO = Pattern.compile("/audio/([^/]+)/([A-Za-z0-9]+)_(\\d+)(?:_(\\d+))?\\.wav");
    /** How long a file link stays valid, as the real service's signed links do. */
    public static final long LINK_SECONDS = 3600;

    private final JsonObject filesets;

    public AudioBibleServer() {
        this.filesets = readJson("audio-bible.json").getAsJsonObject().getAsJsonObject("filesets");
    }

    @Override
    public String name() {
        return "audio";
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        Matcher api = API.matcher(path);
        if (api.matches()) {
            if (!"4".equals(header(exchange, "v")) || isBlank(header(exchange, "key"))) {
                sendJson(exchange, 403, error("a key and version 4 are required"));
                return;
            }
            String fileset = api.group(2);
            String book = api.group(3);
            int chapter = parseInt(api.group(4));
            int verses = verseCount(fileset, book, chapter);
            if (verses <= 0) {
                sendJson(exchange, 404, error("no audio for " + fileset + " " + book + " " + api.group(4)));
                return;
            }
            boolean whole = api.group(1).equals("download");
            List<Integer> starts = whole ? List.of(1) : sectionStarts(fileset, book, chapter);
            long expires = System.currentTimeMillis() / 1000 + LINK_SECONDS;
            List<Map<String, Object>> data = new ArrayList<>();
            for (int i = 0; i < starts.size(); i++) {
                int start = starts.get(i);
                int end = i + 1 < starts.size() ? starts.get(i + 1) - 1 : verses;
                String file = book + "_" + chapter + (whole ? "" : "_" + start) + ".wav";
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("book_id", book);
                item.put("chapter_start", String.valueOf(chapter));
                item.put("verse_start", String.valueOf(start));
                item.put("verse_end", String.valueOf(end));
                item.put("timestamp", null);
                item.put("path", baseUrl() + "audio/" + fileset + "/" + file + "?Expires=" + expires);
                item.put("duration", (end - start + 1) * Wav.VERSE_SECONDS);
                item.put("filesize", 44 + (int) ((end - start + 1) * Wav.VERSE_SECONDS * Wav.RATE));
                data.add(item);
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("data", data);
            sendJson(exchange, 200, reply);
            return;
        }
        Matcher audio = AUDIO.matcher(path);
        if (audio.matches()) {
            String expires = first(query(exchange), "Expires");
            if (expires != null && parseLong(expires) < System.currentTimeMillis() / 1000) {
                sendJson(exchange, 403, error("link expired"));
                return;
            }
            String fileset = audio.group(1);
            String book = audio.group(2);
            int chapter = parseInt(audio.group(3));
            int verses = verseCount(fileset, book, chapter);
            int first = audio.group(4) == null ? 1 : parseInt(audio.group(4));
            List<Integer> starts = sectionStarts(fileset, book, chapter);
            if (verses <= 0 || (audio.group(4) != null && !starts.contains(first))) {
                notFound(exchange);
                return;
            }
            int last = verses;
            if (audio.group(4) != null) {
                int index = starts.indexOf(first);
                last = index + 1 < starts.size() ? starts.get(index + 1) - 1 : verses;
            }
            send(exchange, 200, "audio/wav", Wav.verses(first, last));
            return;
        }
        if (path.startsWith("/folder/") && path.length() > "/folder/".length()) {
            send(exchange, 200, "audio/wav", Wav.named(path.substring("/folder/".length()), 3.0));
            return;
        }
        notFound(exchange);
    }

    private JsonObject book(String fileset, String book) {
        JsonElement set = filesets.get(fileset);
        if (set == null) {
            return null;
        }
        JsonElement b = set.getAsJsonObject().getAsJsonObject("books").get(book);
        return b == null ? null : b.getAsJsonObject();
    }

    /** Verses in the chapter, or 0 when the fileset does not hold it. */
    private int verseCount(String fileset, String book, int chapter) {
        JsonObject b = book(fileset, book);
        if (b == null || chapter < 1) {
            return 0;
        }
        JsonArray counts = b.getAsJsonArray("verses");
        return chapter <= counts.size() ? counts.get(chapter - 1).getAsInt() : 0;
    }

    private List<Integer> sectionStarts(String fileset, String book, int chapter) {
        List<Integer> starts = new ArrayList<>();
        JsonObject b = book(fileset, book);
        JsonObject sections = b == null ? null : b.getAsJsonObject("sections");
        if (sections != null && sections.has(String.valueOf(chapter))) {
            for (JsonElement e : sections.getAsJsonArray(String.valueOf(chapter))) {
                starts.add(e.getAsInt());
            }
        } else {
            starts.add(1);
        }
        return starts;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
