/*
 * Map tile scale factors, each paired with its tile pixel size, which is 256 times the factor. For
 * example, "1.5" pairs with 384.
 */
package org.velrolia.meteor;

public enum MapScale {
    SCALE10 ("1.0", 256),
    SCALE15 ("1.5", 384),
    SCALE20 ("2.0", 512);

    private String scaleString;
    private int tileSize;
    public String getScaleString() { return this.scaleString; }
    public int getTileSize() { return this.tileSize; }

    MapScale(String scale, int tileSize)
    {
        scaleString = scale;
        this.tileSize = tileSize;
    }
}
