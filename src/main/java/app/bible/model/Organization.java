package app.bible.model;

/**
 * Every field is a reference and reads null when unset, including the nested address, so check
 * getAddress() before reading its coordinates.
 */
public class Organization {

    @M.b("address")
    private PlaceAddress address;

    @M.b("description")
    private String description;

    @M.b("email")
    private String email;

    @M.b("id")
    private String id;

    @M.b("name")
    private String name;

    @M.b("parent_organization_id")
    private String parentOrganizationId;

    @M.b("phone")
    private String phone;

    @M.b("primary_language")
    private String primaryLanguage;

    @M.b("website_url")
    private String websiteUrl;

    public Organization() {
        super();
    }

    public PlaceAddress getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentOrganizationId() {
        return parentOrganizationId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

}
