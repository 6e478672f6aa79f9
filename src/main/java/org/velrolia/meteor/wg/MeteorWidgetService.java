/*
 * Refreshes every placed widget in one pass: it gets the device's last known location, loads data
 * for it, schedules the next update and redraws each widget. start() launches the service only
 * when widgets exist, as a foreground service on Android O and newer. onStartCommand builds an
 * RxJava chain that runs on an io thread and ends on the main thread in finish, which drops the
 * foreground state and stops the service. A failure to get a location does not stop the chain; it
 * becomes a pair of null coordinates.
 */
package org.velrolia.meteor.wg;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.velrolia.meteor.Meteor;
import org.velrolia.meteor.NotificationChannels;
import org.velrolia.meteor.PermissionUtil;
import org.velrolia.meteor.R;
import org.velrolia.meteor.Util;

import timber.log.Timber;

public class MeteorWidgetService extends Service
{
    private static final String EXTRA_WIDGET_FOREGROUND = "EXTRA_WIDGET_FOREGROUND";
    private static final String EXTRA_WIDGET_IDS = "EXTRA_WIDGET_IDS";
    /**
     * Set on each start command and read by finish to decide whether to leave the foreground
     * state.
     */
    boolean foreground;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called with 0L before loading; after a successful load, loadWidgetData schedules again
        // with the time the manager returns.
        MeteorWidgetManager.scheduleUpdateAlarm(getApplicationContext(), 0L);

        int[] wgIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        // Defaults to true when the extra is absent; start() always sets it.
        foreground = intent.getBooleanExtra(EXTRA_WIDGET_FOREGROUND, true);
        // Location errors are logged and replaced by new Double[2], whose elements are null, so
        // loadWidgetData still runs with null lat and lon. updateWidgetUI(wgIds) is built now, but
        // its loop runs only after the data load completes. Completion or error is delivered on
        // the main thread to updateDone or updateError.
        getLastLocation()
                .onErrorReturn(new Function<Throwable, Double[]>()
                {
                    @Override
                    public Double[] apply(Throwable throwable) throws Exception
                    {
                        Timber.e(throwable, "Error getting location");
                        return new Double[2];
                    }
                })
                .flatMapCompletable(new Function<Double[], Completable>()
                {
                    @Override
                    public Completable apply(Double[] location) throws Exception
                    {
                        // Index 0 is latitude and index 1 longitude, as getLastLocation fills
                        // them.
                        return loadWidgetData(location[0], location[1]);
                    }
                })
                .andThen(updateWidgetUI(wgIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action()
                {
                    @Override
                    public void run() throws Exception
                    {
                        updateDone();
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        updateError(throwable);
                    }
                });

        // startForeground runs right after subscribing; the completion callbacks are posted to the
        // main thread, which is busy in this method, so finish cannot leave the foreground state
        // before it is entered.
        if (foreground)
        {
            Intent notificationIntent = new Intent(this, Meteor.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification =
                    new NotificationCompat.Builder(this, NotificationChannels.OPERATION.name())
                            .setContentTitle(getText(R.string.widget_notification_title))
                            .setContentText(getText(R.string.widget_notification_text))
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentIntent(pendingIntent)
                            .setTicker(getText(R.string.widget_notification_title))
                            .setPriority(Notification.PRIORITY_MIN)
                            .build();

            startForeground(1234, notification);
        }
        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }

    private void updateError(Throwable throwable)
    {
        Timber.e(throwable, "Widget update error");
        finish();
    }

    private void updateDone()
    {
        Timber.i("Widget updated");
        finish();
    }

    /**
     * Shared end of the success and error paths, so the service stops after every update attempt.
     */
    private void finish()
    {
        if (foreground)
        {
            ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
        }
        stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Timber.i("Widget service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Timber.i("Widget service destroyed");
    }

    /**
     * Redraws the widgets one by one in the order of the ids carried by the start intent.
     */
    private Completable updateWidgetUI(final int... wgIds)
    {
        return Completable.fromAction(new Action()
        {
            @Override
            public void run() throws Exception
            {
                for (int id : wgIds)
                {
                    MeteorWidgetManager.updateWidgetUI(getApplicationContext(), id);
                }
            }
        });
    }

    /**
     * Loads data for the location, then schedules the next update at the time loadMeteorThumbData
     * returns; an exception here goes to updateError and skips the redraw.
     */
    private Completable loadWidgetData(final Double lat, final Double lon)
    {
        Timber.d("Going to load data for location %s/%s", lat, lon);
        return Completable.fromAction(new Action()
        {
            @Override
            public void run() throws Exception
            {
                long next = MeteorWidgetManager.loadMeteorThumbData(getApplicationContext(), lat, lon);
                MeteorWidgetManager.scheduleUpdateAlarm(getApplicationContext(), next);
            }
        });
    }

    /**
     * Runs on the chain's io thread: Tasks.await blocks until the Play Services task finishes and
     * must not run on the main thread. Without Play Services it uses the platform LocationManager
     * through Util. A missing background permission or no location throws, and onErrorReturn turns
     * that into null coordinates.
     */
    private Single<Double[]> getLastLocation()
    {

        return Single.fromCallable(new Callable<Double[]>()
        {
            @Override
            public Double[] call() throws Exception
            {
                if (!PermissionUtil.hasPermissionLocationBackground(getApplicationContext()))
                {
                    throw new Exception("No background permissions for widget");
                }

                Location l = null;
                if (Util.isPlayServices(MeteorWidgetService.this))
                {
                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(MeteorWidgetService.this);
                    l = Tasks.await(fusedLocationClient.getLastLocation());
                } else
                {
                    LocationManager locationManager =
                            (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null)
                    {
                        l = Util.getLastKnownLocation(locationManager);
                    }
                }
                if (l != null)
                {

                    return new Double[]{l.getLatitude(), l.getLongitude()};
                } else
                {
                    throw new Exception("No location found");
                }

            }
        });
    }

    /**
     * Reads the widget ids once and passes them to the service, and starts nothing when there are
     * none. On Android O and newer the service is started as a foreground service, and the extra
     * tells onStartCommand to post the notification.
     */
    public static final void start(Context ctx)
    {

        int[] ids = MeteorWidgetProvider.getAllWidgetIds(ctx);

        if (ids != null && ids.length >= 1)
        {
            Intent i = new Intent(ctx, MeteorWidgetService.class);
            i.putExtra(MeteorWidgetService.EXTRA_WIDGET_IDS, ids);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Timber.d("Start foreground service");
                i.putExtra(MeteorWidgetService.EXTRA_WIDGET_FOREGROUND, true);
                ctx.startForegroundService(i);
            } else
            {
                Timber.d("Start service");
                i.putExtra(MeteorWidgetService.EXTRA_WIDGET_FOREGROUND, false);
                ctx.startService(i);
            }

        } else
        {
            Timber.i("No widgets to update...cancelling");
        }
    }
}
