package app.radio;

import java.util.ArrayList;

/**
 * The app's radio stations in configuration order.
 */
public final class RadioStationList extends ArrayList<RadioStation> {

    /**
     * The station with the given id, or null when there is none (or the id is null).
     */
    public RadioStation findStation(String id) {
        if (id == null) {
            return null;
        }
        for (RadioStation station : this) {
            if (id.equals(station.id)) {
                return station;
            }
        }
        return null;
    }
}
