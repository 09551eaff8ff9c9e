/*
 * Parses one verse item such as "16", "16a" or "16a-18b" into start and end parts (text, number
 * and trailing letter) and compares such items for containment and overlap. covers is the core
 * test. containsVerse and overlaps build single-verse VerseRange objects and pass them to it. The
 * last-verse helpers pick the end part when endText is set and the start part otherwise.
 */
package app.reader2;

import app.util3.Clock;
import app.util3.StringUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VerseRange {

    /**
     * When the label is blank or does not match, the text fields stay null and the numbers 0.
     * endText and endLetter stay null when there is no second number.
     */
    public String startText;
    public int startNumber;
    public String startLetter;
    public String endText;
    public int endNumber;
    public String endLetter;

    public VerseRange(String label) {

        // constructor that parses a verse reference
        if (StringUtils.isNotBlank(label)) {
            label = label.trim();
        } else {
            label = "";
        }

        if (StringUtils.isNotBlank(label)) {
            label = label.replace("\u2013", "-");
            label = Clock.normalizeDigits(label);

            // (\w?) captures any trailing letter of a verse number
            // an optional right-to-left mark may precede the comma or hyphen delimiter
            String regex = "(\\d+(\\w?))(?:\\u200F?([\\-,])(\\d+(\\w?)))?"; // verse | letter | delimiter | verse | letter

            // construct the Matcher
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(label);

            // "16a-18b" yields start "16a" with letter "a" and end "18b" with letter "b". A comma
            // also works as the delimiter, so "3,5" has end "5".
            if (matcher.find()) {

                startText = matcher.group(1);
                startNumber = StringUtils.parseFirstInt(startText);
                startLetter = matcher.group(2);

                matcher.group(3); // delimiter, not used
                endText = matcher.group(4);
                endNumber = StringUtils.parseFirstInt(endText);
                endLetter = matcher.group(5);
            }
            // done parsing
        }
    }

    /**
     * Worked example: for a range 3-7 and verse 5, neither end matches, so a single verse 5 is
     * tested with covers against this range. 5 > 3 and 5 < 7 give true; verse 9 fails because 9 is
     * not below 7.
     */
    public boolean containsVerse(int verse) {
        boolean result = false;

        if ((verse == startNumber) || (verse == lastNumber())) {
            // lastNumber and startNumber are the same when there is no
            //   verse range
            result = true;
        } else {

            VerseRange verseRange = new VerseRange(Integer.toString(verse));
            result = verseRange.covers(this);
        }
        return result;
    }

    /**
     * The end label when there is one, otherwise the start label, so a single verse is its own
     * last label.
     */
    public String lastLabel() {

        String label = "";
        if (StringUtils.isNotBlank(endText)) {
            label = endText;
        } else {
            label = startText;
        }
        return label;
    }

    /**
     * Same rule as lastLabel: endNumber when endText is set, otherwise startNumber.
     */
    public int lastNumber() {

        int number = -1;
        if (StringUtils.isNotBlank(endText)) {
            number = endNumber;
        } else {
            number = startNumber;
        }
        return number;
    }

    private String lastLetter() {
        return StringUtils.isNotBlank(endText) ? endLetter : startLetter;
    }

    /**
     * True when this item lies within range. If either item has an end, the start must be at or
     * after range's start and the last verse at or before range's last. At equal numbers identical
     * texts pass; otherwise the letters compare as strings, and when only one side has a letter
     * the test passes only if this side has it. Two single verses cover each other only when their
     * start texts are equal.
     */
    public boolean covers(VerseRange range) {

        boolean result = false;

        if (StringUtils.isNotBlank(endText) || StringUtils.isNotBlank(range.endText)) {
            // is a range

            boolean result1 = false;
            if ((startNumber > range.startNumber)) {
                // totally covers
                result1 = true;
            } else if (startNumber == range.startNumber) {
                // identical or partially covers
                if (startText.equals(range.startText)) {
                    result1 = true;
                } else if (StringUtils.isNotBlank(startLetter) && StringUtils.isNotBlank(range.startLetter)) {
                    result1 = (startLetter.compareTo(range.startLetter) >= 0);
                } else {
                    result1 = StringUtils.isNotBlank(startLetter);
                }
            }

            boolean result2 = false;
            if (lastNumber() < range.lastNumber()) {
                // totally covers
                result2 = true;
            } else if (lastNumber() == range.lastNumber()) {
                // identical or partially covers
                if (lastLabel().equals(range.lastLabel())) {
                    result2 = true;
                } else if (StringUtils.isNotBlank(lastLetter()) && StringUtils.isNotBlank(range.lastLetter())) {
                    result2 = (lastLetter().compareTo(range.lastLetter()) <= 0);
                } else {
                    result2 = StringUtils.isNotBlank(lastLetter());
                }
            }
            result = result1 && result2;
        } else {
            // is not a range
            result = this.startText.equals(range.startText);
        }
        return result;
    }

    /**
     * Worked example: 3-5 against 4-8 fails covers in both directions. Verse 3 alone is not within
     * 4-8, but verse 5 alone is, since 5 > 4 and 5 < 8, so the result is true.
     */
    public boolean overlaps(VerseRange range) {

        boolean result = false;

        if (this.covers(range) || range.covers(this)) {
            result = true;
        }

        if (!result) {
            result = new VerseRange(this.startText).covers(range);
        }

        if (!result) {
            result = new VerseRange(this.lastLabel()).covers(range);
        }

        return result;
    }

}
