/*
 * Loads the shipped configuration under Robolectric. One test checks that the application's
 * DataManager fills the very ReaderSession the application holds, covering collections, books,
 * audio pages, picture-book pages, videos, features, the lock, fonts and feeds. The expected
 * counts, names and values come from the shipped assets, so editing those assets means editing
 * these assertions to match.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bririvan.zh.tov.bible.AppApplication;

import app.captions.AccountRecord;
import app.captions.LicenseType;
import app.captions.ResourceType;
import app.feed2.Channel;
import app.fonts.FontFace;
import app.media4.InsertPosition;
import app.media4.MediaItem2;
import app.main.DataManager;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.BookType;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;

/**
 * The shipped Config.xml goes through DataManager.loadConfig (ReaderConfigProvider and
 * SettingsXmlHandler) into the application's shared session.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadingTest {

    @Test
    public void configurationFillsTheSessionTheAppUses() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        DataManager dataManager = app.getSpeechHelper();

        // loadConfig reports success as a boolean, and every later assertion reads the session it
        // filled.
        assertTrue(dataManager.loadConfig());
        ReaderSession session = dataManager.getLibrary();
        // This compares identity, not equality: the loader must write into app.sharedState itself,
        // not into a copy the app never sees.
        assertTrue(session == app.sharedState);

        // collections and their books
        assertEquals(3, session.books.size());
        BookModel first = session.findBookByName("C01");
        assertNotNull(first);
        assertEquals("Sample English Bible", first.fontMap.getTextFor("default"));
        assertEquals(5, first.sections.size());
        BookDocument genesis = first.sections.findNamed("GEN");
        assertEquals("Genesis", genesis.displayTitle);
        assertEquals("Gen", genesis.separator);
        assertEquals("C01-GEN.usfm", genesis.title);
        // Page 2 of Genesis carries its audio file name and, as its label, its timing file name.
        // The timing type shows the audio is read from the assets.
        PlaybackState audio = genesis.getPageFor(2);
        assertEquals("C01-GEN-002.mp3", audio.getPrimaryTiming().fileName);
        assertEquals("C01-GEN-002.txt", audio.label);   // the timing file
        assertEquals(ResourceType.ASSETS, audio.getPrimaryTiming().getType());
        assertNotNull(session.readerSettings.rules.findById("a1"));
        assertEquals(BookType.GLOSSARY, first.sections.findNamed("GLO").type);
        assertEquals(BookType.QUIZ, first.sections.findNamed("QZ1").type);
        BookDocument songs = session.findBookByName("C03").sections.findNamed("SNG");
        assertEquals("books/C03-SNG-numbers.txt", songs.pageTag);
        // an html (picture) book: its page files as DataManager reads them, and a video placed in the text
        BookDocument story = first.sections.findNamed("STY");
        assertEquals(2, story.speed);
        // The hint cache holds the picture book's page files. Joining label, hint path and icon
        // with "|" checks all three fields in one comparison.
        AccountRecord page = (AccountRecord) story.getHintCache().get(0);
        assertEquals("C01-STY-01.htm|books/C01-STY-01.htm|1", page.label + "|" + page.hint + "|" + page.icon);
        MediaItem2 video = session.videos.findByName("cana");
        assertEquals("cana.mp4", video.title);
        assertEquals(InsertPosition.AFTER, video.tracks.get(0).position);
        // A video track's label joins the collection name and a verse reference with "|".
        assertEquals("C01|JHN.2.1", video.tracks.get(0).label);

        // features: app level, collection level, each collection its own
        assertEquals("400", session.readerSettings.getSettings().getString("feed-images-resize-width", ""));
        // A feature set at collection level belongs to that collection only: C01 and C02 each have
        // their own separator. The app-level settings have none, so the default "" comes back.
        assertEquals(":", first.features.getString("ref-chapter-verse-separator", ""));
        assertEquals(".", session.findBookByName("C02").features.getString("ref-chapter-verse-separator", ""));
        assertEquals("", session.readerSettings.getSettings().getString("ref-chapter-verse-separator", ""));

        // contents file, lock, fonts, feeds
        assertEquals("contents.xml", session.readerConfig.source);
        // The lock is a time limit counted in days, here 30.
        assertEquals(LicenseType.TIME_LIMIT_DAYS, session.readerSettings.lockSettings.type);
        assertEquals(30, session.readerSettings.lockSettings.days);
        // findBestMatch is asked for the bold variant of the family and must pick the bold font
        // file.
        FontFace bold = session.readerSettings.speechSettings.findBestMatch("Andika New Basic", "bold", "normal");
        assertEquals("AndikaNewBasic-B.ttf", bold.styleName);
        assertEquals("en", session.readerSettings.fontLookup.findByKey("en").language.getCode());
        Channel feed = session.feeds.findByValue("news");
        assertNotNull(feed);
        // Only the link's ending is checked, so the feed's host can change without breaking the
        // test.
        assertTrue(feed.link.endsWith("/feed.xml"));
    }
}
