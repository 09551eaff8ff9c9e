package app.reader;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.assistant.ContentsRegistry;
import app.ui2.SongListAdapter;
import app.ui2.SongListPagerAdapter;
import app.util3.StringUtils;

/**
 * Listen to text change events in the search box and filter the song lists based on
 * the current search text.
 */
public final class SearchTextWatcher implements TextWatcher {

  public final BookPagerFragment parentController;
  public final EditText editText;

  public SearchTextWatcher(BookPagerFragment parentController, EditText editText) {
    this.parentController = parentController;
    this.editText = editText;
  }

  @Override
  public void afterTextChanged(Editable e) {
    BookPagerFragment fragment = parentController;
    // Acts only when this watcher's field is the fragment's current search box and both pager and
    // adapter exist.
    if (editText == fragment.searchText && fragment.pagerAdapter != null && fragment.viewPager != null) {
      // Update every song list page of the pager
      for (int i = 0; i < fragment.pagerAdapter.getCount(); i++) {
        SongListFragment songFragment = null;
        SongListPagerAdapter pagerAdapter = fragment.pagerAdapter;
        // Page 0 is by number and page 1 by title. Every later index maps to favorites.
        if (i == 0) {
          songFragment = pagerAdapter.byNumberFragment;
        } else if (i == 1) {
          songFragment = pagerAdapter.byTitleFragment;
        } else {
          songFragment = pagerAdapter.favoritesFragment;
        }

        // Skip over if page not yet created
        if (songFragment != null) {

          // Get search text from its parent or else set to blank
          String updatedText = "";
          // The text is read from the song list's parent fragment, not from the Editable. It is
          // blank when the parent is not a BookPagerFragment.
          BookPagerFragment songPagerFragment = (songFragment.getParentFragment() instanceof BookPagerFragment) ? (BookPagerFragment) songFragment
              .getParentFragment() : null;
              if (songPagerFragment != null && songPagerFragment.searchText != null) {
                updatedText = songPagerFragment.searchText.getText().toString();
              }

              // When same text is available, no modification is needed
              if (updatedText.equals(songFragment.searchText) ||
                  songFragment.adapter == null) {
                continue;
              }

              // Save scroll position when filtering begins
              if (!StringUtils.isNotBlank(songFragment.searchText)) {
                songFragment.saveScrollPosition();
              }

              // Save text for future processing
              songFragment.searchText = updatedText;

              // Filter the list of songs based on the query text
              ContentsRegistry filteredSongs = songFragment.filterSongs();
              songFragment.filteredSongs = filteredSongs;

              // Set filtered song entries as base in adapter
              SongListAdapter adapter = songFragment.adapter;
              adapter.songs = filteredSongs;

              // Recreate the sections and apply on view
              adapter.rebuildSections();
              adapter.notifyDataSetChanged();

              // If search text is not empty, scroll list to top, else set saved position
              if (StringUtils.isNotBlank(songFragment.searchText)) {
                songFragment.listView.setSelection(0);
              } else {
                songFragment.restoreScrollPosition();
              }
        }
      }

    }
  }

  @Override
  public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence sequence, int start, int before, int count) {

  }

}
