/*
 * Binds the settings controls to storage that the subclass provides. reload pulls each value
 * through loadSettingValue into its control, and user edits flow out through settingChanged as the
 * value type of the matching Setting. Check boxes are muted during reload by the reloading flag,
 * while seek bars rely on the fromUser argument, which a programmatic setProgress leaves false.
 * The past and future count bars are reported together, once per touch. Choosing the external map
 * chip opens showCustomMapDialog instead of saving a map type.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.android.material.chip.ChipGroup;

import org.velrolia.component.ViewHolder;

import static org.velrolia.meteor.Setting.*;

/**
 * The settings panel of the bottom sheet. reload() sets every control from loadSettingValue;
 * only user changes are reported through settingChanged.
 */
public abstract class SettingsViewHolder extends ViewHolder {
    @BindView(R.id.countPast) SeekBar countPast;
    @BindView(R.id.countFuture) SeekBar countFuture;
    @BindView(R.id.smooth) CompoundButton smooth;
    @BindView(R.id.compas) CompoundButton compas;
    @BindView(R.id.settingLocation) CompoundButton settingLocation;
    @BindView(R.id.speed) SeekBar speed;
    @BindView(R.id.saturation) SeekBar saturation;
    @BindView(R.id.transparency) SeekBar transparency;
    @BindView(R.id.mapType) ChipGroup mapType;
    @BindView(R.id.autoTheme) CompoundButton autoTheme;

    /**
     * True only while reload runs, so checkedChanged ignores the setChecked calls that reload
     * makes.
     */
    private boolean reloading;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // The count bars are skipped here and sent from onStopTrackingTouch instead.
            if (!fromUser || sb == countPast || sb == countFuture) return;
            if (sb == speed) {
                settingChanged(SETTING_SPEED, progress);
            } else if (sb == saturation) {
                settingChanged(SETTING_SATURATION, progress);
            } else {
                // Any other bar is the transparency bar; the subclass decides which transparency
                // setting it is stored into.
                settingChanged(getTransparencySetting(), progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The counts are reported once, when the touch ends, so one reload runs with the final values.
        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            if (sb == countPast || sb == countFuture) {
                // Both counts are sent as one value, even when only one bar moved.
                settingChanged(SETTING_COUNT, new SValCounts(countPast.getProgress(), countFuture.getProgress()));
            }
        }
    };

    public SettingsViewHolder(Context c) {
        super(c);
        // The bound views must already be set when super(c) returns, since the listener is
        // attached to them right here.
        for (SeekBar sb : new SeekBar[] {countPast, countFuture, speed, saturation, transparency}) {
            sb.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.settings;
    }

    public abstract Object loadSettingValue(Setting s);

    public abstract Setting getTransparencySetting();

    public abstract void showCustomMapDialog();

    public abstract void settingChanged(Setting setting, Object val);

    @OnClick(R.id.about)
    abstract void about();

    @OnClick(R.id.feedback)
    abstract void feedback();

    public void reload() {
        reloading = true;
        // Each value is cast and unboxed, so loadSettingValue must return a non-null object of the
        // setting's clazz.
        SValCounts counts = (SValCounts) loadSettingValue(SETTING_COUNT);
        countPast.setProgress(counts.past);
        countFuture.setProgress(counts.future);
        smooth.setChecked((Boolean) loadSettingValue(SETTING_SMOOTH));
        compas.setChecked((Boolean) loadSettingValue(SETTING_COMPAS));
        settingLocation.setChecked((Boolean) loadSettingValue(SETTING_LOCATION));
        speed.setProgress((Integer) loadSettingValue(SETTING_SPEED));
        saturation.setProgress((Integer) loadSettingValue(SETTING_SATURATION));
        transparency.setProgress((Integer) loadSettingValue(getTransparencySetting()));
        // The map type is stored as its ordinal and mapped back to its chip here.
        mapType.check(SettingMapType.getBySavedValue((Integer) loadSettingValue(SETTING_MAPTYPE)).getChipRef());
        autoTheme.setChecked((Boolean) loadSettingValue(SETTING_AUTO_THEME));
        reloading = false;
    }

    public void scrollUp() {
        view.scrollTo(0, 0);
    }

    private void checkedChanged(Setting s, boolean checked) {
        if (!reloading) {
            settingChanged(s, checked);
        }
    }

    @OnCheckedChanged(R.id.smooth)
    void smoothChanged(boolean checked) {
        checkedChanged(SETTING_SMOOTH, checked);
    }

    @OnCheckedChanged(R.id.compas)
    void compasChanged(boolean checked) {
        checkedChanged(SETTING_COMPAS, checked);
    }

    @OnCheckedChanged(R.id.settingLocation)
    void locationChanged(boolean checked) {
        checkedChanged(SETTING_LOCATION, checked);
    }

    @OnCheckedChanged(R.id.autoTheme)
    void autoThemeChanged(boolean checked) {
        checkedChanged(SETTING_AUTO_THEME, checked);
    }

    @OnClick({R.id.map_basic, R.id.map_dark, R.id.map_green, R.id.map_ex})
    void mapTypeClicked(View chip) {
        SettingMapType type = SettingMapType.getByChipId(chip.getId());
        if (type == SettingMapType.EXTERNAL) {
            showCustomMapDialog();
        } else {
            // The ordinal is what reload later turns back into a chip through getBySavedValue.
            settingChanged(SETTING_MAPTYPE, type.ordinal());
        }
    }
}
