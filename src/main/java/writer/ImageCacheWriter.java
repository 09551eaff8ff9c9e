package writer;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.data.DataFetcher;

/**
 * Told by a load job when its fetcher has data, has failed, or needs the job run again on another
 * thread (reason 2: to write fetched data to the disk cache first).
 */
public interface ImageCacheWriter {
    void reschedule(int reason);

    void onDataFetched(Key sourceKey, Object data, DataFetcher fetcher, DataSource dataSource, Key attemptedKey);

    void onDataFetchFailed(Key attemptedKey, Exception error, DataFetcher fetcher, DataSource dataSource);
}
