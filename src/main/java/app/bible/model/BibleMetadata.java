package app.bible.model;

import java.util.List;

import app.util3.StringUtils;

/**
 * id is a primitive and reads 0 when unset; every reference field, including books, reads null.
 */
public class BibleMetadata {

    @M.b("abbreviation")
    private String abbreviation;

    @M.b("books")
    private List<String> books;

    @M.b("copyright")
    private String copyright;

    @M.b("id")
    private int id;

    @M.b("info")
    private String info;

    @M.b("language_tag")
    private String languageTag;

    @M.b("localized_abbreviation")
    private String localizedAbbreviation;

    @M.b("localized_title")
    private String localizedTitle;

    @M.b("organization_id")
    private String organizationId;

    @M.b("promotional_content")
    private String promotionalContent;

    @M.b("publisher_url")
    private String publisherUrl;

    @M.b("title")
    private String title;

    @M.b("youversion_deep_link")
    private String youversionDeepLink;

    public BibleMetadata() {
        super();
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public List<String> getBooks() {
        return books;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public String getLocalizedAbbreviation() {
        return localizedAbbreviation;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getPromotionalContent() {
        return promotionalContent;
    }

    public String getPublisherUrl() {
        return publisherUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getYouversionDeepLink() {
        return youversionDeepLink;
    }

    /**
     * The has* checks use StringUtils.isNotBlank rather than a null test, so a getter may return a
     * string its has* method rejects. Only four fields have such a check.
     */
    public boolean hasAbbreviation() {
        return StringUtils.isNotBlank(getAbbreviation());
    }

    public boolean hasCopyright() {
        return StringUtils.isNotBlank(getCopyright());
    }

    public boolean hasOrganizationId() {
        return StringUtils.isNotBlank(getOrganizationId());
    }

    public boolean hasPromotionalContent() {
        return StringUtils.isNotBlank(getPromotionalContent());
    }

}
