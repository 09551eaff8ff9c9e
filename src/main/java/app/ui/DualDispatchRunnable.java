/*
 * Defers actions that need both a target and one argument. The constructor takes target, argument
 * and then tag, an order unlike DispatchRunnable's, and run() switches on the tag, casting both
 * objects to the types that case expects. The cases cover UI updates for audio, chapters and
 * search results, the picker's loading and selection, audio clip extraction and video composition,
 * and forwarding to callbacks of media, database and window libraries. Tag 6 hands a chosen book
 * to the layout fragment and posts DispatchRunnable tag 8 to apply it. Tags 7 and 8 each finish
 * one of the picker's two list loads and then call loadData.
 */
package app.ui;

import app.reader.DownloadedFileSaver;
import app.reader.SearchFragment;
import app.reader.SearchHost;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterRequestCallback;
import app.reader.ChapterFragment;
import app.reader2.ReferenceWithText;
import app.reader2.BookModel;
import app.ui4.BaseActivity;
import app.media.AudioState;
import app.media2.MediaItem2;
import app.main.DataManager;
import app.main.BaseReaderActivity2;
import app.html.SearchResultRenderer;
import app.html.PaneMode;
import app.books.export.LanguagePickerFragment;
import app.books.export.BibleListCallback;
import app.books.export.LoadCallback;
import app.books.export.LayoutTabsFragment;
import app.books.export.LayoutPagerAdapter;
import app.reader.LayoutListener;
import app.network2.ApiRequestBuilder;
import app.media3.MediaComposer;
import app.feed.ResourceTask;
import app.util3.StringUtils;
import app.video.ComposeRequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DispatchQueue;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.PlayerView;
import androidx.room.MultiInstanceInvalidationClient;
import androidx.room.TransactionExecutor;
import androidx.window.embedding.ExtensionEmbeddingBackend;
import androidx.window.layout.SidecarWindowBackend;
import androidx.window.layout.WindowLayoutInfo;

import java.io.File;
import java.util.ArrayList;

/** Runs one of several deferred actions on a target with one argument, chosen by {@code tag}. */
public final class DualDispatchRunnable implements Runnable{
    public final int tag;
    public final Object target;
    /**
     * Passed as the single argument of the chosen action and cast in that case; its expected type
     * differs per tag.
     */
    public final Object argument;

    /**
     * Parameter order is target, argument, tag, the reverse placement of tag compared with
     * DispatchRunnable.
     */
    public DualDispatchRunnable(Object target, Object argument, int tag) {
        this.tag = tag;
        this.target = target;
        this.argument = argument;
    }

    @Override

    public final void run() {
        switch (this.tag) {
            case 0:
            {
                BaseActivity activity = (BaseActivity) target;
                // The confirm dialog gets an empty title and the argument as its message.
                activity.showConfirm("", (String) argument, null);
                return;
            }
            case 1:
            {
                AudioPlayerFragment fragment = (AudioPlayerFragment) this.target;
                fragment.updateAudioButtons((AudioState) argument);
                return;
            }
            case 2:
            {
                AudioPlayerFragment fragment = (AudioPlayerFragment) this.target;
                fragment.onFileFound((MediaItem2) argument);
                return;
            }
            case 3: {
                ChapterFragment fragment = (ChapterFragment) ((ChapterRequestCallback) this.target).target;
                String key = (String) argument;
                // A result whose key no longer matches the pending one is stale and ignored. For
                // example, if a chapter request for key A is superseded by B, the callback
                // carrying A leaves the page unchanged.
                if (key.equals(fragment.pendingKey)) {
                    fragment.pendingKey = null;
                    fragment.pendingResult = null;
                    fragment.displayPage();
                }
                return;
            }
            case 4: {
                SearchHost task = (SearchHost) target;
                ReferenceWithText result = (ReferenceWithText) argument;
                if (result != null) {
                    // Results go to the list adapter when one exists; otherwise they are rendered
                    // into the search fragment's web view.
                    if (task.resultsAdapter != null) {
                        task.resultsAdapter.add(result);
                        // A count of 1 means this is the first result, so the searching indicator
                        // is hidden exactly once.
                        if (task.resultsAdapter.getCount() == 1) {
                            Fragment f = ((BaseReaderActivity2) task.listener).getSupportFragmentManager()
                                    .findFragmentByTag("Search");
                            SearchFragment sf = (f != null) ? (SearchFragment) f : null;
                            if (sf != null && sf.searchingView != null)
                                sf.searchingView.setVisibility(View.GONE);
                        }
                    } else {
                        Fragment f = ((BaseReaderActivity2) task.listener).getSupportFragmentManager()
                                .findFragmentByTag("Search");
                        SearchFragment sf = (f != null) ? (SearchFragment) f : null;
                        // Without an attached web view the result is dropped, not stored in
                        // bookmarks.
                        if (sf != null && sf.webView != null) {
                            sf.getBookContext().bookmarks.add(result);
                            // The new result's position is its index in the bookmarks list, so the
                            // first result gets 0, which also hides the indicator.
                            int index = sf.getBookContext().bookmarks.size() - 1;
                            if (index == 0 && sf.searchingView != null)
                                sf.searchingView.setVisibility(View.GONE);
                            // The renderer is built once, given the asset base URL, and reused for
                            // later results.
                            if (sf.htmlBuilder == null) {
                                DataManager manager = sf.getPageCache();
                                SearchResultRenderer renderer = new SearchResultRenderer(manager.getLibrary());
                                manager.setAssetBaseUrl(renderer);
                                sf.htmlBuilder = renderer;
                            }
                            String html = sf.htmlBuilder.renderSearchResult(result, sf.getBookContext().getFirstPanelBook(), index);
                            // The html is escaped to sit inside a double-quoted script string.
                            // Backslashes are doubled first, so the backslashes added for quotes
                            // are not doubled again. For example, a"b becomes a\"b, and line
                            // breaks are removed.
                            html = html.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "").replace("\r", "");
                            String js = androidx.concurrent.futures.a_2.k("addSearchResult(\"", html, "\");");
                            sf.webView.runScript(js);
                        }
                    }
                }
                // This runs for every result, including null ones and ones that found no fragment,
                // so the status line follows the search as it moves on (the worker's own loop goes
                // on by itself and never waits for this).
                task.updateStatus(task.searchingText);
                return;
            }
            case 5: {
                LanguagePickerFragment fragment = (LanguagePickerFragment) this.target;
                String msg = (String) argument;
                // Loading is switched off before the message dialog appears.
                fragment.setLoading(false);
                fragment.showDialogOnUi("YouVersion", msg);
                return;
            }
            case 6: {
                LanguagePickerFragment fragment2 = (LanguagePickerFragment) ((BibleListCallback) this.target).fragment;
                String key = (String) argument;
                BookModel collection = fragment2.getBookContext().findBookByName(key);
                LayoutListener listener = fragment2.layoutListener;
                // Nothing happens when the name matches no book or no listener is set.
                if (listener != null && collection != null) {
                    BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
                    activity.pickerFragment = null;
                    // The picker is popped synchronously so the layout fragment is on top before
                    // the pending fields are set.
                    activity.getSupportFragmentManager().popBackStackImmediate();
                    LayoutTabsFragment fragment = activity.getLayoutFragment();
                    if (fragment != null) {
                        fragment.bookCollection = collection;
                        // The settings' pane mode is the fallback; when the adapter and pager
                        // exist, the mode of the page currently shown wins.
                        PaneMode layout = fragment.getSettings().paneMode;
                        LayoutPagerAdapter adapter = fragment.pagerAdapter;

                        if (adapter != null && fragment.viewPager != null) {
                            int currentPos = fragment.viewPager.getCurrentItem();
                            layout = adapter.getLayoutForPosition(currentPos);
                        }
                        fragment.layoutMode = layout;
                        if (fragment.viewPager != null) {
                            // Posting to the pager defers DispatchRunnable tag 8 until after this
                            // method returns, and that run clears the pending book and mode once
                            // it applies them.
                            fragment.viewPager.post(new DispatchRunnable(8, fragment));
                        }
                    }
                    // Called whenever a book was found, even if there is no layout fragment.
                    activity.onBookSelected();
                }
                return;
            }
            case 7: {
                LanguagePickerFragment fragment = ((LoadCallback) this.target).fragment;
                ApiRequestBuilder response = (ApiRequestBuilder) argument;

                // The flag is set before loadData runs, so that call already sees this list as
                // loaded.
                fragment.suggestedLoaded = true;
                fragment.fillItems(fragment.languageItems, response.languages);
                fragment.loadData();
                return;
            }
            case 8: {
                LanguagePickerFragment fragment = ((LoadCallback) this.target).fragment;
                ApiRequestBuilder response = (ApiRequestBuilder) argument;

                // The counterpart of tag 7 for the full list: its own flag is set before loadData,
                // but it reads the same languages field into bibleItems.
                fragment.allLoaded = true;
                fragment.fillItems(fragment.bibleItems, response.languages);
                fragment.loadData();
                return;
            }
            case 9:
            {
                ComposeRequest cr = (ComposeRequest) target;
                app.media.LoadCallback cb = (app.media.LoadCallback) argument;
                File inputFile = new File(cr.inputPath);
                File outputFile = new File(cr.outputPath);
                String TAG = "AB-MediaComposer";
                Log.i("AB-MediaComposer", "Extracting audio clip from: " + StringUtils.getFileName(cr.inputPath));
                Log.i(TAG, "Extract from " + ComposeRequest.formatPosition(cr.startPosition) + " to " +
                        ComposeRequest.formatPosition(cr.endPosition));

                // The three resources start as null so the finally block can release whichever
                // ones were created before a failure.
                MediaExtractor extractor = null;
                MediaCodec decoder = null;
                MediaMuxer muxer = null;
                
                try {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(inputFile.getAbsolutePath());
                    // The decoder is set up for the audio track chosen from the extractor and
                    // started before the muxer opens the output file.
                    decoder = MediaComposer.createAudioDecoder(MediaComposer.selectAudioTrack(extractor));
                    decoder.start();
                    muxer = new MediaMuxer(outputFile.getAbsolutePath(), 
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    // Clips the span from start to end position into an MPEG-4 container; the
                    // callback is passed along as well as being told the outcome below.
                    MediaComposer.trimAudioToAac(extractor, decoder, muxer, 
                        cr.startPosition, cr.endPosition, cb);
                    Log.i(TAG, "Audio clip created: " + StringUtils.getFileName(cr.outputPath));
                    outputFile.toString();
                    cb.onSuccess();
                } catch (Exception e) {
                    e.toString();
                    // Any exception during setup or trimming reports failure; success is reported
                    // only after the trim call returns.
                    cb.onFailure();
                } finally {
                    // Release runs on both paths, with null for resources never created.
                    MediaComposer.releaseAll(extractor, decoder, muxer);
                }
                return;
            }
            case 10:
            {
                // Tags 10 and 11 run the same composition and differ only in the callback type
                // that receives the result.
                MediaComposer.createVideoFromAudio((ComposeRequest) target, (ResourceTask) argument);
                return;
            }
            case 11:
            {
                MediaComposer.createVideoFromAudio((ComposeRequest) target, (DownloadedFileSaver) argument);
                return;
            }
            case 13:
            {
                ResourcesCompat.FontCallback callback = (ResourcesCompat.FontCallback) target;
                // Tags 13, 16, 22, 23, 26 to 28 and the default each make a public call on a
                // library class (12, 14, 15, 17 to 21, 24 and 25 have none: see the README).
                callback.onFontRetrieved((Typeface) argument);
                return;
            }
            case 16:
            {
                Context context = (Context) target;
                ConditionVariable conditionVariable = (ConditionVariable) argument;
                // The audio manager is fetched (and kept by AudioManagerCompat), then the waiting
                // thread is let go.
                AudioManagerCompat.getAudioManager(context);
                conditionVariable.open();
                return;
            }
            case 22:
            {
                AudioRendererEventListener.EventDispatcher dispatcher 
                    = (AudioRendererEventListener.EventDispatcher)target;
                // The argument is the name of the decoder being reported as released.
                dispatcher.decoderReleased((String) argument);
                return;
            }
            case 23:
            {
                AudioSink.Listener sinkListener = (AudioSink.Listener) target;
                sinkListener.onAudioTrackReleased((AudioSink.AudioTrackConfig) argument);
                return;
            }
            case 26:
            {
                MultiInstanceInvalidationClient client 
                = (MultiInstanceInvalidationClient) target;
                // The argument is an array of table names whose observers are notified through the
                // client's tracker.
                client.getInvalidationTracker().notifyObserversByTableNames((String[]) argument);
                return;
            }
            case 27:
            {
                Runnable command = (Runnable) target;
                // The next queued transaction is started even when this one throws.
                try {
                    command.run();
                } finally {
                    ((TransactionExecutor) argument).scheduleNext();
                }
                return;
            }
            case 28:
            {
                ExtensionEmbeddingBackend.SplitListenerWrapper wrapper 
                = (ExtensionEmbeddingBackend.SplitListenerWrapper) target;
                ArrayList list = (ArrayList) argument;
                // The list is forwarded unchanged to the wrapped callback.
                wrapper.getCallback().accept(list);
                return;
            }
            // Every tag without its own case arrives here, so such a runnable needs a sidecar
            // callback wrapper target and a WindowLayoutInfo argument.
            default: {
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper callback 
                = (SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) this.target;
                WindowLayoutInfo info = (WindowLayoutInfo) this.argument;
                callback.getCallback().accept(info);
            }
        }
    }
}
