package app.feed;

import app.feed2.Channel;
import app.feed2.FeedListener;
import app.feed2.Item;
import app.feed2.ParserFactory;
import app.network.AppUtils;
import app.notes.FeedRenderer;
import app.ui4.FileManager;
import app.util3.StringUtils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

/**
 * Fetches the configured RSS feeds, saves each one as a file under the writable "feeds" folder
 * with its item images beside it, and loads saved feeds back.
 */
public final class FeedManager {

    /** Plain GET of a full URL; the feed, item pages and images all go through it. */
    public interface FeedService {
        @GET
        Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);
    }

    public static final OkHttpClient httpClient = new OkHttpClient();

    public final FileManager fileManager;

    /** Renderer shared by the feed pages (set by DataManager.createFeedLoader). */
    public FeedRenderer listener;

    public FeedManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static FeedService service(String url) {
        HttpUrl base = HttpUrl.get(url).resolve("/");
        return new Retrofit.Builder().baseUrl(base).client(httpClient).build().create(FeedService.class);
    }

    public final String feedsDir() {
        return fileManager.getWritableFilePath("feeds");
    }

    public final String feedFilePath(Channel channel) {
        return AppUtils.joinPath(feedsDir(), channel.title + ".xml");
    }

    public final String feedImagesDir(Channel channel) {
        return AppUtils.joinPath(feedsDir(), channel.resolveIcon());
    }

    /**
     * Requests the feed at channel.link; the ETag (imageLink) and Last-Modified (language) of the
     * last fetch make the request conditional.
     */
    public final void fetchFeed(Channel channel, FeedListener feedListener) {
        Map<String, String> headers = new HashMap<>();
        if (StringUtils.isNotBlank(channel.imageLink)) {
            headers.put("If-None-Match", channel.imageLink);
        }
        if (StringUtils.isNotBlank(channel.language)) {
            headers.put("If-Modified-Since", channel.language);
        }
        Log.i("AB-FeedManager", "Fetching feed: " + channel.link);
        service(channel.link).get(channel.link, headers).enqueue(new ResourceTask(this, feedListener, channel, 4));
    }

    /** Reads the saved copy of the feed into the channel's items. */
    public final void loadFeed(Channel channel) {
        String path = feedFilePath(channel);
        if (!AppUtils.fileExists(path)) {
            Log.i("AB-FeedManager", "No saved feed: " + channel.title);
            return;
        }
        channel.items.clear();
        ParserFactory parser = new ParserFactory(0);
        parser.source = channel;
        parser.parse(FileManager.readFileText(path).toString());
    }

    /** Paths of the images saved for the feed. */
    public final ArrayList listFeedImages(Channel channel) {
        ArrayList paths = new ArrayList();
        String dir = feedImagesDir(channel);
        List<String> names = AppUtils.listFileNames(dir);
        if (names != null) {
            for (String name : names) {
                paths.add(AppUtils.joinPath(dir, name));
            }
        }
        return paths;
    }

    /**
     * Items that name no picture but have a link get the og:image of their page first; the task
     * (which saves the feed and fetches the pictures) runs once every page has answered.
     */
    public static void downloadFeedImages(FeedManager feedManager, Channel channel, BackgroundTask task) {
        ArrayList pending = new ArrayList();
        for (Object itemObj : channel.items) {
            Item item = (Item) itemObj;
            if (StringUtils.isBlank(item.imageUrl) && StringUtils.isNotBlank(item.link)) {
                pending.add(item);
            }
        }
        if (pending.isEmpty()) {
            task.run();
            return;
        }
        AtomicInteger remaining = new AtomicInteger(pending.size());
        AtomicBoolean done = new AtomicBoolean(false);
        for (Object itemObj : pending) {
            Item item = (Item) itemObj;
            LanguageListLoader loader = new LanguageListLoader();
            loader.list = item;
            loader.pending = remaining;
            loader.done = done;
            loader.callback = task;
            service(item.link).get(item.link, new HashMap<>()).enqueue(new TaggedCallback(0, channel, loader, false));
        }
    }

    /** Fetches the first URL of the queue into dir, then the rest; onComplete runs at the end. */
    public final void downloadNextImage(ArrayList urls, String dir, DispatchRunnable onComplete) {
        if (urls.isEmpty()) {
            onComplete.run();
            return;
        }
        String url = (String) urls.remove(0);
        service(url).get(url, new HashMap<>()).enqueue(new ChapterShareManager(url, dir, urls, this, onComplete));
    }
}
