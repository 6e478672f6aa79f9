/*
 * Each map type pairs a chip view id with a MeteorTheme; lookups go either by saved index or by
 * chip id.
 */
package org.velrolia.meteor;

public enum SettingMapType {
    BASIC(R.id.map_basic, MeteorTheme.LIGHT),
    DARK(R.id.map_dark, MeteorTheme.DARK),
    GREEN(R.id.map_green, MeteorTheme.LIGHT),
    EXTERNAL(R.id.map_ex, MeteorTheme.LIGHT);

    int chipRef;
    MeteorTheme theme;

    SettingMapType(int chipRef, MeteorTheme theme) {
        this.chipRef = chipRef;
        this.theme = theme;
    }

    public static SettingMapType getBySavedValue(int saved) {
        // The saved value is the ordinal, so reordering the constants changes what stored numbers
        // mean; an index outside 0 to 3 throws.
        return values()[saved];
    }

    public int getChipRef() {
        return chipRef;
    }

    public static SettingMapType getByChipId(int chipId) {
        for (SettingMapType it : values()) {
            if (it.getChipRef() == chipId) {
                return it;
            }
        }
        // Unknown chip ids fall back to BASIC.
        return SettingMapType.BASIC;
    }
}
