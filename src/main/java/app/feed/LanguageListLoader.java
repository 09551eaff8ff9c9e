/*
 * Serves two roles chosen by how the fields were filled. As a feed listener it counts down
 * finished feeds and runs the completion task once when the last one reports. As a Retrofit
 * callback it collects languages page by page into one list, follows next-page tokens, sorts the
 * full list and stores it on the request builder before reporting to the caller.
 */
package app.feed;

import app.bible.model.Language;
import app.bible.model.LanguageList;
import app.feed2.Channel;
import app.feed2.FeedListener;
import app.feed2.Item;
import app.network2.ApiRequestBuilder;
import app.network2.ColorSchemeGetter;
import app.network2.LongSizeExtractor;
import app.network2.ResponseCallback;
import app.network2.SortComparator;
import app.util2.ResizeHandler;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields change type by role. As a feed listener they hold the item, a pending counter, a done
 * flag and a task. As a Retrofit callback they hold the language list, a language type, the
 * caller's callback and the request builder. As SongListFragment's search helper they hold the
 * page texts, the book model, the book and the renderer.
 */
public final class LanguageListLoader implements FeedListener, Callback
{
    public Object list;
    public Object pending;
    public Object done;
    public Object callback;

    @Override
    public void onFeedSaved(Channel channel, String imageCacheId)
    {
        // A null cache id leaves the item's current image URL unchanged.
        if (imageCacheId != null)
        {
            ((Item) this.list).imageUrl = imageCacheId;
        }

        // With pending at 3, the third saved or failed report reaches zero and runs the task.
        // compareAndSet makes sure the task runs at most once.
        if (((AtomicInteger) this.pending).decrementAndGet() == 0 && ((AtomicBoolean) this.done).compareAndSet(false, true))
        {
            ((BackgroundTask) this.callback).run();
        }
    }

    @Override
    public void onFeedUnchanged(Channel channel)
    {
    }

    @Override
    public void onFeedFailed(Channel channel, String errorMessage)
    {
        // A failed feed counts toward completion just like a saved one, so the task still runs
        // once every feed has reported.
        if (((AtomicInteger) this.pending).decrementAndGet() == 0 && ((AtomicBoolean) this.done).compareAndSet(false, true))
        {
            ((BackgroundTask) this.callback).run();
        }
    }
    
    @Override
    public void onFailure(Call call, Throwable ex)
    {
        ((ApiRequestBuilder) this.callback).languages = Collections.emptyList();
        ((ResponseCallback) this.done).onFailure(ApiRequestBuilder.errorMessageOf(ex));
    }
    
    @Override
    public void onResponse(Call call, Response response)
    {
        String languageType = (String) this.pending;
        ResponseCallback callback = (ResponseCallback) this.done;
        ApiRequestBuilder request = (ApiRequestBuilder) this.callback;
        ArrayList<Language> languages = (ArrayList<Language>) this.list;
        if (response.isSuccessful() && response.body() != null)
        {
            LanguageList list = (LanguageList) response.body();
            List<Language> apiLanguages = list.getLanguages();
            
            if (apiLanguages != null)
            {
                // Pages are appended to the same list, which is passed to the next fetch. The
                // caller's callback therefore only fires after the last page.
                languages.addAll(apiLanguages);
                String nextPageToken = list.getNextPageToken();
                
                if (StringUtils.isNotBlank(nextPageToken))
                {
                    request.fetchLanguages(languageType, nextPageToken, languages, callback);
                    return;
                }
                
                // When a language type is given, languages are sorted by the long key in
                // descending order, with ties broken by a secondary key and null keys placed last.
                // Without a type, a single key orders the list.
                if (StringUtils.isNotBlank(languageType))
                {
                    languages.sort(Comparator.comparingLong(new LongSizeExtractor()).reversed()
                            .thenComparing(new ColorSchemeGetter(1), Comparator.nullsLast(new SortComparator(0))));
                }
                else
                {
                    languages.sort(ResizeHandler.comparingBy(new ColorSchemeGetter(0)));
                }
                
                request.languages = languages;
                callback.onResponseSuccess("OK");
            }
            else
            {
                // A response with no language data counts as an error. Languages collected from
                // earlier pages are dropped.
                request.languages = Collections.emptyList();
                callback.onResponseError("Request Languages Error: Missing 'data' in response.");
            }
        }
        else
        {
            request.languages = Collections.emptyList();
            callback.onResponseError("Request Languages Error: " + response.code());
        }
    }
}
