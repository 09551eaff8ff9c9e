/*
 * Plays a section, or finishes at once, through a two-step chain. Action 0 schedules a new loader
 * with action 1 through the fragment's playNext. Action 1 finds the playback state that governs
 * the section and then decides between playSection and completing its AudioService callback
 * directly.
 */
package app.reader;

import app.reader2.BookDocument;
import app.reader2.PlaybackMode;
import app.reader2.PlaybackState;
import app.reader2.Section;
import app.ui5.CompletionListener;

import java.util.ArrayList;

/**
 * Action 0 asks the fragment to run action 1 next. Action 1 walks back over sections that continue
 * from the previous one; if the playback state reached has aux labels the section is played,
 * otherwise the callback completes at once.
 */
public final class PassageLoader implements CompletionListener {
  public final int action;
  public final AudioPlayerFragment fragment;
  public final Section verse;
  public final boolean expandRange;

  public PassageLoader(AudioPlayerFragment fragment, Section verse, boolean expandRange, int action) {
    this.action = action;
    this.fragment = fragment;
    this.verse = verse;
    this.expandRange = expandRange;
  }

  @Override
  public void onComplete() {
    AudioService callback;
    switch (action) {
      case 0:
        fragment.playNext(new PassageLoader(fragment, verse, expandRange, 1));
        return;
      default:
        callback = new AudioService();
        callback.fragment = fragment;
        callback.expandRange = expandRange;
        Section current = verse;
        PlaybackState metadata = current != null ? current.metadata : null;
        if (metadata != null) {
          BookDocument document = fragment.getLibraryStore();
          Section previous = current;
          // Moves to earlier pages while each one continues from the one before it. For pages A,
          // B, C where only C continues, B's metadata decides. If the first page itself continues,
          // or the section is not in the document, metadata becomes null and the callback
          // completes.
          while (metadata != null && metadata.mode == PlaybackMode.CONTINUE_FROM_PREVIOUS) {
            if (document != null) {
              int index = document.pages.indexOf(previous);
              if (index > 0) {
                ArrayList pages = document.pages;
                index--;
                previous = (Section) pages.get(index);
              } else {
                previous = null;
              }
            } else {
              previous = null;
            }
            if (previous != null) {
              metadata = previous.metadata;
              continue;
            }
            metadata = null;
          }
        }
        if (metadata != null && metadata.hasAuxLabel()) {
          // The original section is played, not the earlier page whose metadata allowed it.
          fragment.playSection(current, callback);
        } else {
          callback.onComplete();
        }
        return;
    }
  }
}
