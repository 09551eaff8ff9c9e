/*
 * Gson-mapped pair of long and short names for one address part; PlaceAddress holds three of
 * these.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

public class AddressComponent {

    @SerializedName("long_name")
    private String longName;

    @SerializedName("short_name")
    private String shortName;

    public AddressComponent() {
        super();
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }
}
