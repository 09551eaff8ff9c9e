/*
 * Runs one of four jobs picked by action, reading its arguments from four untyped slots that the
 * creator must fill with the types that action casts to. Action 0 writes a channel's items as RSS
 * XML to the feed file, collects item image URLs with no matching file on the device, and either
 * reports completion at once or passes the list to the feed manager's image downloader. Action 1
 * streams a response body into a file, reporting progress and success or failure to the download
 * manager. Action 2 releases an audio track and notifies its listener. Any other action cancels a
 * work item on each scheduler and schedules again.
 */
package app.feed;

import app.reader.MediaQuizManager;

import app.css.StyleBuffer;
import app.feed2.Channel;
import app.feed2.FeedListener;
import app.feed2.ImageUrls;
import app.feed2.Item;
import app.feed2.LegacyParserFactory;
import app.media2.AudioDownloadManager;
import app.media2.DownloadCallback;
import app.network.AppUtils;
import app.captions.ResourceEntry;
import app.ui4.FileManager;
import app.util3.BookEntry;
import app.util3.StringUtils;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Holds the action code and its four arguments, all fixed at construction, so one instance always
 * repeats the same job.
 */
public final class BackgroundTask implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * The int comes last here, and the four objects keep their order as first to fourth.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.action = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void run() {
        // Used as the action code of the completion DispatchRunnable, whose action 0 calls
        // onFeedSaved with the channel and string.
        final int i = 0;
        switch (this.action) {
            case 0:
                final ResourceTask resourceTask = (ResourceTask) this.first;
                final Channel channel = (Channel) this.second;
                final FeedListener feedListener = (FeedListener) this.third;
                final String str = (String) this.fourth;
                // The feed manager comes from the task's owner slot, so that owner must be a
                // FeedManager.
                FeedManager feedManager = (FeedManager) resourceTask.owner;
                Log.i("AB-FeedManager", "Writing feed to device");
                String feedPath = feedManager.feedFilePath(channel);
                ArrayList items = channel.items;
                // The parent folder is created first so the later write has a directory to land
                // in.
                AppUtils.createDirectory(new File(feedPath).getParent());
                StyleBuffer buffer = new LegacyParserFactory(1);
                // The factory's buffer field holds the StringBuilder that append2 adds to, and it
                // is emptied so the XML starts from nothing.
                StringBuilder output = (StringBuilder) buffer.buffer;
                output.setLength(0);
                buffer.append2("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                buffer.append2("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
                buffer.append2("<channel>");
                // Each optional element is written only when its value is not blank, so an item
                // with every field empty still yields an empty item element.
                if (StringUtils.isNotBlank(channel.copyright)) {
                    buffer.append2("<link>" + StringUtils.escapeXml(channel.copyright) + "</link>");
                }
                for (Object itemObj : items) {
                    Item item = (Item) itemObj;
                    buffer.append2("");
                    buffer.append2("<item>");
                    if (StringUtils.isNotBlank(item.title)) {
                        buffer.append2("<title>" + StringUtils.escapeXml(item.title) + "</title>");
                    }
                    if (StringUtils.isNotBlank(item.link)) {
                        buffer.append2("<link>" + StringUtils.escapeXml(item.link) + "</link>");
                    }
                    if (StringUtils.isNotBlank(item.pubDate)) {
                        buffer.append2("<pubDate>" + StringUtils.escapeXml(item.pubDate) + "</pubDate>");
                    }
                    if (StringUtils.isNotBlank(item.guid)) {
                        buffer.append2("<guid isPermaLink=\"false\">" + StringUtils.escapeXml(item.guid) + "</guid>");
                    }
                    if (StringUtils.isNotBlank(item.imageUrl)) {
                        buffer.append2("<media:thumbnail url=\"" + StringUtils.escapeXml(item.imageUrl) + "\"/>");
                    }
                    if (StringUtils.isNotBlank(item.description)) {
                        // Description and content go inside CDATA, while the short text fields
                        // above are XML-escaped instead.
                        buffer.append2("<description>" + StyleBuffer.wrapCdata(item.description) + "</description>");
                    }
                    if (StringUtils.isNotBlank(item.content)) {
                        buffer.append2("<content:encoded>" + StyleBuffer.wrapCdata(item.content) + "</content:encoded>");
                    }
                    buffer.append2("</item>");
                }
                buffer.append2("</channel>");
                buffer.append2("</rss>");
                // The XML is written in full before any image check, so the file on disk is
                // complete even if image downloads later fail.
                AppUtils.writeStringToFile(output.toString(), feedPath);
                // Wraps the listener, channel and string for the point when images are done:
                // target is the listener, value the channel, extra the string.
                final DispatchRunnable onComplete = new DispatchRunnable(feedListener, channel, str, i);
                ArrayList feedImages = feedManager.listFeedImages(channel);
                ArrayList missingImages = new ArrayList();
                String imagesDir = feedManager.feedImagesDir(channel);
                // Collect image URLs that have no matching image on the device yet
                nextItem:
                for (Object itemObj : items) {
                    Item item = (Item) itemObj;
                    if (StringUtils.isNotBlank(item.imageUrl)) {
                        for (Object existing : feedImages) {
                            if (ImageUrls.matchesHost((String) existing, item.imageUrl)) {
                                continue nextItem;
                            }
                        }
                        missingImages.add(item.imageUrl);
                    }
                }

                // With nothing to fetch, completion runs directly on this thread, then the switch
                // ends.
                if (missingImages.isEmpty()) {
                    Log.i("AB-FeedManager", "No image downloads needed");
                    onComplete.run();
                    break;
                }
                Log.i("AB-FeedManager", "Downloading feed item images");
                // The missing list, target folder and completion runnable go to the feed manager,
                // which owns the downloads from here on.
                feedManager.downloadNextImage(missingImages, imagesDir, onComplete);
                break;

            case 1:
                DownloadCallback downloadCallback = (DownloadCallback) this.first;
                final ResponseBody responseBody = (ResponseBody) this.second;
                BookEntry bookEntry = (BookEntry) this.third;
                final CallbackAdapter callbackAdapter = (CallbackAdapter) this.fourth;
                final AudioDownloadManager audioDownloadManager = ((DownloadCallback) downloadCallback).service;
                ResourceEntry downloadInfo = audioDownloadManager.getDownloadInfo(bookEntry);
                MediaQuizManager mediaQuizManager = audioDownloadManager.resolver;
                // The target folder comes from the file manager held by the resolver, keyed by the
                // download info's author field.
                String writableFilePath = ((FileManager) mediaQuizManager.source).getWritableFilePath(downloadInfo.author);
                mediaQuizManager.enabled = true;
                AppUtils.createDirectory(writableFilePath);
                String fileName = bookEntry.getFileName();
                final BookEntry bookEntry2 = bookEntry;
                final File file = new File(writableFilePath, fileName);
                // Try-with-resources closes both streams on every path, including a break out of
                // the copy loop or an IOException.
                try (InputStream inputStream = responseBody.byteStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] data = new byte[4096];
                    // OkHttp reports -1 when the length is unknown; the check below then keeps the
                    // entry's old progress instead of dividing by it.
                    long totalBytes = responseBody.contentLength();
                    long bytesWritten = 0;
                    int bytesRead;
                    while ((bytesRead = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, bytesRead);
                        bytesWritten += bytesRead;
                        // Status 5 stops the copy at once, leaving a partial file and, through the
                        // checks after the loop, reporting neither success nor failure.
                        if (bookEntry2.status != 5) {
                            // Bytes are multiplied before dividing, in long arithmetic, so large
                            // files don't overflow; for example 1,500,000 written of 6,000,000
                            // gives 150,000,000 / 6,000,000 = 25.
                            int progress = totalBytes > 0 ? (int) ((bytesWritten * 100) / totalBytes) : bookEntry2.progress;
                            // Progress is sent only when the whole percentage changes, so a
                            // download makes at most about a hundred progress calls however many
                            // 4096-byte chunks it has.
                            if (bookEntry2.progress != progress) {
                                bookEntry2.progress = progress;
                                audioDownloadManager.onDownloadProgress(bookEntry2);
                            }
                        } else {
                            break;
                        }
                    }
                    if (bookEntry2.status != 5 && bookEntry2 instanceof app.download.DownloadTask) {
                        // The saved file is recorded as downloaded, as UrlCallback does for a file
                        // already on the device.
                        app.download.DownloadTask saved = (app.download.DownloadTask) bookEntry2;
                        // The file's path is stored in the media's mimeType field before saving,
                        // and selected is set only after the database save returns.
                        saved.media.mimeType = file.getPath();
                        audioDownloadManager.saveToDatabase(saved.media, AudioDownloadManager.buildRequestInfo(saved));
                        saved.media.selected = true;
                    }
                    if (bookEntry2.status != 5) {
                        callbackAdapter.onDownloadSuccess(bookEntry2);
                    }
                } catch (IOException e) {
                    // Any read, write or open error lands here, and the failure goes through the
                    // service reached from the adapter's target, which must be a DownloadCallback.
                    Log.e("AB-Media", "Error saving file: " + e.getMessage());
                    ((DownloadCallback) callbackAdapter.target).service.onDownloadFailed(bookEntry2);
                }
                break;
            case 2:
                // Releases the track, then tells the listener on its handler's thread.
                final AudioTrack audioTrack = (AudioTrack) this.first;
                final AudioSink.Listener sinkListener = (AudioSink.Listener) this.second;
                final Handler handler = (Handler) this.third;
                final AudioSink.AudioTrackConfig trackConfig = (AudioSink.AudioTrackConfig) this.fourth;
                // The finally block means the listener is told even when flush or release throws,
                // though that exception still leaves run.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // A null listener skips the post, and so does a handler whose looper thread
                    // has ended, since a post there would never run.
                    if (sinkListener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(() -> sinkListener.onAudioTrackReleased(trackConfig));
                    }
                }
                break;
            default:
                // Every action other than 0, 1 and 2 lands here.
                // Cancels the work on every scheduler, then schedules again.
                List schedulers = (List) this.first;
                // Each scheduler cancels by the work spec id before the schedule call, which is
                // given the same scheduler list.
                for (Object scheduler : schedulers) {
                    ((Scheduler) scheduler).cancel(((WorkGenerationalId) this.second).getWorkSpecId());
                }
                Schedulers.schedule((Configuration) this.third, (WorkDatabase) this.fourth, schedulers);
        }
    }
}
