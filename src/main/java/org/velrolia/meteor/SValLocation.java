package org.velrolia.meteor;

import android.location.Location;

/**
 * The last location fix; timestamp is the wall-clock time of saving in milliseconds.
 */
public class SValLocation {
    public double latitude;
    public double longitude;
    public long timestamp;

    public SValLocation(double latitude, double longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    public Location toLocation() {
        Location l = new Location("saved");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(timestamp);
        return l;
    }
}
