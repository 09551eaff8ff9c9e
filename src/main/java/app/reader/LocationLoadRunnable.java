/*
 * Applies a verse-range jump later on the UI thread. The book name picks one of two slots: the
 * playlist model uses the primary player and audioRequest, and any other book uses the secondary
 * player and pendingSelection. The slot is updated and its player scrolled only when the new
 * location differs from the one stored there.
 */
package app.reader;

import app.reader2.BookModel;
import search.VerseRange;

public final class LocationLoadRunnable implements Runnable {
    public final AudioPlayerFragment fragment;
    public final String bookId;
    public final VerseRange location;

    public LocationLoadRunnable(AudioPlayerFragment fragment, String bookId, VerseRange location) {
        this.fragment = fragment;
        this.bookId = bookId;
        this.location = location;
    }

    @Override
    public final void run() {
        BookModel book = fragment.getBookContext().findBookByName(bookId);
        boolean changed = false;
        ChapterFragment target = null;

        if (book == fragment.getPlaylistModel()) {
            // A null stored location always counts as changed.
            boolean same = fragment.audioRequest != null && fragment.audioRequest.sameAs(location);
            changed = !same;
            if (changed) {
                target = fragment.getPrimaryPlayer();
                fragment.audioRequest = location;
            }
        } else {
            boolean same = fragment.pendingSelection != null && fragment.pendingSelection.sameAs(location);
            changed = !same;
            if (changed) {
                target = fragment.getSecondaryPlayer();
                fragment.pendingSelection = location;
            }
        }

        // A changed location still scrolls nothing if that player does not exist, but the new
        // location stays recorded.
        if (changed && target != null) {
            // Resets the last-touch time, which touch handling in MultiTouchListener type 1
            // otherwise stamps, before jumping to the verse.
            target.lastTime = 0L;
            target.scrollToVerse(location, true);
        }
    }
}
