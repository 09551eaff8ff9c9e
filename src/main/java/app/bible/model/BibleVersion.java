/*
 * Gson-mapped record with an id, a name, a version number, a uri, html text, an agreed date
 * string, an organization id and the Bible ids it applies to. BibleVersionList.findByBibleId
 * selects a record by that id list.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BibleVersion {

    @SerializedName("agreed_dt")
    private String agreedDt;

    /**
     * Ids of the Bibles this record covers; findByBibleId matches against this list and skips any
     * record where it is null.
     */
    @SerializedName("bible_ids")
    private List<Integer> bibleIds;

    @SerializedName("html")
    private String html;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("organization_id")
    private String organizationId;

    @SerializedName("uri")
    private String uri;

    @SerializedName("version")
    private int version;

    /**
     * A boxed Integer, so a missing or JSON-null value stays null instead of becoming 0.
     */
    @SerializedName("yvp_user_id")
    private Integer yvpUserId;

    public BibleVersion() {
        super();
    }

    public String getAgreedDt() {
        return agreedDt;
    }

    public List<Integer> getBibleIds() {
        return bibleIds;
    }

    public String getHtml() {
        return html;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getUri() {
        return uri;
    }

    public int getVersion() {
        return version;
    }

    public Integer getYvpUserId() {
        return yvpUserId;
    }

}
