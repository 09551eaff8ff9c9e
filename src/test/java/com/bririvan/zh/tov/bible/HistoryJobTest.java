package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AppStartTest.startApp;
import static com.bririvan.zh.tov.bible.AppStartTest.top;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.clickLink;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.openDrawerItem;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.pageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.reader2.ScriptureReference;
import app.reader.AudioPlayerFragment;
import app.reader.HistoryFragment;

/** History: a visit is written to history.xml, listed on the history screen, opened again, read back after a restart, cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @Test
    public void aVisitIsRecordedListedReopenedAndCleared() throws Exception {
        AppMainActivity main = startApp();
        // References opened (as from an annotation or a back step): John 3:16, and over 5 s later Genesis 1.
        main.openRequestedPage(new ScriptureReference("C01|JHN.3.16"));
        idle();
        Thread.sleep(5100);   // visits less than 5 s apart count as one
        main.openRequestedPage(new ScriptureReference("C01|GEN.1.1"));
        idle();
        assertEquals("C01|GEN.1.1", main.getCurrentPosition().format());

        File file = new File(((AppApplication) main.getApplicationContext()).getSpeechHelper().getHistoryPath());
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("ref=\"C01|JHN.3.16\"") && xml.contains("ref=\"C01|GEN.1.1\""));

        // The history screen lists them newest first; the older one opens again.
        openDrawerItem(main, 103);
        HistoryFragment history = (HistoryFragment) top(main);
        String page = pageOf(history.webView);
        assertTrue(page, page.indexOf("<a href=\"R-1\">Gen 1:1</a>") < page.indexOf("<a href=\"R-0\">Jn 3:16</a>"));
        clickLink(history.webView, "R-0");
        // A reader viewer opens on John.
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AudioPlayerFragment && "JHN".equals(((AudioPlayerFragment) f).bookId)));

        // After a restart (the process and its list gone) the history is read back from history.xml.
        main.getState().ttsSettings = null;
        AppMainActivity again = startApp();
        openDrawerItem(again, 103);
        assertEquals("History", again.titleView.getText().toString());
        history = (HistoryFragment) top(again);
        assertTrue(pageOf(history.webView).contains("<a href=\"R-0\">Jn 3:16</a>"));
        MenuItem clear = ((androidx.appcompat.widget.Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_page);
        assertTrue(clear.isVisible());
        again.onOptionsItemSelected(clear);
        idle();
        assertTrue(again.getState().getTtsSettings().isEmpty());
        assertFalse(file.exists());
        assertFalse(pageOf(history.webView).contains("R-0"));
    }
}
