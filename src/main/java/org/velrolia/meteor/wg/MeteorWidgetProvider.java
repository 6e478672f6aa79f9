/*
 * Receives app widget broadcasts for this provider and turns any update into a start of
 * MeteorWidgetService. A broadcast with ACTION_WIDGET_UPDATE, such as the one getUpdateIntent
 * builds, is answered by looking up all placed widget ids and running onUpdate. Other actions go
 * to the standard AppWidgetProvider dispatch. Adding the first widget and removing widgets are
 * reported to analytics, and option changes are passed to the manager for that one widget.
 */
package org.velrolia.meteor.wg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.velrolia.meteor.analytics.Analytics;
import org.velrolia.meteor.analytics.EventType;

import timber.log.Timber;

public class MeteorWidgetProvider extends AppWidgetProvider
{
    public static final String ACTION_WIDGET_UPDATE = "org.velrolia.meteor.APPWIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action is compared ignoring case; a null action falls through to the default
        // handling.
        if (ACTION_WIDGET_UPDATE.equalsIgnoreCase(intent.getAction()))
        {
            ComponentName thisWidget = new ComponentName(context,
                    MeteorWidgetProvider.class);
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            int[] allWidgets = am.getAppWidgetIds(thisWidget);
            onUpdate(context, am, allWidgets);
        } else
        {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        Analytics.sendEventWithParams(EventType.widget_add);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Logs once per removed widget, while the analytics event is sent once per call.
        for (int id : appWidgetIds)
        {
            Timber.i("Removing native widget");

        }
        Analytics.sendEventWithParams(EventType.widget_remove);

    }

    public static PendingIntent getUpdateIntent(Context ctx)
    {
        Intent i = new Intent(ctx, MeteorWidgetProvider.class);
        i.setAction(MeteorWidgetProvider.ACTION_WIDGET_UPDATE);
        return PendingIntent.getBroadcast(ctx, 1234, i, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds)
    {
        Timber.i("Native widget update");
        // The given ids are not passed on: start looks up all widget ids itself and starts nothing
        // when there are none.
        MeteorWidgetService.start(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        Timber.i("Native widget options changed");
        MeteorWidgetManager.updateWidgetIfNeeded(context, appWidgetId);
    }

    public static int[] getAllWidgetIds(Context ctx)
    {
        ComponentName thisWidget = new ComponentName(ctx, MeteorWidgetProvider.class);
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        return am.getAppWidgetIds(thisWidget);
    }
}
