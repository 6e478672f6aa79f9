/*
 * Tile source whose URL template holds {z}, {x} and {y} placeholders, filled for each tile in
 * getTileURLString. One constructor takes any URL and names the source by the URL's MD5 hex, so
 * different URLs get different names; the other builds the URL from a subtype and scale string and
 * names the source by joining them.
 */
package org.velrolia.meteor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public class MeteorTileSource extends XYTileSource {

    /**
     * Both constructors overwrite this default with the size they pass to the superclass.
     */
    private int tilesize=256;

    public MeteorTileSource(int tilesize, String url) {
        super(
                md5(url),
                (int) MeteorConstants.ZOOM_MIN,
                (int) MeteorConstants.ZOOM_MAX,
                tilesize, ".png",
                new String[] {
                    url
                });
        this.tilesize=tilesize;
    }

    public MeteorTileSource(String subtype, int tilesize, String scaleString) {
        super(
                subtype + scaleString,
                (int) MeteorConstants.ZOOM_MIN,
                (int) MeteorConstants.ZOOM_MAX,
                tilesize, ".png",
                new String[] {
                        "http://map.tiles-server.example/" + subtype+"/"+scaleString+ "/{z}/{x}/{y}.png",
                        "http://map.tiles-server.example/" + subtype+"/"+scaleString+ "/{z}/{x}/{y}.png",
                        "http://map.tiles-server.example/" + subtype+"/"+scaleString+ "/{z}/{x}/{y}.png"});
        this.tilesize=tilesize;
    }



    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The template already ends in .png, so the extension given to the superclass is not
        // appended; e.g. zoom 5, x 17, y 10 gives .../5/17/10.png.
        return getBaseUrl().replace("{z}",""+MapTileIndex.getZoom(pMapTileIndex))
        .replace("{x}",""+MapTileIndex.getX(pMapTileIndex))
        .replace("{y}",""+MapTileIndex.getY(pMapTileIndex))
        ;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest) {
                    // Masking with 0xFF makes the byte unsigned, and padding keeps two digits, so
                    // byte 0x0A becomes "0a", not "a".
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return "";
    }

    public int getTilesize() {
        return tilesize;
    }
}
