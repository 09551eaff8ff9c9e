/*
 * Defines metadata keys, each with a hyphenated key string and an optional short alias, and builds
 * one shared map that resolves either string to its constant. The static block runs once, after
 * every constant has been constructed. It registers each key, plus each alias that is not blank.
 * matches checks a single constant against a string by comparing it with that constant's key and
 * alias.
 */
package app.config;

import java.util.EnumSet;
import java.util.HashMap;

import app.util3.StringUtils;

public enum MetadataKey {
    UNKNOWN("unknown", ""),
    A("a", ""),
    B("b", ""),
    I("i", ""),
    U("u", ""),
    /**
     * Constants with a non-blank alias, such as this one with "v", can be found in lookup under
     * two strings: "abbrev" and "v" both map to ABBREV.
     */
    ABBREV("abbrev", "v"),
    API_KEY("api-key", ""),
    APP_KEY("app-key", ""),
    ASSISTANT("assistant", ""),
    AUDIO("audio", ""),
    AUDIO_CHAPTERS("audio-chapters", ""),
    AUDIO_IMAGE_FILENAME("audio-image-filename", ""),
    AUDIO_SECTION("audio-section", ""),
    AUDIO_SECTIONS("audio-sections", ""),
    AUDIO_STORY_BOOK("audio-story-book", ""),
    BACKGROUND_FILENAME("background-filename", ""),
    BASE_URL("base-url", ""),
    BOOK("book", ""),
    BOOKS("books", ""),
    BOOK_COLLECTION_NAME("book-collection-name", ""),
    BOOK_COLLECTION_ABBREV("book-collection-abbrev", ""),
    BOOK_COLLECTION_DESCRIPTION("book-collection-description", ""),
    BOOK_CONTEXT("book-context", ""),
    BOOK_DETAILS("book-details", ""),
    BOOK_DETAILS_FILENAME("book-details-filename", "bd"),
    BOOK_TAB("book-tab", ""),
    BOOK_TABS("book-tabs", ""),
    BOOKSHELF("bookshelf", ""),
    CANON_NAME("canon-name", ""),
    CHAPTER_NUMBERS("chapter-numbers", "cn"),
    CLIENT_ID("client-id", ""),
    CLIENT_SECRET("client-secret", ""),
    CONTEXT("context", ""),
    COUNT("count", "ct"),
    COVER_FILENAME("cover-filename", ""),
    CONTENTS_FILENAME("contents-filename", ""),
    EPUB("epub", ""),
    FCBH_AUDIO("fcbh-audio", ""),
    FILE("file", ""),
    FONT_CHOICE("font-choice", ""),
    FONT_CHOICE_FAMILY("font-choice-family", ""),
    FOOTER("footer", ""),
    GROUP("group", "g"),
    HEADING("heading", ""),
    IMAGE_FILENAME("image-filename", ""),
    IMAGE_MOTION("image-motion", ""),
    KEYBOARD_ID("keyboard-id", ""),
    LANGUAGE_CODE("language-code", ""),
    LAYOUT("layout", ""),
    LAYOUTS("layouts", ""),
    LAYOUT_COLLECTION("layout-collection", ""),
    LINE_HEIGHT("line-height", ""),
    MARKER("marker", ""),
    MODEL("model", ""),
    NAME("name", "n"),
    NUMERAL_SYSTEM("numeral-system", ""),
    PAGE("page", ""),
    PLAN("plan", ""),
    PORTIONS("portions", ""),
    PROMPT("prompt", ""),
    PROVIDER("provider", ""),
    RADIO_STATION("radio-station", ""),
    RESOURCE_COLLECTION("resource-collection", ""),
    RESOURCE_COLLECTION_CONFIG("resource-collection-config", ""),
    ROLE("role", ""),
    SONG_INDEX_BY_NUMBER_FILENAME("song-index-by-number-filename", ""),
    SONG_INDEX_BY_TITLE_FILENAME("song-index-by-title-filename", ""),
    SOURCE("source", ""),
    STREAM_URL("stream-url", ""),
    STYLES_INFO("styles-info", ""),
    SUB_GROUP("sub-group", "sg"),
    TAB_TYPE("tab-type", ""),
    TASK("task", ""),
    TASKS("tasks", ""),
    TEXT_DIRECTION("text-direction", ""),
    TEXT_FONT("text-font", ""),
    TEXT_SIZE("text-size", ""),
    TIMING_FILENAME("timing-filename", "y"),
    TITLE("title", ""),
    VERSE_MAPPING("verse-mapping", ""),
    VERSE_NUMBER_STYLE("verse-number-style", "");

    /**
     * Raw map from a key or alias string to its MetadataKey, filled only by the static block
     * below. If an alias ever equalled another constant's key, the later put in declaration order
     * would replace the earlier entry.
     */
    public static final HashMap lookup = new HashMap();
    public final String alias;
    public final String key;

    static {
        // EnumSet.allOf yields the constants in declaration order, so that order decides which
        // entry wins any duplicate put.
        for (MetadataKey metadataKey : EnumSet.allOf(MetadataKey.class)) {
            lookup.put(metadataKey.key, metadataKey);
            String alias = metadataKey.alias;
            // Skipping blank aliases keeps every constant declared with "" from overwriting one
            // another under a single shared entry.
            if (StringUtils.isNotBlank(alias)) {
                lookup.put(alias, metadataKey);
            }
        }
    }

    MetadataKey(String key, String alias) {
        this.key = key;
        this.alias = alias;
    }

    /**
     * Returns true when value equals this constant's key or its alias. A null value returns false,
     * because String.equals(null) is false. For example, TIMING_FILENAME.matches("y") and
     * TIMING_FILENAME.matches("timing-filename") are both true.
     */
    public final boolean matches(String value) {
        if (this.key.equals(value)) {
            return true;
        }
        String alias = this.alias;
        // The null check means a constant with a null alias simply fails the alias comparison
        // instead of throwing.
        return alias != null && alias.equals(value);
    }
}
