/*
 * Lists writing-script options with display names and indexes them by those names.
 */
package app.util3;

import java.util.EnumSet;
import java.util.HashMap;

public enum ScriptType {
    DEFAULT("Default"),
    BENGALI("Bengali"), DEVANAGARI("Devanagari"), EASTERN_ARABIC("Arabic"), GUJARARTI("Gujararti"),
    GURMUKHI("Gurmukhi"), KANNADA("Kannada"), KHMER("Khmer"), LAO("Lao"), LIMBU("Limbu"),
    MALAYALAM("Malayalam"), MONGOLIAN("Mongolian"), MYANMAR("Myanmar"), NKO("N'Ko"), ORIYA("Oriya"),
    PERSIAN("Persian"), TAMIL("Tamil"), TELUGU("Telugu"), THAI("Thai"), TIBETAN("Tibetan");

    public static final HashMap<String, ScriptType> byName = new HashMap<>();

    static {
        for (ScriptType t : EnumSet.allOf(ScriptType.class)) {
            // Keyed by displayName and case-sensitive: byName.get("Arabic") gives EASTERN_ARABIC,
            // while "EASTERN_ARABIC" or any string not among the twenty display names gives null.
            byName.put(t.displayName, t);
        }
    }

    public final String displayName;

    ScriptType(String displayName) {
        this.displayName = displayName;
    }
}
