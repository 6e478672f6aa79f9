/*
 * Plain holder for a map's center latitude, longitude and zoom level, all set once by the
 * constructor; toString prints all three fields.
 */
package org.velrolia.meteor;

public class SValMapState {
    double centerLat;
    double centerLon;
    double zoomLevel;

    public SValMapState(double centerLat, double centerLon, double zoomLevel) {
        this.centerLat = centerLat;
        this.centerLon = centerLon;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public String toString() {
        return "SValMapState{" +
                "centerLat=" + centerLat +
                ", centerLon=" + centerLon +
                ", zoomLevel=" + zoomLevel +
                '}';
    }
}
