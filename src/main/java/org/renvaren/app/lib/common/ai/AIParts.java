/*
 * Builds OkHttp request bodies and multipart file parts for form uploads: plain text, numbers,
 * booleans and Gson JSON, plus files whose content type is probed or guessed from the extension. A
 * missing or invalid type falls back to application/octet-stream, and the put helpers store a body
 * under a form key, replacing any earlier one.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Utilities for building multipart requests.
 */
public final class AIParts {
    private AIParts() {}

    private static final MediaType MEDIA_TEXT = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType MEDIA_JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_OCTET = MediaType.get("application/octet-stream");

    /**
     * Tries the platform probe first, ignoring its failures, then a lowercase extension check;
     * e.g. "Clip.MP3" gives audio/mpeg, while an unknown extension returns null.
     */
    private static String detectMime(Path path) {
        try {
            String probed = Files.probeContentType(path);
            if (probed != null) return probed;
        } catch (Exception ignored) {}
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return null;
    }

    private static MediaType safeMediaType(String type) {
        // Null, empty or unparsable types, where MediaType.get throws IllegalArgumentException,
        // become application/octet-stream.
        if (type == null || type.isEmpty()) return MEDIA_OCTET;
        try { return MediaType.get(type); } catch (IllegalArgumentException e) { return MEDIA_OCTET; }
    }

    public static RequestBody text(String value) {
        // Null is sent as an empty string, not the text "null".
        return RequestBody.create(MEDIA_TEXT, value == null ? "" : value);
    }

    public static RequestBody number(Number number) {
        // A null number goes through String.valueOf(Object) and is sent as the text "null".
        return RequestBody.create(MEDIA_TEXT, String.valueOf(number));
    }

    public static RequestBody bool(boolean value) {
        return RequestBody.create(MEDIA_TEXT, value ? "true" : "false");
    }

    public static RequestBody json(Object object, Gson gson) {
        // Null serializes as the JSON literal null; otherwise the runtime class is used, so
        // subclass fields are included.
        String json = (object == null)
            ? gson.toJson(JsonNull.INSTANCE)
            : gson.toJson(object, object.getClass());
        return RequestBody.create(MEDIA_JSON, json);
    }

    public static MultipartBody.Part file(
        String fieldName,
        File file
    ) {
        String mime = detectMime(file.toPath());

        return file(fieldName, file, mime);
    }

    public static MultipartBody.Part file(
        String fieldName,
        File file,
        String contentType
    ) {
        RequestBody body = RequestBody.create(file, safeMediaType(contentType));
        // The part's filename is the file's own name, not the field name.
        return MultipartBody.Part.createFormData(fieldName, file.getName(), body);
    }

    public static void put(Map<String, RequestBody> map, String key, String value) {
        map.put(key, text(value));
    }

    public static void put(Map<String, RequestBody> map, String key, Number value) {
        map.put(key, number(value));
    }

    public static void put(Map<String, RequestBody> map, String key, boolean value) {
        map.put(key, bool(value));
    }

    public static void putJson(Map<String, RequestBody> map, String key, Object value, Gson gson) {
        map.put(key, json(value, gson));
    }
}
