package app.media;

import app.reader.PlaybackTracker;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A player for one piece of audio: an ExoPlayer with the listeners, the analytics tracker and the
 * title, subtitle and album that the reader, the player pool and the media notification read.
 * The player is built on the calling thread's looper (the main looper when it has none), so the
 * engine is driven from that thread.
 */
@OptIn(markerClass = UnstableApi.class)
public final class AudioEngine implements Player.Listener {
    public ExoPlayer player;
    // True once the player has reached the ready state for its media
    public boolean prepared;
    // The main audio of a chapter, as against a background or silent track
    public boolean primary;
    // A silent placeholder track; no analytics are sent for it
    public boolean silent;
    public int priority;
    public PlaybackTracker tracker;
    public String title;
    public String subtitle;
    public String album;
    public AudioPreparedListener onPrepared;
    public AudioCompletionListener completionListener;
    public AudioEventListener callback;
    public final ArrayList<AudioEventListener> callbacks = new ArrayList<>();
    /**
     * Told, like the callbacks, when the playing state changes; it follows the position while the
     * engine plays (PositionListener).
     */
    public AudioEventListener positionListener;
    /** The reader settings the engine was created under. */
    public app.captions.SettingsList settings;
    /** The id the player reports its media under (an AudioItem's kind). */
    public String mediaId;

    public AudioEngine(Context context) {
        this.player = new ExoPlayer.Builder(context).build();
        this.player.addListener(this);
    }

    public final void setPreparedListener(AudioPreparedListener listener) {
        this.onPrepared = listener;
    }

    public final void setCompletionListener(AudioCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Attaches one listener for both the prepared and the completion event.
     */
    public final <T extends AudioPreparedListener & AudioCompletionListener> void setListener(T listener) {
        this.onPrepared = listener;
        this.completionListener = listener;
    }

    /**
     * Replaces every state callback by this one; null detaches them all.
     */
    public final void setCallback(AudioEventListener listener) {
        this.callbacks.clear();
        this.callback = listener;
    }

    public final void addCallback(AudioEventListener listener) {
        if (listener != null && !this.callbacks.contains(listener)) {
            this.callbacks.add(listener);
        }
    }

    /**
     * Queues an asset for playing. Returns false when the asset can't be opened.
     */
    public final boolean load(AssetManager assets, String path) {
        if (this.player == null || path == null) {
            return false;
        }
        try {
            InputStream in = assets.open(path);
            in.close();
        } catch (IOException e) {
            Log.e("AB-Audio", "Audio asset not found: " + path);
            return false;
        }
        this.player.addMediaItem(MediaItem.fromUri(Uri.parse("asset:///" + path)));
        return true;
    }

    /**
     * Queues the file at the path (an asset path, a file path or a URI) and prepares it.
     */
    public final void prepare(Context context, String path) {
        if (this.player == null || path == null) {
            return;
        }
        if (path.contains("://")) {
            this.player.addMediaItem(MediaItem.fromUri(Uri.parse(path)));
        } else if (path.startsWith("/")) {
            this.player.addMediaItem(MediaItem.fromUri(Uri.parse("file://" + path)));
        } else if (!load(context.getAssets(), path)) {
            return;
        }
        prepare();
    }

    public final void prepare() {
        if (this.player != null) {
            this.player.prepare();
        }
    }

    /**
     * Whether media has been queued, so that the engine can be prepared and played.
     */
    public final boolean isReady() {
        return this.player != null && this.player.getMediaItemCount() > 0;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void play() {
        ExoPlayer p = this.player;
        if (p == null) {
            return;
        }
        if (p.getPlaybackState() == Player.STATE_IDLE) {
            p.prepare();
        }
        // A play that ended starts again from the beginning.
        if (p.getPlaybackState() == Player.STATE_ENDED) {
            p.seekTo(0L);
        }
        PlaybackTracker t = this.tracker;
        if (t != null && t.playStartMillis == 0L) {
            t.playStartMillis = Calendar.getInstance().getTimeInMillis();
        }
        p.play();
    }

    public final void pause() {
        if (this.player != null) {
            this.player.pause();
        }
        PlaybackTracker t = this.tracker;
        if (t != null && t.playStartMillis != 0L) {
            t.reportPlayback();
        }
    }

    public final void seekTo(long positionMs) {
        if (this.player != null) {
            this.player.seekTo(Math.max(0L, positionMs));
        }
    }

    /**
     * The play position in milliseconds; 0 without a player.
     */
    public final long getPosition() {
        return this.player != null ? this.player.getCurrentPosition() : 0L;
    }

    /**
     * The length of the media in milliseconds; 0 while it isn't known.
     */
    public final long getDuration() {
        if (this.player == null) {
            return 0L;
        }
        long duration = this.player.getDuration();
        return duration == C.TIME_UNSET ? 0L : duration;
    }

    public final boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }

    /**
     * Volume 0-100.
     */
    public final void setVolume(int volume) {
        if (this.player != null) {
            this.player.setVolume(Math.max(0, Math.min(100, volume)) / 100.0f);
        }
    }

    public final void release() {
        ExoPlayer p = this.player;
        this.player = null;
        this.prepared = false;
        if (p != null) {
            p.removeListener(this);
            p.release();
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            if (!this.prepared) {
                this.prepared = true;
                AudioPreparedListener listener = this.onPrepared;
                if (listener != null) {
                    listener.onPrepared(this);
                }
            }
        } else if (playbackState == Player.STATE_ENDED) {
            PlaybackTracker t = this.tracker;
            if (t != null && t.playStartMillis != 0L) {
                t.reportPlayback();
            }
            AudioCompletionListener listener = this.completionListener;
            if (listener != null) {
                listener.onCompletion(this);
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        AudioEventListener listener = this.callback;
        if (listener != null) {
            listener.onAudioEvent(this);
        }
        for (AudioEventListener l : new ArrayList<>(this.callbacks)) {
            l.onAudioEvent(this);
        }
        AudioEventListener positionListener = this.positionListener;
        if (positionListener != null) {
            positionListener.onAudioEvent(this);
        }
    }

    /**
     * Tells the state listeners (callback, callbacks and positionListener) the engine's current
     * state again, as a change of playing state does.
     */
    public final void update() {
        onIsPlayingChanged(isPlaying());
    }
}
