/*
 * Routes audio engine, seek bar, download, dialog and reading-plan callbacks back to an
 * AudioPlayerFragment. The `kind` fixed at construction chooses behaviour in the methods that
 * switch on it, and the other methods ignore it. onItemPlayed creates a fresh AudioEngine with a
 * kind 3 listener, makes it the pool's current player, clears the "background-audio-file-prepared"
 * flag and starts preparing the item. The default onCompletion path releases that engine and drops
 * it from the pool. Kind 2 instances track players held in pool slots, and kinds 5 and 6 turn
 * seek-bar changes straight into seeks.
 */
package app.reader;

import app.feed.TaggedCallback;
import app.media.AudioCompletionListener;
import app.media.AudioEngine;
import app.media.AudioPreparedListener;
import app.media.AudioState;
import app.media2.MediaItem2;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.captions.DialogButton;
import app.ui.MessageDialogListener;
import app.ui3.RepeatButtonListener;
import app.ui5.CompletionListener;
import app.ui5.ItemActionListener;
import app.ui5.SeekBar;
import app.ui5.SeekListener;
import app.util3.BookEntry;
import app.util3.Translator;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.download.DownloadTask;

import java.util.ArrayList;

public final class PlaybackListener implements ItemActionListener, AudioPreparedListener, app.media.AudioEventListener, SeekListener, CompletionListener, AudioCompletionListener, app.media2.ItemActionListener, MessageDialogListener, RepeatButtonListener {
    /**
     * Only kind 10 reacts to download events, only kind 2 gets the slot-based completion, and only
     * 5 or 6 seek directly on progress changes.
     */
    public final int kind;
    public final AudioPlayerFragment host;

    public PlaybackListener(AudioPlayerFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    private final void onDownloadQueued(DownloadTask task) {
    }

    private final void onDownloadCanceled(DownloadTask task) {
    }

    @Override
    public void onPlanShared(BookEntry entry) {
        switch (kind) {
            case 10:
                host.refreshActivityUi();
                host.updateAudioButtons(AudioState.PAUSED);
                break;
            default: {
                host.refreshActivityUi();
                host.updateAudioButtons(AudioState.PAUSED);
            }
        }
    }

    @Override
    public void onPlanDeleted(BookEntry entry) {
        switch (kind) {
            case 10:
                AudioPlayerFragment.handleProgress(host, entry);
                break;
            default:
                AudioPlayerFragment.handleProgress(host, entry);
        }
    }

    @Override
    public void onPlanEdited(BookEntry entry) {
        switch (kind) {
            case 10:
                host.setOrientationOnUi(entry.progress);
                break;
            default: {
                int offset = entry.currentWeight;
                // weight must be non-zero. With progress 300, weight 100 and currentWeight 2, the
                // UI receives 5, while kind 10 passes progress through unchanged.
                int progress = entry.progress / entry.weight + offset;
                host.setOrientationOnUi(progress);
            }
        }
    }

    @Override
    public void onItemClicked(MediaItem2 item) {
    }

    @Override
    public void onCheckboxChanged(boolean loading) {
    }

    @Override
    public void onItemLongClicked(MediaItem2 item) {
        // A long click plays the item the same way a normal play does.
        this.onItemPlayed(item);
    }

    @Override
    public void onPlanOpened(BookEntry entry) {
        switch (kind) {
            case 10:
                host.refreshActivityUi();
                host.updateAudioButtons(AudioState.PAUSED);
                break;
            default: {
                host.refreshActivityUi();
                host.updateAudioButtons(AudioState.PAUSED);
            }
        }
    }

    @Override
    public void onPrepared(AudioEngine engine) {
        BaseReaderFragment fragment = host;
        PlayerPool pool = fragment.getAppSettings();
        PlayerSlot slot;
        if (pool != null) {
            // The slot comes from the pool's current index. With no pool or no slot, nothing is
            // adjusted and no follow-up engine is started.
            slot = pool.getSlot(pool.currentIndex);
        } else {
            slot = null;
        }

        if (slot != null) {
            slot.updateDuration();
            long current = engine.getPosition();
            // Skip the part that has already been played by the previous slot.
            long offset = Math.max(0L, current - slot.position);
            // The seek and the cut to elapsed happen only when the offset lies strictly between 0
            // and the current position. For example, current 9000 with slot position 4000 gives
            // 5000.
            if (offset > 0L && offset < current) {
                AudioPlayerFragment.seekPlayer(slot.player, offset);
                pool.elapsed -= offset;
            }

            // The engine returned by getSearchFilter is started only after the current slot has
            // been handled.
            AudioEngine next = fragment.getSearchFilter();
            if (next != null) {
                next.play();
            }
        }

    }

    @Override
    public void onReadingSelected(DownloadTask task) {
        switch (kind) {
            case 10: {
                host.refreshActivityUi();
                host.updateAudioButtons(AudioState.PAUSED);
                // Only kind 10 reports this failure, and the buttons are reset to paused before
                // the message appears.
                host.showError(Translator.INSTANCE.translate("Audio_Fail_DBT_Location"));
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onButtonClicked(DialogButton button) {
        // Only a cancel press has an effect; other dialog buttons are ignored.
        if (button == DialogButton.CANCEL) {
            host.refreshActivityUi();
            host.getCacheStore();
        }
    }

    @Override
    public void onReadingChanged(DownloadTask task) {
        switch (kind) {
            case 10: {
                AudioPlayerFragment fragment = host;
                ReaderSession session = fragment.readerState;
                MediaItem2 fallback = null;
                Section section;
                if (session != null) {
                    section = session.currentPosition;
                } else {
                    section = null;
                }

                // The finished download is accepted only when it belongs to the open document and
                // the current section's chapter. In that case the "audio-download-needed" flag is
                // cleared before the file is handed on.
                if (task.document == fragment.getLibraryStore() && section != null && task.chapter == section.level) {
                    fragment.getAudioStore().putBoolean("audio-download-needed", false);
                    MediaItem2 item = task.audioItem;
                    fragment.onFileFound(item != null ? item : fallback);
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress) {
        switch (this.kind) {
            case 5:
                host.seekToProgress(progress);
                break;
            case 6:
                host.seekToProgress(progress);
                break;
            default: {
                AudioPlayerFragment fragment = host;
                BookPosition state = fragment.buildPlayerState();
                BookDocument document = (BookDocument) state.document;
                Section current = (Section) state.section;
                // The bar position scales the total duration. A total of 600000 with progress 25
                // and max 100 gives 150000, which pageForTime and findPage turn into a section.
                Section target = document.findPage(document.pageForTime(document.getTotalDuration() * progress / seekBar.getMax()));
                // Sections are compared by reference, and playback is paused and moved only when
                // the page actually changes.
                if (target != current) {
                    fragment.pausePlayback2();
                    fragment.selectVerse(target);
                    fragment.showCurrentPage(false);
                    fragment.updateAudioButtons(AudioState.PAUSED);
                }
            }
        }
    }

    @Override
    public void onItemMoved(MediaItem2 item) {
        AudioPlayerFragment fragment = host;
        // A download is requested only while the controls are not showing.
        if (!fragment.isControlsShowing()) {
            fragment.requestAudioDownload(item);
        }
    }

    @Override
    public void onCompletion(AudioEngine engine) {
        switch (kind) {
            case 2: {
                AudioPlayerFragment fragment = host;
                PlayerPool pool = fragment.getAppSettings();
                if (pool != null) {
                    ArrayList players = pool.players;
                    int size = players.size();
                    int index = 0;
                    PlayerSlot slot;
                    // Finds the slot whose player is this engine. An empty list, or one with no
                    // match, leaves slot null.
                    do {
                        if (index >= size) {
                            slot = null;
                            break;
                        }
                        Object o = players.get(index);
                        index++;
                        slot = (PlayerSlot) o;
                    } while (slot.player != engine);

                    if (slot != null) {
                        // Readiness is captured before the slot loses its player, and playback
                        // advances only for a slot that was ready.
                        boolean ready = slot.isReady();
                        slot.player = null;
                        engine.release();
                        if (ready) {
                            fragment.advancePlayback();
                        }
                    }
                } else {
                    // Without a pool the engine is still released.
                    engine.release();
                }
                break;
            }
            default: {
                engine.release();
                BaseReaderFragment fragment = host;
                PlayerPool pool = fragment.getAppSettings();
                if (pool != null) {
                    pool.currentPlayer = null;
                }

                fragment.getConfig().featureFlags.getBoolean("background-audio-file-prepared", false);
            }
        }
    }

    @Override
    public void onComplete() {
        AudioPlayerFragment fragment = host;
        PlayerPool pool = fragment.getAppSettings();
        PlayerSlot slot;
        if (pool != null) {
            slot = pool.getSlot(pool.currentIndex);
        } else {
            slot = null;
        }

        // The current slot is played only when it is ready; the queued item is cleared in every
        // case.
        if (slot != null && slot.isReady()) {
            fragment.playFromRequest(slot);
        }

        fragment.setQueuedItem(null);
    }

    @Override
    public void onItemPlayed(MediaItem2 item) {
        AudioPlayerFragment fragment = host;
        AudioEngine engine = new AudioEngine(fragment.getContext());
        engine.setListener(new PlaybackListener(fragment, 3));
        PlayerPool pool = fragment.getAppSettings();
        if (pool != null) {
            pool.currentPlayer = engine;
        }

        // Preparation of this engine reports through a TaggedCallback that carries this listener
        // and the item.
        engine.onPrepared = new TaggedCallback(11, this, item, false);
        fragment.getConfig().featureFlags.putBoolean("background-audio-file-prepared", false);
        fragment.prepareAudio(item.settings, engine);
    }

    public void onItemMessage(String message) {
    }

    /**
     * Kinds 2 (a pooled player) and 3 (the current player), attached again on resume: when a
     * player starts or stops, the buttons follow the audio state.
     */
    @Override
    public void onAudioEvent(AudioEngine engine) {
        host.updateAudioState();
    }
}
