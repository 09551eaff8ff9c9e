/*
 * Runs small SFM books through PageParser with a fresh ReaderSession. The tests check how lines
 * become pages of typed entries: one page per chapter, an intro page for introduction markers, and
 * verse numbers counted within each chapter. The types helper lists a page's entry markers in
 * order, so a page's whole entry sequence can be compared at once.
 */
package app.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader2.BookDocument;
import app.reader2.ContentEntry;
import app.reader2.ReaderSession;
import app.reader2.Section;

/**
 * A small SFM book goes through PageParser with the marker table of the session's ReaderSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

    /**
     * Reads each entry's marker type in order, casting from the page's untyped entry list.
     */
    private static List<String> types(Section page) {
        List<String> types = new ArrayList<>();
        for (Object entry : page.getEntries()) {
            types.add(((ContentEntry) entry).type);
        }
        return types;
    }

    @Test
    public void chaptersVersesAndHeadingsBecomePages() {
        BookDocument doc = new BookDocument();
        // The first line starts with a byte order mark, and the book id must still come out as
        // GEN.
        new PageParser(new ReaderSession()).parse(Arrays.asList(
                "\ufeff\\id GEN Sample text",
                "\\c 1",
                "\\s1 The creation",
                "\\p",
                "\\v 1 In the beginning God created the heavens and the earth.",
                "\\v 2 The earth was empty,",
                "and darkness was over the deep.",
                "\\c 2",
                "\\p",
                "\\v 1 So the heavens and the earth were finished."), doc, null);

        assertEquals("GEN", doc.pageLabel);
        assertTrue(doc.hasPages());
        Section one = doc.findPage(1);
        // the heading waits for the paragraph, so it follows the chapter entry
        assertEquals(Arrays.asList("c", "s1", "p", "v", "v"), types(one));
        assertEquals(Arrays.asList("1", "2"), one.getVerses());
        ContentEntry heading = (ContentEntry) one.getEntries().get(1);
        assertEquals("The creation", heading.content);
        // a plain line continues the verse before it
        ContentEntry verse2 = (ContentEntry) one.getEntries().get(4);
        // The plain continuation line is joined to verse 2 with a single space.
        assertEquals("The earth was empty, and darkness was over the deep.", verse2.content);
        // Verse numbers restart at 1 in chapter 2. Index 2 of that page holds the verse text,
        // after the entries the chapter and \p produce.
        assertEquals("1", doc.findPage(2).firstVerse());
        assertEquals("So the heavens and the earth were finished.",
                ((ContentEntry) doc.findPage(2).getEntries().get(2)).content);
    }

    @Test
    public void introductionGoesToTheIntroPageAndBodyStartsChapterOne() {
        BookDocument doc = new BookDocument();
        new PageParser(new ReaderSession()).parse(Arrays.asList(
                "\\id JHN",
                "\\ip John tells of the Word.",
                "\\p",
                "\\v 1 In the beginning was the Word."), doc, null);

        // Only the \ip line goes to the intro page; the \p after it starts the body.
        assertEquals(Arrays.asList("ip"), types(doc.getIntroPage()));
        Section one = doc.findPage(1);
        // With no \c marker in the book, the body still opens with a chapter entry whose value is
        // 1.
        assertEquals(Arrays.asList("c", "p", "v"), types(one));
        assertEquals("1", ((ContentEntry) one.getEntries().get(0)).value);
        // There is no chapter 2, so findPage returns null rather than an empty page.
        assertNull(doc.findPage(2));
    }
}
