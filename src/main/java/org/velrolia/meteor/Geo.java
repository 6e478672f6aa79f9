/*
 * Projects latitude and longitude to tile indices at a fixed zoom, relative to the tile of the
 * origin given to the constructor. projectLocation subtracts the origin's tile. For example, a
 * point in the origin's tile gives {0,0}, and the next tile east gives {1,0}.
 */
package org.velrolia.meteor;

public class Geo {
    private int zoom;
    private int zeroX;
    private int zeroY;

    public Geo(double lat, double lng, int zoom) {
        this.zoom = zoom;
        int[] ret = projectGeoPoint(lat, lng, zoom);
        zeroX = ret[0];
        zeroY = ret[1];
    }

    public int[] projectLocation(double lat, double lng) {
        int[] prj = projectGeoPoint(lat, lng, zoom);
        return new int[]{prj[0] - zeroX, prj[1] - zeroY};
    }

    /**
     * Pi divided by 180, used to convert degrees to radians.
     */
    private static final double DEG2RAD = 0.017453292519943295;

    // Web Mercator tile coordinates of the point at the given zoom
    private static int[] projectGeoPoint(final double aLat, final double aLng, final int aZoom)
    {
        int[] out = new int[2];

        // Maps longitude -180 to 180 onto 0 to 2^zoom. For example, longitude 0 at zoom 2 gives
        // floor(0.5 × 4) = 2.
        out[0] = (int) Math.floor((180.0 + aLng) / 360.0 * (1 << aZoom));
        // Y grows southward. At latitude 0 the log term is log(1) = 0, so zoom 2 gives floor((1 /
        // 2) × 4) = 2.
        out[1] = (int) Math.floor((1.0 -
                Math.log(Math.tan(DEG2RAD * aLat) + 1.0 / Math.cos(DEG2RAD * aLat)) / Math.PI)
                / 2.0 * (1 << aZoom));

        return out;
    }
}
