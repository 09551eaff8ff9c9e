package app.media2;

import app.captions.MediaItem2;
import app.media.AudioEngine;
import app.reader2.PlaybackState;

import android.util.Log;

public final class PlayerSlot {
  public MediaItem2		audioFile;	// playable media info
  public AudioEngine		player;		// player object for item
  public PlaybackState	item;		// corresponding player item
  public long			duration;	// total duration
  public long			position;	// playback position
  public boolean		loaded;		// whether the item is loaded
  
  public PlayerSlot() {
	super();
  }
  public final boolean isReady() {
    return (player != null && player.prepared);
  }
  /**
   * Duration is read only once the player reports prepared; if getDuration throws
   * IllegalStateException the previous duration is kept.
   */
  public final void updateDuration() {
    if (isReady()) {
      try {
        duration = player.getDuration();
      }
      catch (IllegalStateException e) {
        Log.e("Audio", "Unable to get duration of player");
      }
    }
  }

  /** Prepares the slot's player, if it has one, for its media. */
  public final void prepare() {
    if (player != null) {
      player.prepare();
    }
  }
}
