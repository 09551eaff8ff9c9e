package app.json;

import java.util.LinkedHashMap;

/**
 * A JSON object as read by AudioFileHandler's lenient reader: entries keep the order of the text,
 * values are String (numbers and true/false stay raw), JsonObject, JsonArray or null.
 */
public final class JsonObject {
    public final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    /**
     * The entry's text, or null when the key is absent or its value is not a string.
     */
    public String get(String key) {
        Object value = this.map.get(key);
        return value instanceof String ? (String) value : null;
    }
}
