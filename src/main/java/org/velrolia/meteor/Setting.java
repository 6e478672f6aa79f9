package org.velrolia.meteor;

/**
 * Every setting of the main screen. The value is stored as JSON under the constant name and read
 * back by Gson as clazz; interesting ones are sent with the open event.
 */
public enum Setting {
    SETTING_COUNT(SValCounts.class, new SValCounts(10, 5), true),
    SETTING_SMOOTH(Boolean.class, Boolean.TRUE, true),
    SETTING_COMPAS(Boolean.class, Boolean.FALSE, true),
    SETTING_LOCATION(Boolean.class, Boolean.TRUE, true),
    SETTING_SPEED(Integer.class, 5, true),
    SETTING_SATURATION(Integer.class, 100, true),
    SETTING_TRANSPARENCY_LIGHT(Integer.class, 70, true),
    SETTING_TRANSPARENCY_DARK(Integer.class, 80, true),
    SETTING_MAPTYPE(Integer.class, SettingMapType.BASIC.ordinal(), true),
    SETTING_MAPTYPE_DARK(Integer.class, SettingMapType.DARK.ordinal(), false),
    SETTING_MAPTYPE_LIGHT(Integer.class, SettingMapType.BASIC.ordinal(), false),
    SETTING_AUTO_THEME(Boolean.class, Boolean.FALSE, true),
    SETTING_MAP_STATE(SValMapState.class, new SValMapState(MeteorConstants.CENTER_GEO.getLatitude(), MeteorConstants.CENTER_GEO.getLongitude(), 7), false),
    SETTING_CUSTOM_MAP(String.class, "http://map.tiles-server.example/tiles5/1.0/{z}/{x}/{y}.png", false),
    SETTING_LAST_LOCATION(SValLocation.class, null, false);

    public final Class clazz;
    public final boolean interesting;
    private final Object defaultValue;

    Setting(Class clazz, Object defaultValue, boolean interesting) {
        this.clazz = clazz;
        this.defaultValue = defaultValue;
        this.interesting = interesting;
    }

    /**
     * The default objects are shared, so callers must not change them.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
