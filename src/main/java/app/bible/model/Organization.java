/*
 * Gson-mapped organization profile: name, description, email, phone, website, primary language, a
 * parent organization id and a nested PlaceAddress. Gson sets every value, and the getters return
 * them unchanged; any of them may be null when the JSON omits the key.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

public class Organization {

    /**
     * Nested object, parsed by Gson into PlaceAddress with its own AddressComponent parts.
     */
    @SerializedName("address")
    private PlaceAddress address;

    @SerializedName("description")
    private String description;

    @SerializedName("email")
    private String email;

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Id of another organization kept as a plain string; this class does not resolve it.
     */
    @SerializedName("parent_organization_id")
    private String parentOrganizationId;

    @SerializedName("phone")
    private String phone;

    @SerializedName("primary_language")
    private String primaryLanguage;

    @SerializedName("website_url")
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
