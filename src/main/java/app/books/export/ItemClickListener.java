/*
 * Reacts to a tap by reading the row at that position from the fragment's filteredItems and
 * branching on the fragment's contentType. On a language row it switches the fragment into Bible
 * mode, resets the header, tabs and search box, shows loading and starts a listBibles request for
 * that language. On a Bible row it shows loading and starts a getBible request. Both answers
 * return through a BibleListCallback, kind 0 for the list and kind 1 for the added Bible.
 */
package app.books.export;

import android.view.View;
import android.widget.AdapterView;

import app.bible.model.BibleMetadata;
import app.bible.model.Language;
import app.feed.ChapterShareManager;
import app.feed.TaggedCallback;
import app.main.PlatformCallback;
import app.network2.ApiRequestBuilder;
import app.util3.Translator;

/**
 * A tap in the picker list. On a language (contentType 1) the picker turns to the Bibles of that
 * language and requests them; on a Bible (contentType 2) that Bible is added.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final LanguagePickerFragment fragment;

    public ItemClickListener(LanguagePickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LanguagePickerFragment fragment = this.fragment;
        // The position indexes filteredItems, the list as the search has narrowed it, so the row
        // matches what the user saw and not the full list.
        ListItem item = (ListItem) fragment.filteredItems.get(position);
        if (fragment.contentType == 1) {
            Language language = (Language) item.value;
            // contentType becomes 2 before the request is sent, so updateTitle and any later tap
            // already see Bible mode.
            fragment.contentType = 2;
            fragment.headerText.setText(item.title);
            fragment.headerText.setVisibility(View.VISIBLE);
            if (fragment.tabLayout != null) {
                fragment.tabLayout.setVisibility(View.GONE);
            }
            fragment.searchBox.setText("");
            fragment.searchBox.setHint(Translator.INSTANCE.translate("YouVersion_Bibles_Search"));
            fragment.updateTitle();
            fragment.setLoading(true);

            ApiRequestBuilder request = new ApiRequestBuilder(0);
            // The app key from the configuration is kept in the cache's host; it goes into both
            // the stored request and the auth headers.
            request.entries = (String) fragment.getBookContext().getCache().host;
            fragment.pendingRequest = request;
            ApiRequestBuilder.apiService()
                    .listBibles(language.getId(), false, ApiRequestBuilder.authHeaders((String) request.entries))
                    .enqueue(new TaggedCallback(6, request, new BibleListCallback(fragment, 0), false));
        } else {
            BibleMetadata bible = (BibleMetadata) item.value;
            fragment.setLoading(true);
            ChapterShareManager manager = fragment.getPageCache().getResourceLoader();
            ApiRequestBuilder builder = manager.createConfig();
            // PlatformCallback carries the loader, the Bible id and the request config ahead of
            // the kind 1 callback.
            PlatformCallback callback = new PlatformCallback(manager, bible.getId(), builder, new BibleListCallback(fragment, 1));
            ApiRequestBuilder.apiService()
                    .getBible(bible.getId(), ApiRequestBuilder.authHeaders((String) builder.entries))
                    .enqueue(new TaggedCallback(7, builder, callback, false));
        }
    }
}
