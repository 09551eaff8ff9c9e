/*
 * Lists the book kinds, each with a short string code. The static block fills byCode from every
 * constant, so a kind can be looked up from its code string. That block runs after the constants
 * are built, so each code is already set.
 */
package app.reader2;

import java.util.EnumSet;
import java.util.HashMap;

public enum BookType {
    DEFAULT("default"),
    PICTURE_STORY("story"),
    SONG_BOOK("songs"),
    AUDIO_ONLY("audio-only"),
    BLOOM_PLAYER("bloom-player"),
    HTML5_MODULE("html5-module"),
    GLOSSARY("glossary"),
    PLAN_NOTES("plan-notes"),
    QUIZ("quiz"),
    UNDEFINED("undefined");

    public static final HashMap byCode = new HashMap<>();
    public final String code;

    static {
        for(BookType type : EnumSet.allOf(BookType.class)) {
            byCode.put(type.code, type);
        }
    }

    private BookType(String code) {
        this.code = code;
    }
}
