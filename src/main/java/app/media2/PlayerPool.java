/*
 * Keeps a list of PlayerSlot objects, each with its own AudioEngine, plus a separate currentPlayer
 * and playback bookkeeping. getSlot and getState read the slot at currentIndex, and getState
 * derives its answer from the live player, not from the state field. stopCurrent and reset stop
 * each engine that is playing, report to its tracker and release it. pause pauses whatever is
 * playing and marks the pool paused.
 */
package app.media2;

import app.reader.PlaybackTracker;

import app.media.AudioEngine;
import app.media.AudioState;

import android.util.Log;

import androidx.media3.common.Player;

import java.util.ArrayList;

public final class PlayerPool {
  public final ArrayList<PlayerSlot>      players;					// The collection of player slots
  public boolean      				paused;
  public int                          currentIndex;					// index of the current slot
  /**
   * This is separate from the slots' engines: stopCurrent releases it, while reset leaves it
   * untouched.
   */
  public AudioEngine                  currentPlayer;
  public int                          volume;					// 0-100
  public AudioState                   state;					// player state
  public long                         elapsed;
  public long                         lastPosition;

  public PlayerPool() {
	super();
  	paused = false;
  	currentIndex = 0;
  	currentPlayer = null;
	volume = 100;
	state = AudioState.PAUSED;
	elapsed = 0L;
	lastPosition = 0L;
	players = new ArrayList<>();
  }
  /**
   * Null-safe: false when the engine or its underlying media3 Player is null.
   */
  public static boolean isPlaying(AudioEngine p) {
    return p != null && p.player != null && p.player.isPlaying();
  }
  // add an empty slot
  public final PlayerSlot addSlot() {
    // Adding the first slot resets elapsed; adding to a non-empty pool keeps it.
    if (players.isEmpty()) {
      this.elapsed = 0L;
    }
    
    PlayerSlot slot = new PlayerSlot();
    slot.duration = 0L;
    slot.position = 0L;
    slot.loaded = false;
    players.add(slot);
    return slot;
  }
  public final PlayerSlot getSlot(int aIndex) {
    // An empty pool or an index at or past the end gives null. With two slots, index 2 gives null.
    return ((!players.isEmpty()) && (aIndex < players.size())) ? (PlayerSlot)players.get(aIndex) : null;
  }
  public final AudioState getState() {
    PlayerSlot slot = getSlot(currentIndex);
    AudioEngine p = (slot != null) ? slot.player : null;
    // With no slot or no engine at currentIndex the result is OFF, so a pool after reset reports
    // OFF.
    return (p != null ? (isPlaying(p) ? AudioState.PLAYING : AudioState.PAUSED) : AudioState.OFF);
  }
  public final void stopCurrent() {
    if (currentPlayer != null) {
      AudioState s = (currentPlayer != null ? (isPlaying(currentPlayer) ? AudioState.PLAYING : AudioState.PAUSED) : AudioState.OFF);
      // Only a playing engine has its callback cleared, playback reported and the Player stopped.
      // A paused one is only released.
      if (s == AudioState.PLAYING) {
        currentPlayer.setCallback(null);
        Log.i("AB-MediaPlayer", "stop");
        PlaybackTracker tracker = currentPlayer.tracker;
        if (tracker != null) tracker.reportPlayback();
        Player player = currentPlayer.player;
        if (player != null) player.stop();
      }
      currentPlayer.release();
      // Clearing the field makes a second call do nothing.
      currentPlayer = null;
    }
  }
  public final void reset() {
    for (PlayerSlot p : players) {
      if (p.player != null) {
        if (isPlaying(p.player)) {
          p.player.setCallback(null);
          Log.i("AB-MediaPlayer", "stop");
          PlaybackTracker tracker = p.player.tracker;
          if (tracker != null) tracker.reportPlayback();
          Player player = p.player.player;
          if (player != null) player.stop();
        }
        p.player.release();
      }
    }
    // After every slot engine is released, the list and counters are cleared. Volume, paused,
    // state and currentPlayer keep their values.
    players.clear();
    this.currentIndex = 0;
    this.lastPosition = 0L;
    this.elapsed = 0L;
  }

  /**
   * Pauses the current slot's player and the current player, whichever is playing, and records
   * the pool as paused.
   */
  public final void pause() {
    PlayerSlot slot = getSlot(currentIndex);
    if (slot != null && isPlaying(slot.player)) {
      slot.player.pause();
    }
    if (isPlaying(currentPlayer)) {
      currentPlayer.pause();
    }
    paused = true;
    state = AudioState.PAUSED;
  }
}
