package app.bible.model;

/**
 * Has no setters. Latitude and longitude are primitive doubles, so a missing coordinate reads 0.0,
 * the same as a real zero; the other fields read null when unset.
 */
public class PlaceAddress {

    @M.b("administrative_area_level_1")
    private AddressComponent administrativeAreaLevel1;

    @M.b("country")
    private AddressComponent country;

    @M.b("formatted_address")
    private String formattedAddress;

    @M.b("formatted_locality")
    private String formattedLocality;

    @M.b("latitude")
    private double latitude;

    @M.b("locality")
    private AddressComponent locality;

    @M.b("longitude")
    private double longitude;

    @M.b("place_id")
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
