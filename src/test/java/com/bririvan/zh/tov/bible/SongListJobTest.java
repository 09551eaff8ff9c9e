package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AppStartTest.startApp;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.reader.BookPagerFragment;
import app.reader.SongListFragment;
import app.reader2.BookModel;
import app.reader2.NamedPosition;

/** Song list: the song book of collection C03 lists its songs by number, by title and the favourites, filtered by a search. */
@RunWith(RobolectricTestRunner.class)
public class SongListJobTest {

    @Test
    public void theSongBookListsItsSongsByNumberByTitleAndFavouritesAndFilters() throws InterruptedException {
        AppMainActivity main = startApp();
        BookModel songs = main.getState().findBookByName("C03");
        // As a contents link to the song book does: its collection becomes the first panel's, then the list opens.
        main.getState().setFirstPanelBook(songs);
        main.openSongs(songs.sections.findNamed("SNG"));
        idle();
        BookPagerFragment pager = (BookPagerFragment) main.getSupportFragmentManager().findFragmentByTag("Songs");
        assertEquals(5, shownList(pager).listView.getAdapter().getCount());
        // The search box filters by number, title or words of the song.
        pager.searchText.setText("light");
        idle();
        assertEquals(2, shownList(pager).listView.getAdapter().getCount());
        pager.searchText.setText("");
        idle();

        // The title tab lists them by title; a tap on "Be Still" opens song 3.
        pager.viewPager.setCurrentItem(1);
        idle();
        SongListFragment byTitle = shownList(pager);
        assertEquals("All Creation Sings", ((NamedPosition) byTitle.listView.getAdapter().getItem(0)).name);
        byTitle.listView.performItemClick(null, 1, 1);
        idle();
        assertEquals(3, main.getState().currentPosition.level);

        // The reader's favourite button marks it; back on the list, the favourites tab holds just that song.
        main.onOptionsItemSelected(new RoboMenuItem(2131362243));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        pager = (BookPagerFragment) main.getSupportFragmentManager().findFragmentByTag("Songs");
        pager.viewPager.setCurrentItem(2);
        idle();
        SongListFragment favourites = shownList(pager);
        assertEquals(1, favourites.listView.getAdapter().getCount());
        assertEquals("Be Still", ((NamedPosition) favourites.listView.getAdapter().getItem(0)).name);
    }

    private static SongListFragment shownList(BookPagerFragment pager) {
        SongListFragment list = null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof SongListFragment && f.isVisible() && f.getUserVisibleHint()) list = (SongListFragment) f;
        }
        assertTrue(list != null);
        return list;
    }
}
