/*
 * Provides one class whose behaviour is chosen by the mode each constructor sets, with three
 * untyped slots (payload, extra, owner) that hold different objects in each mode. The roles are a
 * Retrofit callback that downloads and parses a feed, audio listeners that position playback once
 * a file is prepared, a video-export callback that shares the result, image helpers that sniff a
 * type and decode a bitmap from a buffer, stream or file descriptor, a drawable transform, a keyed
 * cache of weak entries with release notification, a tagged-node printer and a string-list editor.
 * Every method casts the slots to the types it expects. An instance therefore serves only the
 * methods that match the constructor that built it, and any other method fails with
 * ClassCastException or NullPointerException.
 */
package app.feed;

import app.annotation.Annotation;
import app.arcade.GameTask;
import app.buffer.BufferTransform;
import app.buffer.CopyingTransform;
import app.util.LazyDiskCacheProvider;
import app.feed2.Channel;
import app.feed2.FeedListener;
import app.feed2.ItemList;
import app.feed2.ParserFactory;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import app.main.BaseReaderActivity2;
import app.markup2.ResourceTranscoder;
import app.media.AudioEngine;
import app.network.AppUtils;
import app.media.AudioEventListener;
import app.media.AudioPreparedListener;
import app.media.LoadCallback;
import app.media2.MediaItem2;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.quiz.Answer;
import app.quiz.QuizQuestion;
import app.reader.AudioPlayerFragment;
import app.reader.BaseReaderFragment;
import app.reader.ChapterFragment;
import app.reader.NoteEditFragment;
import app.reader.BookPosition;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.PlaybackState;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.ui4.FileManager;
import app.ui5.CompletionListener;
import app.ui5.SeekBar;
import app.util.LimitedInputStream;
import app.util3.StringUtils;
import app.util3.Translator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.Preconditions;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import writer.AudioCallback;
import writer.BookListCallback;
import writer.CacheEntry;
import writer.CleanupThreadFactory;
import com.bumptech.glide.load.engine.Resource;
import writer.EngineResource;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ResourceTask implements Callback, AudioPreparedListener, AudioEventListener, LoadCallback, BufferTransform {
    // Selects which of the merged behaviours this instance provides
    public final int mode;
    public Object payload;
    public Object extra;
    public Object owner;

    /**
     * Leaves all three slots null, so only methods that tolerate null slots still work, such as
     * getItems and replaceEntry, which create the list on first use, and the logging callbacks.
     */
    public ResourceTask(int i) {
        this.mode = i;
    }

    private final void emptyHook() {
    }

    private final void emptyCallback() {
    }

    /**
     * Bitmap drawables are wrapped in a BitmapResource taken from the pool in payload and handed
     * to the transcoder in extra. GIF drawables are passed whole to the CopyingTransform in owner.
     */
    @Override
    public Resource transform(Resource input, Options transform) {
        Drawable drawable = (Drawable) input.get();
        if (drawable instanceof BitmapDrawable) {
            return ((ResourceTranscoder) extra).transform(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), (BitmapPool) payload), transform);
        }
        if (drawable instanceof GifDrawable) {
            return ((CopyingTransform) owner).transform(input, transform);
        }
        // A drawable that is neither a bitmap nor a GIF produces null rather than an exception.
        return null;
    }

    /**
     * Mode 1 starts extra and owner as the same head node. toString begins at the head's host
     * link, so the head itself is never printed, and payload is the label printed before the
     * braces.
     */
    public ResourceTask(String str) {
        this.mode = 1;
        TaggedCallback head = new TaggedCallback(2, false);
        this.extra = head;
        this.owner = head;
        this.payload = str;
    }

    /**
     * Mode 8 keeps a map of key to CacheEntry in payload and the ReferenceQueue those entries are
     * built with in extra. It hands this instance to a GameTask on a single thread made by
     * CleanupThreadFactory; the executor is not stored.
     */
    public ResourceTask() {
        this.mode = 8;
        Executor executor = Executors.newSingleThreadExecutor(new CleanupThreadFactory());
        this.payload = new HashMap();
        this.extra = new ReferenceQueue();
        executor.execute(new GameTask(8, this));
    }

    /**
     * Mode 13 wraps a stream: the pool goes in extra, the parser list in owner and the rewinder in
     * payload. A null pool or list fails the checkNotNull call before any slot is set.
     */
    public ResourceTask(LimitedInputStream inputStream, ArrayList list, ArrayPool arrayPool) {
        super();
        this.mode = 13;
        Preconditions.checkNotNull(arrayPool, "Argument must not be null");
        this.extra = arrayPool;
        Preconditions.checkNotNull(list, "Argument must not be null");
        this.owner = list;
        this.payload = new com.bumptech.glide.load.data.ImageDataRewinder(inputStream, arrayPool);
    }

    /**
     * Mode 14 wraps a file descriptor, with a slot layout unlike mode 13: the pool goes in
     * payload, the parser list in extra and the rewinder in owner.
     */
    public ResourceTask(ParcelFileDescriptor parcelFileDescriptor, ArrayList list, ArrayPool arrayPool) {
        super();
        this.mode = 14;
        Preconditions.checkNotNull(arrayPool, "Argument must not be null");
        this.payload = arrayPool;
        Preconditions.checkNotNull(list, "Argument must not be null");
        this.extra = list;
        this.owner = new com.bumptech.glide.load.data.ImageDataRewinder(parcelFileDescriptor);
    }

    /**
     * The two generic constructors differ only in slot order: this one maps its arguments to
     * owner, payload, extra, and the next maps them to payload, extra, owner.
     */
    public ResourceTask(Object obj, Object obj2, Object obj3, int i) {
        super();
        this.mode = i;
        this.owner = obj;
        this.payload = obj2;
        this.extra = obj3;
    }

    /**
     * The boolean only picks this overload and is not stored.
     */
    public ResourceTask(Object obj, Object obj2, Object obj3, int i, boolean z) {
        super();
        this.mode = i;
        this.payload = obj;
        this.extra = obj2;
        this.owner = obj3;
    }

    public ResourceTask(BaseReaderActivity2 baseReaderActivity2) {
        super();
        this.mode = 3;
        this.payload = baseReaderActivity2;
    }

    /**
     * Mode 11 puts the audio callback in owner, the cache provider in extra and the book list
     * callback in payload.
     */
    public ResourceTask(AudioCallback audioCallback, LazyDiskCacheProvider cacheProvider, BookListCallback bookListCallback) {
        super();
        this.mode = 11;
        this.owner = audioCallback;
        this.extra = cacheProvider;
        this.payload = bookListCallback;
    }

    /**
     * Uses payload only for the log id, while extra holds the item whose exception field is its
     * player slot, and owner is the fragment. When that slot is null nothing happens, not even the
     * completion callback.
     */
    @Override
    public void onPrepared(AudioEngine engine) {
        Log.d("AB-Audio", "Find file #" + ((MediaItem2) payload).id + ": Audio file prepared");
        AudioPlayerFragment fragment = (AudioPlayerFragment) owner;
        MediaItem2 item = (MediaItem2) extra;
        PlayerSlot slot = item.exception;
        if (slot != null) {
            slot.updateDuration();
            float speed = fragment.getConfig().getSettings().getAudioSpeed();
            Player player = engine.player;
            // The speed setting is applied only when the engine reports prepared and has a player;
            // otherwise the player keeps its current parameters.
            if (engine.prepared && player != null) {
                player.setPlaybackParameters(new PlaybackParameters(speed));
            }

            PlayerPool playerPool = fragment.getAppSettings();
            // Positioning runs only for the slot the pool currently selects; other slots just
            // update their duration and then notify completion.
            if (playerPool != null && slot == playerPool.getSlot(playerPool.currentIndex)) {
                BookPosition scope = fragment.buildPlayerState();
                PlaybackState ref = BaseReaderFragment.findItem(scope.document, scope.section);
                if (ref != null) {
                    // The labelled block lets the seek-bar branch skip the label lookup with
                    // break, while the floor and pending-reference steps below still run.
                    positioning:
                    {
                        // Restore a saved seek bar position instead of jumping to a label
                        if (fragment.shouldShowSeekBar(scope)) {
                            SeekBar seekBar = fragment.seekBar;
                            // A progress of 0 counts as no saved position and falls through to the
                            // label lookup.
                            if (seekBar != null && seekBar.getProgress() > 0) {
                                fragment.seekToProgress(fragment.seekBar.getProgress());
                                break positioning;
                            }
                        }
                        if (ref.hasExtras()) {
                            ReaderSession s = fragment.getBookContext();
                            VerseLabel strong = ref.getExtras().last();
                            // When the last label's number does not exceed its chapter, e.g.
                            // number 0 and chapter 0, number is replaced by the engine duration
                            // cast from long to int, e.g. 183000.
                            if (strong.number - strong.chapter <= 0) {
                                strong.number = (int) engine.getDuration();
                            }

                            VerseLabel target = null;
                            // With a blank active book id, only single-file story documents look
                            // up a label, by section level. Otherwise the label is found by the
                            // active book id. A null target means no seek.
                            if (!StringUtils.isNotBlank(s.activeBookId)) {
                                if (BookDocument.isSingleFileStory(scope.document)) {
                                    target = ref.getExtras().findBySize(scope.section.level);
                                }
                            } else {
                                target = ref.getExtras().findItem(s.activeBookId);
                            }

                            if (target != null) {
                                engine.seekTo(target.chapter);
                            }
                        }
                    }
                    // With order 600000 and duration 450000, remaining is 150000, so that much raw
                    // audio is loaded into a new slot that starts at position 150000 and is marked
                    // loaded. Zero or negative remaining adds nothing. With no pool, loadRawAudio
                    // still runs but its engine is not stored.
                    if (!ref.isFloorUnset()) {
                        long duration = engine.getDuration();
                        long remaining = ref.order - duration;
                        if (remaining > 0) {
                            AudioEngine audioEngine = fragment.loadRawAudio(remaining);
                            PlayerPool playerPool2 = fragment.getAppSettings();
                            PlayerSlot newSlot = null;
                            if (playerPool2 != null) {
                                newSlot = playerPool2.addSlot();
                                newSlot.player = audioEngine;
                            }
                            if (newSlot != null) {
                                newSlot.position = remaining;
                                newSlot.loaded = true;
                            }
                        }
                    }
                    // A pending reference is consumed once: it is set to null whether or not a
                    // matching label was found.
                    if (StringUtils.isNotBlank(fragment.pendingReference)) {
                        VerseLabel pending = ref.getExtras().findItem(fragment.pendingReference);
                        if (pending != null) {
                            fragment.clearPendingSegment();
                            fragment.showSegment(fragment.getSearchFilter(), pending);
                        }
                        fragment.pendingReference = null;
                    }
                }
            }
            // Completion fires for every item with a non-null slot, whether or not that slot is
            // the current one.
            CompletionListener source = item.source;
            if (source != null) {
                source.onComplete();
            }
        }
    }

    /**
     * Transport failures report the Throwable's message, which may be null, to the listener in
     * payload for the channel in extra.
     */
    @Override
    public void onFailure(Call call, Throwable e) {
        Log.i("AB-FeedManager", "Failed to download feed: " + e.getMessage());
        ((FeedListener) payload).onFeedFailed((Channel) extra, e.getMessage());
    }

    /**
     * Mode 3: payload is the activity. The modified date is put in the bundle only when the
     * annotation has one.
     */
    public void openNoteEditor(Annotation annotation) {
        BaseReaderActivity2 activity = (BaseReaderActivity2) payload;
        NoteEditFragment fragment = new NoteEditFragment();
        ScriptureReference reference = annotation.reference;
        Bundle bundle = new Bundle();
        bundle.putString("bc", reference.prefix);
        bundle.putString("book", reference.book);
        bundle.putInt("chapter", reference.startChapter);
        bundle.putString("section-id", annotation.section);
        if (annotation.hasDate()) {
            bundle.putLong("date-modified", annotation.date.getTime());
        }
        bundle.putString("text", annotation.text);
        bundle.putBoolean("is-new-note", false);
        fragment.setArguments(bundle);
        activity.showPage(fragment, "Annotation_Note");
        // The page id is set after showPage and before onPageRefresh, so the refresh runs with the
        // new value.
        activity.currentPage = 64;
        activity.onPageRefresh();
    }

    /**
     * Only mode 1 has custom text; every other mode falls back to Object's identity string.
     */
    @Override
    public String toString() {
        if (this.mode != 1) {
            return super.toString();
        }
        StringBuilder sb = new StringBuilder(32);
        sb.append((String) this.payload);
        sb.append('{');
        TaggedCallback tri = (TaggedCallback) ((TaggedCallback) this.extra).host;
        String str = "";
        // Prints nodes along their host links until a null link, putting ", " before every node
        // but the first, e.g. "name{a, null, [1, 2]}".
        while (tri != null) {
            Object obj = tri.payload;
            sb.append(str);
            // An int[]{1, 2} is wrapped so deepToString gives "[[1, 2]]", and dropping the first
            // and last characters leaves "[1, 2]"; nested arrays are expanded the same way.
            if (obj != null && obj.getClass().isArray()) {
                String arrayText = Arrays.deepToString(new Object[]{obj});
                sb.append(arrayText, 1, arrayText.length() - 1);
            } else {
                sb.append(obj);
            }
            tri = (TaggedCallback) tri.host;
            str = ", ";
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Acts only on the first occurrence of from. If to is blank or already listed, that entry is
     * removed instead of renamed, so replacing a with b in [a, b] gives [b] and no duplicate.
     */
    public void replaceEntry(String from, String to) {
        ArrayList<String> list = (ArrayList<String>) getItems();
        int index;
        index = list.indexOf(from);

        if (index >= 0) {
            if (StringUtils.isNotBlank(to) && !list.contains(to)) {
                list.set(index, to);
            } else {
                list.remove(index);
            }
        }
        // owner follows the rename whenever it equals from, even when from was not in the list,
        // and becomes to even if to is blank or null.
        if (StringUtils.isNotBlank(from)) {

            if (from.equals(owner)) {
                owner = to;
            }
        }
    }

    /**
     * Mode 12 decodes the ByteBuffer in payload and mode 13 the buffered stream inside the
     * rewinder in payload. Any other mode decodes the file descriptor from the rewinder in owner.
     */
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
        int index = mode;
        if (index != 12) {
            if (index != 13) {
                FileDescriptor fd = ((com.bumptech.glide.load.data.ImageDataRewinder) owner).e().getFileDescriptor();
                return BitmapFactory.decodeFileDescriptor(fd, null, options);
            } else {
                RecyclableBufferedInputStream inputStream = (RecyclableBufferedInputStream) ((com.bumptech.glide.load.data.ImageDataRewinder) payload).c;
                // reset returns the buffered stream to its mark, so bytes read earlier, for
                // example during type sniffing, are read again by the decoder.
                inputStream.reset();
                return BitmapFactory.decodeStream(inputStream, null, options);
            }
        } else {
            ByteBuffer buffer = ByteBufferUtil.rewind((ByteBuffer) payload);
            return BitmapFactory.decodeStream(ByteBufferUtil.toStream(buffer), null, options);
        }
    }

    /**
     * The parser list sits in extra for mode 12, in owner for mode 13 and in extra again for the
     * file-descriptor path.
     */
    public ImageHeaderParser.ImageType getImageType() throws IOException {
        int index = mode;
        if (index != 12) {
            int i = 0;
            if (index != 13) {
                List list = (List) this.extra;
                int size = list.size();
                // Each parser gets a fresh stream over the same descriptor, in list order, and the
                // first answer other than UNKNOWN wins. An empty list gives UNKNOWN.
                while (i < size) {
                    ImageHeaderParser parser = (ImageHeaderParser) list.get(i);
                    RecyclableBufferedInputStream inputStream = null;
                    try {

                        inputStream = new RecyclableBufferedInputStream(new FileInputStream(((com.bumptech.glide.load.data.ImageDataRewinder) owner).e().getFileDescriptor()), (ArrayPool) payload);
                        ImageHeaderParser.ImageType type = parser.getType(inputStream);
                        if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                            return type;
                        }
                        // The counter advances only after a parser returns normally. An
                        // IOException ends the loop and propagates, but the finally block still
                        // runs first.
                        i++;
                    } finally {
                        if (inputStream != null) {
                            inputStream.release();
                        }
                        ((com.bumptech.glide.load.data.ImageDataRewinder) owner).e();
                    }
                }
                return ImageHeaderParser.ImageType.UNKNOWN;
            } else {
                RecyclableBufferedInputStream inputStream = (RecyclableBufferedInputStream) ((com.bumptech.glide.load.data.ImageDataRewinder) payload).c;
                inputStream.reset();
                return com.bumptech.glide.load.ImageHeaderParserUtils.getType((List) owner, inputStream, (ArrayPool) extra);
            }
        } else {
            ByteBuffer buffer = ByteBufferUtil.rewind((ByteBuffer) payload);
            List list2 = (List) extra;
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(list2, buffer);
        }
    }

    /**
     * Uses owner as the FeedManager, payload as the listener and extra as the channel, matching
     * the four-argument generic constructor.
     */
    @Override
    public void onResponse(Call call, Response response) {
        FeedManager feedManager = (FeedManager) owner;
        FeedListener feedListener = (FeedListener) payload;
        Channel channel = (Channel) extra;

        try {
            // Retrofit's isSuccessful covers only 2xx codes, so 304 has to be checked first or it
            // would be reported as a failure.
            if (response.code() == 304) {
                Log.i("AB-FeedManager", "Feed has not changed since last fetch.");
                feedListener.onFeedUnchanged(channel);
                return;
            }

            if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body into memory before anything is parsed.
                String str = ((ResponseBody) response.body()).string();

                // The ETag and Last-Modified values are stored in imageLink and language, null
                // when absent. Because they are set before parsing, a parse error leaves the new
                // header values with the old items.
                String etag = response.headers().get("ETag");
                channel.imageLink = etag;
                Log.i("AB-FeedManager", "Feed Etag: " + (etag != null ? etag : "<none>"));

                String lastModified = response.headers().get("Last-Modified");
                channel.language = lastModified;
                Log.i("AB-FeedManager", "Feed Last Modified: " + (lastModified != null ? lastModified : "<none>"));

                // The new copy is parsed apart and then replaces the items of the last fetch or
                // load, so two fetches at once (the startup worker's and the feed page's) don't
                // both add to one list, nor change a list another is saving.
                Channel parsed = new Channel();
                parsed.items = new ItemList();
                ParserFactory parser = new ParserFactory(0);
                parser.source = parsed;
                parser.parse(str);
                channel.items = parsed.items;
                channel.copyright = parsed.copyright;
                Log.i("AB-FeedManager", "Feed downloaded successfully");

                // The continuation receives this callback, the channel, the listener and the raw
                // feed text, and runs after the images are fetched.
                FeedManager.downloadFeedImages(feedManager, channel, new BackgroundTask(this, channel, feedListener, str, 0));
            } else {
                Log.i("AB-FeedManager", "Failed to fetch RSS feed: HTTP " + response.code());
                // Non-2xx codes are reported as text such as "HTTP 500".
                feedListener.onFeedFailed(channel, "HTTP " + response.code());
            }
        } catch (Exception e) {
            Log.i("AB-FeedManager", "Failed to download feed: " + e.getMessage());
            feedListener.onFeedFailed(channel, e.getMessage());
        }
    }

    @Override
    public void onFailure() {
        ((AudioPlayerFragment) owner).dismissLoadingDialog();
    }

    /**
     * Creates the list on first use and returns the live list, so changes the caller makes, as
     * replaceEntry does, change the stored list.
     */
    public List getItems() {
        if (((ArrayList) extra) == null) {

            extra = new ArrayList();
        }
        return (ArrayList) extra;
    }

    /**
     * Ignores the engine and forwards the question in payload and the answer in extra to the
     * fragment in owner.
     */
    @Override
    public void onAudioEvent(AudioEngine engine) {
        ((ChapterFragment) owner).afterAnswer((QuizQuestion) payload, (Answer) extra);
    }

    @Override
    public void onProgress(int percent) {
        Log.d("Video", "Encoding... " + percent);
    }

    public void onEvent(String str) {
    }

    /**
     * payload is the path of the exported video and extra its reference. The loading dialog is
     * dismissed before sharing starts.
     */
    @Override
    public void onSuccess() {
        AudioPlayerFragment fragment = (AudioPlayerFragment) owner;
        fragment.dismissLoadingDialog();
        String str = (String) payload;

        ScriptureReference reference = (ScriptureReference) extra;
        ChapterShareManager shareManager = new ChapterShareManager(fragment.getActivity(), fragment.getAppStore());

        fragment.trackShareContent("text-video", reference);

        ReaderSession session = fragment.getBookContext();
        String shareMessage = session.getShareText(reference);

        // From Android Q on, the video is copied to MediaStore, the temporary file is deleted once
        // copied, and the MediaStore uri is shared; earlier versions share a uri for the file itself.
        if (FileManager.isAndroidQOrLater()) {
            String fileName = fragment.buildFileBaseName(reference) + ".mp4";
            String joinPath = AppUtils.joinPath(FileManager.getMediaFolder(fileName), fragment.getBookContext().getDefaultValue());
            Uri uri = fragment.getFileHelper().copyToMediaStore(str, joinPath, fileName);
            // If the copy to MediaStore returns null, the temporary file is kept and its own uri
            // is shared instead.
            if (uri != null) {
                AppUtils.deleteFile(str);
            } else {
                uri = shareManager.getStorage().getFileUri(new File(str));
            }
            shareManager.shareStream(Translator.INSTANCE.translate("Share_Video"), uri, shareMessage, "video/*", 906);
            return;
        }

        shareManager.shareStream(Translator.INSTANCE.translate("Share_Video"),
                shareManager.getStorage().getFileUri(new File(str)),
                shareMessage,
                "video/*",
                906);
    }

    /**
     * Synchronized with onResourceCleared, so map updates from both methods never interleave.
     */
    public synchronized void cacheResource(Key key, EngineResource engineResource) {
        CacheEntry resourceWeakReference = new CacheEntry(key, engineResource, (ReferenceQueue) this.extra);
        CacheEntry oldEntry = (CacheEntry) ((HashMap) this.payload).put(key, resourceWeakReference);
        if (oldEntry != null) {
            // Nulling the replaced entry's resource makes onResourceCleared return early for it
            // instead of reporting a release.
            oldEntry.resource = null;
            oldEntry.clear();
        }
    }

    /**
     * Removes the key under the lock. It stops there if the entry is not cacheable or has no
     * resource, so neither case notifies the callback.
     */
    public void onResourceCleared(CacheEntry cacheEntry) {
        Resource resource;
        synchronized (this) {
            ((HashMap) payload).remove(cacheEntry.key);
            if (!cacheEntry.cacheable) {
                return;
            }
            // The resource is copied into a local inside the lock so the notification can use it
            // after the lock is released.
            resource = cacheEntry.resource;
            if (resource == null) {
                return;
            }
        }
        // The listener is notified outside the lock
        EngineResource engineResource = new EngineResource(resource, true, false, cacheEntry.key, (AudioCallback) owner);
        ((AudioCallback) owner).onResourceReleased(cacheEntry.key, engineResource);
    }
}
