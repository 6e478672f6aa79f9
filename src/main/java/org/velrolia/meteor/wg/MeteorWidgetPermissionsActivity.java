/*
 * Runs the shared permission flow of PermissionsActivity during widget setup, then confirms the
 * widget to the launcher and asks MeteorWidgetProvider to update. justAfterOnCreate captures the
 * widget ID from the launching intent so that done can return it in the result.
 */
package org.velrolia.meteor.wg;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import org.velrolia.meteor.PermissionsActivity;

public class MeteorWidgetPermissionsActivity extends PermissionsActivity {
    int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void justAfterOnCreate() {
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        //widget id - need to pass it back
    }

    @Override
    public void done(boolean granted) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        Intent i = new Intent(this, MeteorWidgetProvider.class);
        i.setAction(MeteorWidgetProvider.ACTION_WIDGET_UPDATE);
        this.sendBroadcast(i);
        finish();

    }

    @Override
    public String getFrom() {
        return "widget";
    }

    @Override
    public boolean backgroundNeeded() {
        return true;
    }
}
