/*
 * Wraps the "data" array of BibleVersion records and finds the first record whose bible_ids
 * contain a given id.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class BibleVersionList {

    @SerializedName("data")
    private List<BibleVersion> versions;

    public BibleVersionList() {
        super();
    }

    public List<BibleVersion> getVersions() {
        return versions;
    }

    /**
     * Scans in list order and treats a null list or null bible_ids as no match. For example, id 5
     * against records [1,2] then [5] returns the second, and with no match it returns null.
     */
    public BibleVersion findByBibleId(int bibleId) {
        var versions = getVersions() == null ? Collections.<BibleVersion>emptyList() : getVersions();
        for (var version : versions) {
            var bibleIds = version.getBibleIds();
            if (bibleIds != null && bibleIds.contains(bibleId)) {
                return version;
            }
        }
        return null;
    }
}
