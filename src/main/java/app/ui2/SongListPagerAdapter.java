package app.ui2;

import app.reader.BaseReaderFragment;
import app.reader.SongListFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.SongSortOrder;
import app.util3.Translator;

// Pager adapter whose pages each list the songs in one order (see SongSortOrder)
public final class SongListPagerAdapter extends FragmentStatePagerAdapter {

   // the Book document being listed
   public BookDocument book;

   public ReaderSession appState;
   /**
    * The number of pages; -1 until the first getCount, which makes it the 3 orderings.
    */
   public int count = -1;
   public SongListFragment byNumberFragment;
   public SongListFragment byTitleFragment;
   public SongListFragment favoritesFragment;

   public SongListPagerAdapter(FragmentManager fm) {
      super(fm);
   }

   // A negative count falls back to the 3 orderings: by number, by title and favorites.
   @Override
   public final int getCount() {
      if (count < 0) {
         count = 3;
      }
      return count;
   }

   @Override
   public final Fragment getItem(int position) {
      BaseReaderFragment layout;
      // Each page's fragment is created once and cached, so repeated calls return the same
      // instance. Every position above 1 maps to favorites.
      if (position == 0) {
         if (byNumberFragment == null) {
            // book must be set before the first page is requested, because its pageLabel is read
            // here.
            byNumberFragment = SongListFragment.newInstance(appState, book.pageLabel, SongSortOrder.BY_SONG_NUMBER);
         }
         layout = byNumberFragment;
      } else if (position == 1) {
         if (byTitleFragment == null) {
            byTitleFragment = SongListFragment.newInstance(appState, book.pageLabel, SongSortOrder.BY_SONG_TITLE);
         }
         layout = byTitleFragment;
      } else {
         if (favoritesFragment == null) {
            favoritesFragment = SongListFragment.newInstance(appState, book.pageLabel, SongSortOrder.BY_FAVORITES);
            // The favorites flag is written into the arguments only when the fragment is first
            // created.
            Bundle args = favoritesFragment.getArguments();
            args.putBoolean("show-favorites", true);
         }
         layout = favoritesFragment;
      }
      if (layout != null) {
         // hand the current reader session to the page
         layout.readerState = appState;
      }
      return layout;
   }

   // POSITION_NONE makes the pager rebuild its pages when notified of changes
   @Override
   public final int getItemPosition(Object object) {
      return POSITION_NONE;
   }

   @Override
   public final CharSequence getPageTitle(int position) {
      String title;
      Translator translator = Translator.INSTANCE;
      // Titles must follow the same position mapping as getItem.
      if (position == 0) {
         title = translator.translate("Song_List_By_Number");
      } else if (position == 1) {
         title = translator.translate("Song_List_By_Title");
      } else {
         title = translator.translate("Song_List_Favorites");
      }
      return title;
   }
}
