/*
 * Runs on the list's message queue after the adapter has laid out, moving the list to the saved
 * index and pixel offset.
 */
package app.reader;

public final class ListScrollRunnable implements Runnable {
    public final SongListFragment owner;
    public final int position;
    public final int offset;

    public ListScrollRunnable(SongListFragment owner, int position, int offset) {
        this.owner = owner;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        owner.listView.setSelectionFromTop(position, offset);
        // Clearing the flag afterwards lets saveScrollPosition record positions again; while it is
        // set, saves are skipped.
        owner.restoringScroll = false;
    }
}
