/*
 * One page of languages under "data", with next_page_token for requesting the following page and
 * total_size, in the same paging shape as BiblePage.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LanguageList {

    @SerializedName("data")
    private List<Language> languages;

    @SerializedName("next_page_token")
    private String nextPageToken;

    @SerializedName("total_size")
    private int totalSize;

    public LanguageList() {
        super();
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
