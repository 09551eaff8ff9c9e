/*
 * Callbacks that receive a MediaItem2 when it is clicked, long-clicked, played or moved.
 */
package app.ui5;

import app.media2.MediaItem2;

public interface ItemActionListener {
    void onItemClicked(MediaItem2 item);
    void onItemLongClicked(MediaItem2 item);
    void onItemPlayed(MediaItem2 item);
    void onItemMoved(MediaItem2 item);
}
