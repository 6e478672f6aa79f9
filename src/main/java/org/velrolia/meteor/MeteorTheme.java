/*
 * Pairs each colour scheme with its three style resources (no action bar, transparent, dark action
 * bar) and the Setting constant tied to that scheme's transparency, so callers pick a style by
 * scheme and window kind.
 */
package org.velrolia.meteor;

public enum MeteorTheme {
    LIGHT(R.style.MeteorTheme_NoActionBar_Light,R.style.MeteorTheme_Trans_Light,R.style.MeteorTheme_DarkActionBar_Light, Setting.SETTING_TRANSPARENCY_LIGHT),
    DARK(R.style.MeteorTheme_NoActionBar_Dark,R.style.MeteorTheme_Trans_Dark,R.style.MeteorTheme_DarkActionBar_Dark, Setting.SETTING_TRANSPARENCY_DARK);

    public int themeBasic;
    public int themeTransparent;
    public int themeActionBar;
    public Setting transparencySetting;

    MeteorTheme(int themeBasic, int themeTransparent, int themeActionBar, Setting transparencySetting) {
        this.themeBasic=themeBasic;
        this.themeTransparent=themeTransparent;
        this.themeActionBar=themeActionBar;
        this.transparencySetting=transparencySetting;
    }



}
