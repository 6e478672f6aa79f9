/*
 * Edits one widget's configuration on a preference screen and reports each edit to the hosting
 * activity. The widget id and a serialized config arrive as fragment arguments and are read in
 * onCreateView. setupSimplePreferencesScreen then inflates the preference XML, copies config
 * values into the controls and attaches listeners. Each listener writes the new value into the
 * shared wgc object first and then calls notifyChanged, so the host always receives the updated
 * config. The showFuture checkbox is re-synced on every onResume, because ticking it can send the
 * user to a permission screen and back.
 */
package org.velrolia.meteor.wg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.velrolia.component.AndroSeekBarPreference;
import org.velrolia.meteor.PermissionUtil;
import org.velrolia.meteor.R;

public class MeteorWidgetPrefFragment extends PreferenceFragmentCompat
{
    private static final String ARG_WIDGET_CONFIG = "ARG_WIDGET_CONFIG";
    private static final String ARG_WIDGET_ID = "ARG_WIDGET_ID";
    private static final int RESULT_PERMISSIONS = 22;
    int wgId;

    /**
     * Read from the arguments in onCreateView; every listener and notifyChanged reads or changes
     * this one config instance.
     */
    MeteorWidgetManager.MeteorWidgetConfig wgc;
    public static final String pref_widget_size_enable = "pref_widget_size_enable";
    public static final String pref_widget_size = "pref_widget_size";
    public static final String pref_widget_orientation = "pref_widget_orientation";
    public static final String pref_widget_theme = "pref_widget_theme";
    public static final String pref_widget_bg_transparency = "pref_widget_bg_transparency";
    public static final String pref_widget_radar_transparency = "pref_widget_radar_transparency";
    public static final String pref_widget_line_width = "pref_widget_line_width";
    public static final String pref_widget_future_enable = "pref_widget_future_enable";

    /**
     * The host activity implements this to receive the widget id and the edited config after each
     * change; if the activity does not implement it, edits stay only in this fragment.
     */
    interface ActionListener
    {
        void preferenceChanged(int wgId, MeteorWidgetManager.MeteorWidgetConfig wgc);
    }

    /**
     * Reports the change to the host and returns true so the preference stores the new value;
     * subclasses set wgc before calling super so the report carries the new value.
     */
    private class UpdateWidgetsChangingListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            notifyChanged();
            return true;
        }
    }

    /**
     * For a ListPreference the summary becomes the display entry at the stored value's index, e.g.
     * a value found at index 2 shows entries[2], and an unknown value (index -1) clears the
     * summary; other preferences show the value's text.
     */
    private class SummaryChangingListener extends UpdateWidgetsChangingListener
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            super.onPreferenceChange(preference, value);
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);


            } else
            {
                preference.setSummary(stringValue);
            }
            return true;
        }
    }

    /**
     * The host must create the fragment through this factory, since onCreateView expects the
     * argument bundle with both entries to exist.
     */
    public static MeteorWidgetPrefFragment newInstance(int wgId, MeteorWidgetManager.MeteorWidgetConfig conf)
    {
        MeteorWidgetPrefFragment f = new MeteorWidgetPrefFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WIDGET_ID, wgId);
        args.putSerializable(ARG_WIDGET_CONFIG, conf);
        f.setArguments(args);
        return f;
    }

    /**
     * Left empty because setup copies config values into the controls, so preferences are added in
     * onViewCreated, after wgc has been read from the arguments.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // A missing id argument yields 0; this runs before onViewCreated, so wgc is set when
        // setupSimplePreferencesScreen uses it.
        wgId = args.getInt(ARG_WIDGET_ID, 0);
        wgc = (MeteorWidgetManager.MeteorWidgetConfig) args.getSerializable(ARG_WIDGET_CONFIG);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupSimplePreferencesScreen();
    }

    /**
     * Syncs the showFuture checkbox with the config and the background-location permission,
     * forcing showFuture to false and telling the host when the permission is missing. Trace:
     * ticking the box without permission sets showFuture to true, notifies the host, opens the
     * permission activity and returns false so the box stays unticked; back in onResume, a granted
     * permission ticks the box from wgc, otherwise showFuture is reset to false.
     */
    public void updateFutureState()
    {
        boolean hasPermission = PermissionUtil.hasPermissionLocationBackground(getContext());

        CheckBoxPreference prefWidgedEnableFuture = (CheckBoxPreference) findPreference(pref_widget_future_enable);
        prefWidgedEnableFuture.setOnPreferenceChangeListener(null);

        if (!hasPermission)
        {
            wgc.renderParams.showFuture = false;
            notifyChanged();
        }

        prefWidgedEnableFuture.setChecked(wgc.renderParams.showFuture);

        prefWidgedEnableFuture.setOnPreferenceChangeListener(new UpdateWidgetsChangingListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean value = (boolean) newValue;
                wgc.renderParams.showFuture = value;
                notifyChanged();

                if (value && !PermissionUtil.hasPermissionLocationBackground(getContext()))
                {
                    Intent i = new Intent(getActivity(), MeteorWidgetPermissionsActivity.class);
                    startActivityForResult(i, RESULT_PERMISSIONS);
                    return false;
                }

                return true;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs again after returning from the permission activity, so a permission granted there
        // is picked up.
        updateFutureState();
    }

    /**
     * Loads the widget preferences and binds them to the widget configuration.
     */

    private void setupSimplePreferencesScreen()
    {
        // The XML must define every key looked up below with the matching preference type, since
        // each result is cast and used directly.
        addPreferencesFromResource(R.xml.widget_preferences);
        CheckBoxPreference prefWidgedFixedSize = (CheckBoxPreference) findPreference(pref_widget_size_enable);
        EditTextPreference prefWidgetSize = (EditTextPreference) findPreference(pref_widget_size);
        ListPreference prefWidgetTheme = (ListPreference) findPreference(pref_widget_theme);
        ListPreference prefWidgetOrientation = (ListPreference) findPreference(pref_widget_orientation);
        AndroSeekBarPreference prefWidgetTransparency = (AndroSeekBarPreference) findPreference(pref_widget_bg_transparency);
        AndroSeekBarPreference prefRadarTransparency = (AndroSeekBarPreference) findPreference(pref_widget_radar_transparency);
        ListPreference prefLineWidth = (ListPreference) findPreference(pref_widget_line_width);
        // Needs the preferences just added, so it must follow addPreferencesFromResource.
        updateFutureState();
        prefWidgetTheme.setValue(wgc.renderParams.theme.name());
        prefWidgetOrientation.setValue(wgc.renderParams.orientation.name());
        String[] linelabels = getResources().getStringArray(R.array.pref_widget_orientation_labels);
        // The label arrays are indexed by enum ordinal, so their entries must follow the enum's
        // declaration order.
        prefWidgetOrientation.setSummary(linelabels[wgc.renderParams.orientation.ordinal()]);
        prefLineWidth.setValue(wgc.renderParams.lineWidth.name());
        linelabels = getResources().getStringArray(R.array.pref_widget_line_labels);
        prefLineWidth.setSummary(linelabels[wgc.renderParams.lineWidth.ordinal()]);
        // Alphas are stored as fractions and shown as whole percentages; the cast truncates, e.g.
        // 0.257 shows as 25 and becomes 0.25 if the slider value is saved back.
        prefWidgetTransparency.setValue((int) (wgc.renderParams.backgrounAlpha * 100f));
        prefRadarTransparency.setValue((int) (wgc.renderParams.radarAlpha * 100f));
        MeteorWidgetManager.Size prefSize = wgc.preferedSize;
        // A null preferedSize means no fixed size: the box is unticked and the field shows the
        // widget's current size from getWidgetSize instead.
        prefWidgedFixedSize.setChecked(prefSize != null);
        String sizeStr;
        if (prefSize != null)
        {
            sizeStr = prefSize.sizeToString();
        } else
        {
            sizeStr = getWidgetSize();
        }
        prefWidgetSize.setText(sizeStr);
        prefWidgetSize.setSummary(sizeStr);

        prefWidgedFixedSize.setOnPreferenceChangeListener(new UpdateWidgetsChangingListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean fixedSize = (boolean) newValue;
                // Unticking clears the fixed size and shows the current size again; ticking
                // changes nothing in wgc until a size is entered in the size field.
                if (!fixedSize)
                {
                    wgc.preferedSize = null;
                    String defSize = getWidgetSize();
                    prefWidgetSize.setSummary(defSize);
                    prefWidgetSize.setText(defSize);
                }
                super.onPreferenceChange(preference, newValue);
                return true;
            }
        });

        prefWidgetTheme.setOnPreferenceChangeListener(new SummaryChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                wgc.renderParams.theme = MeteorWidgetGenerator.WidgetTheme.valueOf(value.toString());
                super.onPreferenceChange(preference, value);
                return true;
            }
        });

        prefWidgetOrientation.setOnPreferenceChangeListener(new SummaryChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                wgc.renderParams.orientation = MeteorWidgetGenerator.WidgetOrientation.valueOf(value.toString());
                super.onPreferenceChange(preference, value);
                return true;
            }
        });

        prefLineWidth.setOnPreferenceChangeListener(new SummaryChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                wgc.renderParams.lineWidth = MeteorWidgetGenerator.PenSize.valueOf(value.toString());
                String[] linelabels = getResources().getStringArray(R.array.pref_widget_line_labels);
                prefLineWidth.setSummary(linelabels[wgc.renderParams.lineWidth.ordinal()]);
                super.onPreferenceChange(preference, value);
                return true;
            }
        });

        String[] labels = getResources().getStringArray(R.array.pref_widget_orientation_labels);
        prefWidgetOrientation.setSummary(labels[wgc.renderParams.orientation.ordinal()]);

        // Calls the theme listener by hand with the current value to fill the theme summary at
        // startup; this also writes the same theme into wgc and notifies the host once.
        prefWidgetTheme.getOnPreferenceChangeListener().onPreferenceChange(prefWidgetTheme, prefWidgetTheme.getValue());

        prefWidgetTransparency.setOnPreferenceChangeListener(new UpdateWidgetsChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Turns the percentage back into a fraction, e.g. 40 becomes 0.4f.
                wgc.renderParams.backgrounAlpha = (int) newValue / 100f;
                super.onPreferenceChange(preference, newValue);
                return true;
            }
        });

        prefRadarTransparency.setOnPreferenceChangeListener(new UpdateWidgetsChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                wgc.renderParams.radarAlpha = (int) newValue / 100f;
                super.onPreferenceChange(preference, newValue);
                return true;
            }
        });

        prefWidgetSize.setOnPreferenceChangeListener(new UpdateWidgetsChangingListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                MeteorWidgetManager.Size pSize = MeteorWidgetManager.Size.parseString("" + newValue);
                if (pSize == null)
                {
                    // Not a size such as 120x80: the entry is not stored.
                    return false;
                }
                // The summary shows the parsed size formatted again by sizeToString, not the raw
                // text that was typed.
                prefWidgetSize.setSummary(pSize.sizeToString());
                wgc.preferedSize = pSize;
                super.onPreferenceChange(preference, newValue);
                return true;
            }
        });
    }

    /**
     * Gives the widget's current size in dp as reported by the manager, or "N/A" when the manager
     * has no dimensions for wgId.
     */
    private String getWidgetSize()
    {
        MeteorWidgetManager.WidgetDimensions wd = MeteorWidgetManager.getWidgetDimensions(getActivity(), wgId);
        if (wd == null)
        {
            return "N/A";
        }
        return new MeteorWidgetManager.Size(wd.widthDp, wd.heightDp).sizeToString();
    }

    /**
     * Passes the fragment's wgc object to the host; nothing is saved here, the host decides when
     * to persist.
     */
    void notifyChanged()
    {
        Activity activity = getActivity();

        if (activity instanceof ActionListener)
        {
            ActionListener listener = (ActionListener) activity;
            listener.preferenceChanged(wgId, wgc);
        }
    }


}
