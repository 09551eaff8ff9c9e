package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.util3.StringUtils;

public class BibleMetadata {

    @SerializedName("abbreviation")
    private String abbreviation;

    /**
     * Book entries are plain strings here, not Book objects; this is null if the key is absent.
     */
    @SerializedName("books")
    private List<String> books;

    @SerializedName("copyright")
    private String copyright;

    /**
     * A primitive int, so a missing id reads as 0, not null.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("info")
    private String info;

    @SerializedName("language_tag")
    private String languageTag;

    @SerializedName("localized_abbreviation")
    private String localizedAbbreviation;

    @SerializedName("localized_title")
    private String localizedTitle;

    @SerializedName("organization_id")
    private String organizationId;

    @SerializedName("promotional_content")
    private String promotionalContent;

    @SerializedName("publisher_url")
    private String publisherUrl;

    @SerializedName("title")
    private String title;

    @SerializedName("youversion_deep_link")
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
     * Each has* method applies StringUtils.isNotBlank to its own field through the getter, so all
     * of them test in the same way.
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
