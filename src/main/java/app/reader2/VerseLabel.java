/*
 * Holds one verse position (chapter, number, verse text, suffix, heading and a DisplayLevel).
 * label builds a string from whichever parts the level selects, and matches compares a verse label
 * against the stored verse, including hyphenated ranges.
 */
package app.reader2;

import androidx.concurrent.futures.a_2;
import app.feed.TextFormat;
import app.util3.StringUtils;

public final class VerseLabel {

    public String text;
    public int index;
    public int chapter;
    public int number;
    public String verse;
    public String suffix;
    public DisplayLevel level;
    public String phrase;
    public String heading;

    /**
     * level must be non-null, since a switch on a null enum throws NullPointerException; NONE
     * yields "". A positive index is then combined with the label through a_2.f with "_".
     */
    public String label() {

        String label = "";
        switch (level) {
            case VERSE_LEVEL:
                label = verse;
                break;

            case PHRASE_LEVEL:
                label = joinWithSeparator(verse, suffix);
                break;

            case HEADING_LEVEL:
                label = heading;
                break;

            default:
                break;
        }
        if (index > 0) {
            label = a_2.f(index, label, "_");
        }

        return label;
    }

    public boolean matches(String label) {

        boolean isEqual = false;

        // the verse may be a range such as "3-5"
        if ((verse != null) && verse.contains("-")) {

            int fromVerse = StringUtils.parseFirstInt(verse);
            int toVerse = StringUtils.parseTrailingInt(verse);

            if (label.contains("-")) {

                int verseFrom = StringUtils.parseFirstInt(label);
                int verseTo = StringUtils.parseTrailingInt(label);

                if (((verseFrom >= fromVerse) && (verseFrom <= toVerse))

                        || ((verseTo >= fromVerse) && (verseTo <= toVerse))) {
                    isEqual = true;
                }
            } else {
                int verseNum = StringUtils.parseDigitsInt(label);

                if ((verseNum >= fromVerse) && (verseNum <= toVerse)) {
                    isEqual = true;
                }
            }
        } else {
            // Without a hyphen the texts must be equal exactly, and a null verse never matches.
            isEqual = (verse != null) && verse.equals(label);
        }

        return isEqual;
    }

    /**
     * The suffix is joined directly when current is blank or ends in a digit ("12" and "a" give
     * "12a"); otherwise "=" goes between them ("12b" and "c" give "12b=c").
     */
    public static String joinWithSeparator(String current, String suffix) {

        boolean append = (StringUtils.isBlank(current));
        if (!append && StringUtils.isNotBlank(current)) {
            char lastChar = current.charAt(current.length() - 1);
            if (Character.isDigit(lastChar)) {
                append = true;
            }
        }
        if (append) {
            current = TextFormat.concat(current, suffix);
        } else {
            current = TextFormat.concat(current, "=", suffix);
        }
        return current;
    }

}
