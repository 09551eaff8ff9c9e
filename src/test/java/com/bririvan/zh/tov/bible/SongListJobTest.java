package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AppStartTest.startApp;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.BookPagerFragment;
import app.reader.SongListFragment;
import app.reader2.BookModel;

/** Song list (J15): the song book of collection C03 opens on its list of songs by number. */
@RunWith(RobolectricTestRunner.class)
public class SongListJobTest {

    @Test
    public void theSongBookListsItsSongsByNumber() throws InterruptedException {
        AppMainActivity main = startApp();
        BookModel songs = main.getState().findBookByName("C03");
        // As a contents link to the song book does: its collection becomes the first panel's, then the list opens.
        main.getState().setFirstPanelBook(songs);
        main.openSongs(songs.sections.findNamed("SNG"));
        idle();
        BookPagerFragment pager = (BookPagerFragment) main.getSupportFragmentManager().findFragmentByTag("Songs");
        SongListFragment list = null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof SongListFragment && f.isVisible()) list = (SongListFragment) f;
        }
        assertTrue(list != null);
        assertEquals(5, list.listView.getAdapter().getCount());
    }
}
