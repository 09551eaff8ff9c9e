/*
 * Models a scripture citation made of an optional prefix, a book, start and end chapters and a
 * list of VerseRange items. It is built either from separate parts or by parsing one label string,
 * and format turns it back into text. The string constructor normalises separators and runs one
 * regex to split the book, chapter and verse parts, then stores them through setFirstVerse and
 * setEndVerse. Within one chapter the end verse lives in the first VerseRange; when the reference
 * spans chapters (endChapter > startChapter) the end verse is held in rangeEnd instead.
 * startVerse, endVerse, format and formatVerses all branch on that same isRange test. getVerses
 * creates the verses list on first use, so code that reads the field directly must allow for null.
 */
package app.reader2;

import androidx.concurrent.futures.a_2;
import app.feed.TextFormat;
import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptureReference {
    /**
     * Optional collection qualifier. equals treats null and blank alike, and format puts it in
     * front of the rest with a '|' separator.
     */
    public String prefix;
    public String book;
    /**
     * -1 when no chapter was given (assign with a blank chapter, or a label the regex cannot
     * match); the default constructor leaves it 0.
     */
    public int startChapter;
    /**
     * Equal to startChapter unless the reference spans chapters; isRange is true only when this is
     * larger.
     */
    public int endChapter;
    /**
     * One VerseRange per comma-separated part. It may be null until getVerses or parseVerses runs.
     */
    public ArrayList verses;
    /**
     * End verse inside endChapter, read by endVerse only while isRange is true.
     */
    public int rangeEnd = -1;

    /**
     * prefix is left null here; equals and format treat that the same as blank.
     */
    public ScriptureReference(String book, int chapter, String verses) {

        // constructor
        this.book = book;
        startChapter = chapter;
        endChapter = chapter;
        parseVerses(verses);
    }

    /**
     * The text argument becomes the book and a null verse list is passed, so parseVerses leaves
     * the list empty.
     */
    public ScriptureReference(String prefix, String text, int chapterNum) {

        // constructor
        assign(prefix, text, Integer.toString(chapterNum), null);
    }

    public ScriptureReference(String prefix, int chapterNum, String book, String verses) {

        // constructor
        assign(prefix, book, Integer.toString(chapterNum), verses);
    }

    /**
     * True when any stored range holds the verse; with no ranges the answer is false.
     */
    public boolean containsVerse(int verse) {
        if (verses != null) {
            for (VerseRange item2 : (ArrayList<VerseRange>) verses) {
                if (item2.containsVerse(verse)) {
                    // at least one overlapping verse label is found
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {

        // Compares prefix, book, start chapter, start verse and end verse. endChapter enters only
        // through endVerse, which reads rangeEnd for multi-chapter references.
        if (object instanceof ScriptureReference) {
            ScriptureReference compare = (ScriptureReference) object;

            // A null or blank prefix or book maps to "", so a reference built without a prefix
            // equals one with an empty prefix.
            String thisPrefix = StringUtils.isNotBlank(prefix) ? prefix : "";
            String comparePrefix = StringUtils.isNotBlank(compare.prefix) ? compare.prefix : "";
            String thisBook = StringUtils.isNotBlank(book) ? book : "";
            String compareBook = StringUtils.isNotBlank(compare.book) ? compare.book : "";

            return (thisPrefix.equals(comparePrefix) && thisBook.equals(compareBook) && (compare.startChapter == startChapter) && (compare.startVerse() == startVerse()) && (compare.endVerse() == endVerse()));
        } else {
            return false;
        }
    }

    public List getVerses() {

        // Creates the list on first use, so later add and clear calls never see null.
        if (verses == null) {
            verses = new ArrayList();
        }
        return verses;
    }

    public boolean hasStartVerse() {

        VerseRange verse = firstVerse(); // could be null
        // A range created by setEndVerse on an empty list has startNumber 0, which still counts as
        // a start verse here.
        return (verse != null) && (verse.startNumber > -1);
    }

    public boolean hasVerseEnd() {
        
        // true when at least one verse range has an ending verse number or letter
        if (verses != null) {
            for (VerseRange item : (ArrayList<VerseRange>) verses) {
                if (StringUtils.isNotBlank(item.endText)) {
                    return true; // found at least one verse with "endText"
                }
            }
        }
        return false;
    }

    public boolean hasVerses() {
        return ((verses != null) && !verses.isEmpty());
    }

    public String format() {

        // return the formatted string
        String formatted = "";
        if (StringUtils.isNotBlank(book)) {
            formatted = book;
            // Multi-chapter form: each part is passed to a_2.f with its separator ('.' for chapter
            // and verse, '-' before the end chapter). Verse parts are skipped when they are not
            // positive.
            if (isRange()) {
                formatted = a_2.f(startChapter, formatted, ".");

                int startVerse = startVerse();
                if (startVerse > 0) {
                    formatted = a_2.f(startVerse, formatted, ".");
                }
                formatted = a_2.f(endChapter, formatted, "-");

                int endVerse = endVerse();
                if (endVerse > 0) {
                    formatted = a_2.f(endVerse, formatted, ".");
                }
            } else {
                // Single-chapter form: a negative chapter (none given) is skipped, and the text
                // from formatVerses follows after a '.'.
                if (startChapter >= 0) {
                    formatted = a_2.f(startChapter, formatted, ".");
                }
                if (hasVerses()) {
                    String verses = formatVerses();
                    formatted = TextFormat.concat(formatted, ".", verses);
                }
            }
            // The prefix is added only after the book and verse text are complete, and only when
            // the book is not blank.
            if (StringUtils.isNotBlank(prefix)) {
                formatted = TextFormat.concat(prefix, "|", formatted);
            }
        }
        return formatted;
    }

    public VerseRange firstVerse() {

        // Only the first range is returned; startVerse, endVerse, setFirstVerse and setEndVerse
        // all read or change that one.
        if ((verses != null) && !verses.isEmpty()) {
            return (VerseRange) verses.get(0);
        } else {
            return null;
        }
    }

    public String formatVerses() {

        // return the formatted string
        String formatted = "";

        // Across chapters only the start verse number is produced here; format writes the end side
        // from rangeEnd.
        if (endChapter > startChapter) {

            if (hasStartVerse()) {
                int startVerse = startVerse();
                formatted = Integer.toString(startVerse);
            }
        } else {
            // iterate through the ArrayList
            ArrayList assigned = (ArrayList) getVerses();
            // Each range gives its start text, plus '-' and its last label when it has an end,
            // with ', ' between ranges. For example, a range with start "1" and end "3" followed
            // by one with start "5" gives "1-3, 5".
            for (Object listItem : assigned) {

                VerseRange item = (VerseRange) listItem;
                if (StringUtils.isNotBlank(formatted)) {
                    formatted = TextFormat.concat(formatted, ", ");
                }
                String value = item.startText;
                if (StringUtils.isNotBlank(item.endText)) {
                    value = TextFormat.concat(value, "-", item.lastLabel());
                }
                formatted = TextFormat.concat(formatted, value);
            }
            // done iterating through the ArrayList
        }
        return formatted;
    }

    public boolean isRange() {
        return (endChapter > startChapter);
    }

    /**
     * The chapter text goes through StringUtils.parseFirstInt and becomes both the start and the
     * end chapter. The verse list is reset by parseVerses even when verses is null.
     */
    public void assign(String prefix, String book, String chapter, String verses) {

        // assigns the prefix, book, chapter and verses
        this.prefix = prefix;
        this.book = book;
        if (StringUtils.isNotBlank(chapter)) {
            startChapter = StringUtils.parseFirstInt(chapter);
            endChapter = startChapter;
        } else {
            startChapter = -1;
            endChapter = -1;
        }
        parseVerses(verses);
    }

    /**
     * Replaces the list: it is cleared first, so verses is never null afterwards, and each
     * comma-separated part becomes one VerseRange. A blank list leaves the list empty.
     */
    public void parseVerses(String verseList) {

        // clear the list in preparation for adding new items
        getVerses().clear();

        if (StringUtils.isNotBlank(verseList)) {

            ArrayList numbers = StringUtils.splitOn(verseList, ',', false);
            for (String verse : (ArrayList<String>) numbers) {

                VerseRange range = new VerseRange(verse);
                getVerses().add(range);
            }
        }
    }

    public ScriptureReference() {

        // default
    }

    /**
     * Parses labels such as "Rev.3:14", "coll|John 3:16-18" or "Gen.1.1-2.3". A blank label leaves
     * every field at its default, with chapters 0 and rangeEnd -1.
     */
    public ScriptureReference(String verseLabel) {

        // constructor that parses a verse reference using regex
        if (StringUtils.isNotBlank(verseLabel)) {

            String text = null;
            // The first '|', or failing that the first '/', splits off the prefix. When nothing
            // follows the separator the text is empty, so the regex finds no match and the
            // reference is left with no book and chapter -1.
            if (verseLabel.contains("|")) {
                int index = verseLabel.indexOf('|');
                prefix = verseLabel.substring(0, index);

                text = (verseLabel.length() > (index + 1)) ? verseLabel.substring(index + 1) : "";
            } else if (verseLabel.contains("/")) {
                // example: "collection/Rev.3:14"
                int index = verseLabel.indexOf('/');
                prefix = verseLabel.substring(0, index);

                text = (verseLabel.length() > (index + 1)) ? verseLabel.substring(index + 1) : "";
            } else {
                prefix = "";

                text = verseLabel;

                // NOTE: a reference like "song.1.2" has a prefix before the first dot when the first two parts contain letters
                ArrayList items = StringUtils.splitOn(verseLabel, '.', false);
                // Without an explicit separator, the text before the first dot becomes the prefix
                // only when there are more than two dot-separated parts and the first two both
                // contain a letter. For example, "coll.Rev.3" gives prefix "coll" and text
                // "Rev.3".
                if ((items.size() > 2) && Pattern.matches(".*[a-zA-Z].*", (String) items.get(0)) && Pattern.matches(".*[a-zA-Z].*", (String) items.get(1))) {
                    int index = verseLabel.indexOf('.');
                    prefix = verseLabel.substring(0, index);

                    text = verseLabel.substring(index + 1);
                }
            }
            // Colons, spaces and "%20" all become dots, and the en dash, em dash and non-breaking
            // hyphen become '-'. This leaves the regex one separator for each role: "John 3:16-18"
            // becomes "John.3.16-18".
            text = text.replace("%20", ".");
            text = text.replace(":", ".");
            text = text.replace(" ", ".");
            text = text.replace("\u2013", "-");
            text = text.replace("\u2014", "-");
            text = text.replace("\u2011", "-");

            // regular expression for splitting
            String regex = "(\\w+)(?:\\.(\\d+)(?:\\.(\\d+))?(?:-(\\d+)(?:\\.(\\d+))?)?)?";
            //book | chapter | verse | chapter or verse | verse

            // construct the Matcher
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);

            // find takes the first match anywhere in the text, so trailing text the pattern cannot
            // consume is ignored.
            if (matcher.find()) {
                String aBook = matcher.group(1);
                String aChapter = matcher.group(2);
                String aVerse = matcher.group(3);
                String aToChapter = matcher.group(4);
                String aToVerse = matcher.group(5);

                book = aBook;

                // Without a numeric chapter only the book is kept, and both chapters stay at their
                // default.
                if (StringUtils.isAllDigits(aChapter)) {
                    startChapter = StringUtils.parseDigitsInt(aChapter);
                    endChapter = startChapter; // gets reassigned when the reference spans chapters

                    // Worked cases: "Gen.1.1-2.3" sets verse 1, endChapter 2 and rangeEnd 3.
                    // "Gen.1-3" only sets endChapter 3. "John.3.16-18" keeps one chapter and gives
                    // the first range the end "18".
                    if (StringUtils.isAllDigits(aToChapter)) {
                        // there is a number after the hyphen

                        if (StringUtils.isNotBlank(aVerse)) {
                            // the from chapter contains at least one verse number
                            setFirstVerse(aVerse);

                            // In the single-chapter branch setEndVerse is called while endChapter
                            // still equals startChapter. Its non-range path therefore puts the end
                            // verse into the first VerseRange rather than into rangeEnd.
                            if (StringUtils.isAllDigits(aToVerse)) {
                                // the to and from chapter numbers are different
                                endChapter = StringUtils.parseDigitsInt(aToChapter);
                                rangeEnd = StringUtils.parseDigitsInt(aToVerse);
                            } else {
                                // there is only a single chapter containing a verse range
                                setEndVerse(aToChapter);
                            }
                        } else {
                            // there are no verse numbers in the from chapter
                            if (StringUtils.isAllDigits(aToVerse)) {
                                // the verses span between chapters
                                endChapter = StringUtils.parseDigitsInt(aToChapter);
                                rangeEnd = StringUtils.parseDigitsInt(aToVerse);
                            } else {
                                // only chapters are given
                                endChapter = StringUtils.parseDigitsInt(aToChapter);
                            }
                        }
                    } else if (StringUtils.isAllDigits(aVerse)) {
                        // a single verse within the chapter
                        setFirstVerse(aVerse);
                    }
                }
            } else {
                // No match: book becomes empty and both chapters become -1, so format returns "".
                book = "";
                startChapter = -1;
                endChapter = -1;
            }
            // done parsing
        }
    }

    /**
     * Outside a chapter range the end goes into the first VerseRange. When there is none, a new
     * one is made from an empty label, so its start text is null and its start number 0.
     */
    public void setEndVerse(String label) {

        if (isRange()) {
            rangeEnd = StringUtils.parseIntSafe(label);
        } else {
            VerseRange range = firstVerse(); // could be null
            if (range != null) {
                range.endText = label;
                range.endNumber = StringUtils.parseFirstInt(label);
            } else {
                range = new VerseRange("");
                range.endText = label;
                range.endNumber = StringUtils.parseFirstInt(label);
                getVerses().add(range);
            }
        }
    }

    /**
     * Returns -1 when there are no ranges. Within one chapter it is the first range's last number,
     * so for ranges "1-3" and "5" the result is 3.
     */
    public int endVerse() {

        int result = -1;
        if (isRange()) {
            result = rangeEnd;
        } else {
            VerseRange range = firstVerse(); // could be null
            if (range != null) {
                result = range.lastNumber();
            }
        }
        return result;
    }

    /**
     * Reuses the first range when present, keeping its end; otherwise a new VerseRange is parsed
     * from the label and added.
     */
    public void setFirstVerse(String label) {

        VerseRange range = firstVerse(); // could be null
        if (range != null) {
            range.startText = label;
            range.startNumber = StringUtils.parseFirstInt(label);
        } else {
            range = new VerseRange(label);
            getVerses().add(range);
        }
    }

    /**
     * Returns -1 when there are no ranges; otherwise it is the first range's start number.
     */
    public int startVerse() {

        int result = -1;
        VerseRange range = firstVerse(); // could be null
        if (range != null) {
            result = range.startNumber;
        }
        return result;
    }


}
