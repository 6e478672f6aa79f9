/*
 * Hosts the settings fragment for one widget, opened through start() from the widget or from
 * elsewhere. onCreate loads the widget's stored config and closes at once if the id is not
 * positive or no config exists. The fragment reports each edit through preferenceChanged. Every
 * onStop writes the current config back and starts the widget service so the widgets redraw.
 */
package org.velrolia.meteor.wg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.velrolia.meteor.BasicActivity;
import org.velrolia.meteor.R;
import org.velrolia.meteor.analytics.Analytics;
import org.velrolia.meteor.analytics.EventType;
import org.velrolia.meteor.analytics.Param;

public class MeteorWidgetSettingsActivity extends BasicActivity implements MeteorWidgetPrefFragment.ActionListener
{
    public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";
    public static final String EXTRA_FROM_WG = "EXTRA_FROM_WG";
    int wgId;
    MeteorWidgetManager.MeteorWidgetConfig wgc;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_pref_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.widget_settings_title);
        wgId = getIntent().getIntExtra(EXTRA_WIDGET_ID, 0);
        if (wgId <= 0)
        {
            // Calling finish() inside onCreate skips onStop, so updateWidgetSettings is not
            // reached with a missing config.
            finish();
            return;
        }

        wgc = MeteorWidgetManager.getWidgetConfiguration(this, wgId);

        if (wgc == null)
        {
            finish();
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, MeteorWidgetPrefFragment.newInstance(wgId, wgc)).commit();
        // The from parameter is "widget" only when the intent carries EXTRA_FROM_WG, as start()
        // sets it.
        Analytics.sendEventWithParams(EventType.open_widget_settings, Param.from,
                (getIntent().hasExtra(EXTRA_FROM_WG)) ? "widget" : "first");

    }

    @Override
    public Integer getActivityTheme()
    {
        return checkMeteorTheme().themeActionBar;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    public static PendingIntent start(Context ctx, int widgetId)
    {
        Intent i = new Intent(ctx, MeteorWidgetSettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_WIDGET_ID, widgetId);
        i.putExtra(EXTRA_FROM_WG, true);
        // Using widgetId as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getActivity(ctx, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Runs on every stop, including when the activity only goes to the background, so the
        // config is saved without an explicit close.
        MeteorWidgetManager.updateWidgetSettings(this, wgId, wgc);
        MeteorWidgetService.start(this);
    }

    @Override
    public void preferenceChanged(int wgId, MeteorWidgetManager.MeteorWidgetConfig wgc)
    {
        this.wgc = wgc;
    }
}
