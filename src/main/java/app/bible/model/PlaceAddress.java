/*
 * Gson-mapped postal location: formatted address and locality strings, a place id, coordinates,
 * and AddressComponent parts for the country, the first-level administrative area and the
 * locality.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

public class PlaceAddress {

    @SerializedName("administrative_area_level_1")
    private AddressComponent administrativeAreaLevel1;

    @SerializedName("country")
    private AddressComponent country;

    @SerializedName("formatted_address")
    private String formattedAddress;

    @SerializedName("formatted_locality")
    private String formattedLocality;

    /**
     * A primitive double, so a missing coordinate reads as 0.0 and can't be told apart from a real
     * zero; the same holds for longitude.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("locality")
    private AddressComponent locality;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("place_id")
    private String placeId;

    public PlaceAddress() {
        super();
    }

    public AddressComponent getAdministrativeAreaLevel1() {
        return administrativeAreaLevel1;
    }

    public AddressComponent getCountry() {
        return country;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getFormattedLocality() {
        return formattedLocality;
    }

    public double getLatitude() {
        return latitude;
    }

    public AddressComponent getLocality() {
        return locality;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlaceId() {
        return placeId;
    }
}
