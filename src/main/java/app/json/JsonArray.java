package app.json;

import java.util.ArrayList;

/**
 * A JSON array as read by AudioFileHandler's lenient reader; items as in JsonObject.
 */
public final class JsonArray extends ArrayList<Object> {
}
