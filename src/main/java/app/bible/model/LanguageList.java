package app.bible.model;

import java.util.List;

/**
 * Same shape as BiblePage: languages reads null when unset and totalSize reads 0.
 */
public class LanguageList {

    @M.b("data")
    private List<Language> languages;

    @M.b("next_page_token")
    private String nextPageToken;

    @M.b("total_size")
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
