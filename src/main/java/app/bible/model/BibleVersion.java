package app.bible.model;

import java.util.List;

/**
 * yvpUserId is an Integer, so it can be null; id and version are primitives and read 0 when unset.
 * agreedDt is kept as the raw string.
 */
public class BibleVersion {

    @M.b("agreed_dt")
    private String agreedDt;

    @M.b("bible_ids")
    private List<Integer> bibleIds;

    @M.b("html")
    private String html;

    @M.b("id")
    private int id;

    @M.b("name")
    private String name;

    @M.b("organization_id")
    private String organizationId;

    @M.b("uri")
    private String uri;

    @M.b("version")
    private int version;

    @M.b("yvp_user_id")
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
