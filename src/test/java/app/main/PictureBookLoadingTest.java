package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bririvan.zh.tov.bible.AppApplication;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.BookType;
import app.reader2.Section;
import page.html.PageHtmlBuilder;

/** The rules a picture (Bloom) book is read by: DataManager splits it into pages, PageHtmlBuilder cleans each page. */
@RunWith(RobolectricTestRunner.class)
public class PictureBookLoadingTest {

    @Test
    public void theShippedBookIsSplitIntoItsNumberedPages() {
        DataManager dataManager = ((AppApplication) RuntimeEnvironment.getApplication()).getSpeechHelper();
        assertTrue(dataManager.loadConfig());
        BookModel collection = dataManager.getLibrary().findBookByName("C01");
        BookDocument story = collection.sections.findNamed("STY");
        assertTrue(dataManager.loadBookFromAssets(collection, story));

        // The cover and the back matter are not pages; a background image makes it a picture story.
        assertEquals(3, story.getPages().size());
        assertEquals(BookType.PICTURE_STORY, story.type);
        Section first = (Section) story.getPages().get(0);
        Section last = (Section) story.getPages().get(2);
        // A page's picture is its first image, or its background image, kept as its label.
        assertEquals("C01-STY-p1.png", first.label);
        assertEquals("C01-STY-p3.png", last.label);
        assertTrue(first.source.contains("God made the light") && !first.source.contains("Creation Story</p>"));
        assertFalse(first.source.contains("God made plants"));
        // The background image's motion: from its initial to its final rectangle.
        assertEquals(0.1f, last.styleSheet.padding.x, 0.001f);
        assertEquals(1f, last.styleSheet.margin.width, 0.001f);
    }

    @Test
    public void aPageKeepsItsShownTextAndDropsTheEditorsMarkup() {
        PageHtmlBuilder builder = new PageHtmlBuilder();
        builder.book = new BookDocument();
        String page = "<div class=\"bloom-page numberedPage\" style=\"x\" data-page=\"1\">\n"
                + "<div class=\"bloom-editable\" lang=\"fr\"><p>Au commencement</p></div>\n"
                + "<div class=\"bloom-editable bloom-visibility-code-on\" contenteditable=\"true\" lang=\"en\"><p>In the beginning</p></div>\n"
                + "</div>";
        String html = builder.createPage(1, "<head></head>", page).source;

        // The language not shown is cut, the shown one kept.
        assertTrue(html, html.contains("<p>In the beginning</p>") && !html.contains("Au commencement"));
        assertFalse(html, html.contains("contenteditable") || html.contains("style=") || html.contains("data-page=")
                || html.contains("numberedPage") || html.contains("bloom-page"));
        assertTrue(html, html.contains("<div class=\"bloom-visibility-code-on\" lang=\"en\">"));
        assertTrue(html, html.startsWith("<html>") && html.contains("<body class=\"story\">"));
        // Tags written without line breaks between them give the same page: no character before a cut is lost.
        String compact = builder.createPage(2, "<head></head>", page.replace("\n", "")).source;
        assertEquals(html.replaceAll("\\s", ""), compact.replaceAll("\\s", ""));
    }
}
