/*
 * Sets up process-wide services when the app starts and holds the radar frame data that the rest
 * of the app reads. onCreate installs logging, records the install id, creates the loader and the
 * orientation provider, chains an uncaught-exception handler and tries to start ads. getFreshData
 * resets the images and futures lists to null slots and subscribes to the loader on an IO thread.
 * It then fills those slots by index on the main thread, while local broadcasts announce the
 * start, each item and the completion. The static instance is assigned only in onCreate, so
 * getInstance returns null before that runs.
 */
package org.velrolia.meteor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.velrolia.lib.IdUtil;
import org.velrolia.lib.UDPLogger;
import org.velrolia.lib.ads.AdManager;
import org.velrolia.lib.ads.GALoggingAdCallback;

import timber.log.Timber;

public class MeteorApplication extends Application {
    private static MeteorApplication instance;
    /**
     * Both lists are synchronized wrappers because they are cleared and padded on the thread that
     * calls getFreshData, and written by index on the main thread in onNext.
     */
    private List<MeteorImage> images = Collections.synchronizedList(new LinkedList<MeteorImage>());
    private List<MeteorImage> futures = Collections.synchronizedList(new LinkedList<MeteorImage>());
    private MeteorLoader2 loader;
    /**
     * Wall-clock time in milliseconds after which a new query is due; it stays null until the
     * first INFO item arrives.
     */
    private Long nextQMills;
    /**
     * Subscription of the running download; it is non-null and not disposed only while a load is
     * in progress, which is what isLoading checks.
     */
    private Disposable loading;
    private static final String PREF_FILE="meteor";
    private static final String PROP_ID="install-id";
    private String instID=null;
    public static final String ACTION_RADAR_DATA_UPDATE_START = "ACTION_RADAR_DATA_UPDATE_START";
    public static final String ACTION_RADAR_DATA_UPDATE = "ACTION_RADAR_DATA_UPDATE";
    public static final String ACTION_RADAR_DATA_UPDATE_DONE = "ACTION_RADAR_DATA_UPDATE_DONE";
    /**
     * Starts at -1 until the first getFreshData call, which points it at the newest image slot.
     */
    private int actualFrameIndex = -1;
    private OrientationProvider orientationProvider;

    public static MeteorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RxJavaPlugins.setErrorHandler(e -> {
            Timber.e(e, "Undeliverable error...fix this");
        });

        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new UDPErrorTree());
        }

        NotificationChannels.initChannels(this);

        // This must be read before getInstanceInfo, because that calls getInstId, which writes the
        // id. If it were checked afterwards the key would always be present and NEW would never be
        // logged.
        boolean newInstall = !getSharedPreferences(PREF_FILE, MODE_PRIVATE).contains(PROP_ID);
        InstanceInfo info=getInstanceInfo();
        UDPLogger.initialize(info.loggerString(), BuildConfig.UDP_LOGGING_HOST, BuildConfig.UDP_LOGGING_PORT);
        if (newInstall) logEvent("NEW");
        logEvent("CREATE");

        instance=this;
        loader=new MeteorLoader2(this, getInstId());

        orientationProvider=new OrientationProvider(getApplicationContext());

        // The handler's constructor captures whatever handler is the default at this moment, so
        // the new one logs the error and then delegates to it, and the usual crash still happens.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        initializeApplication();
    }

    public static void logEvent(String event) {
        UDPLogger.log(event);
    }
    public static void logEvent(String event, Throwable exception) {
        UDPLogger.log(event, exception);
    }

    public OrientationProvider getOrientationProvider() {
        return orientationProvider;
    }

    /**
    *  Class that handles uncaught exceptions. We just log them to UDP logger, and allow
    *  app to crash as usual
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultUEH;

        public CustomExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logEvent("ERROR", e);
            defaultUEH.uncaughtException(t, e);
        }
    }

    private void initializeApplication() {
        // Any Throwable, including linkage errors on old platform versions, is caught here, so a
        // failure in ad setup does not stop startup.
        try {
            OkHttpClient httpClient = new OkHttpClient();
            GALoggingAdCallback gaCallback = new GALoggingAdCallback(
                    httpClient, "UA-XXXXXXXX-X",
                    IdUtil.getDeviceId(getApplicationContext()), "org.velrolia.meteor.development");

            AdManager.init(getApplicationContext(), httpClient, "http://ads.example:9999", gaCallback);
        } catch (Throwable t) {
            Timber.w("Can't initialize AD manager. Old android.");

        }

    }

    public synchronized void getFreshData(int imagesCount, int futureCount) {
        // A running download is not restarted or reset; calls are ignored until onComplete or
        // onError clears loading.
        if (isLoading()) return;
        getImages().clear();
        getFutures().clear();

        // Null placeholders give each list its final size so onNext can set items by index; an
        // item index at or above the requested count would throw IndexOutOfBoundsException.
        for(int i=0;i<imagesCount;i++) {
            getImages().add(null);
        }
        for(int i=0;i<futureCount;i++) {
            getFutures().add(null);
        }
        // Points at the newest image slot: imagesCount 6 gives 5, and imagesCount 0 gives -1,
        // which is clamped to 0.
        actualFrameIndex=getImages().size()-1;
        if(actualFrameIndex<0) actualFrameIndex=0;
        Timber.d("Going to start load %s,%s", imagesCount, futureCount);

        // The download runs on the IO scheduler while every callback runs on the main thread, so
        // list writes and broadcasts happen there.
        loader.downloadData(imagesCount,futureCount).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MeteorImage>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored before any item arrives, so isLoading reports true for the whole
                // download.
                loading=d;
                Intent bi=new Intent(ACTION_RADAR_DATA_UPDATE_START);
                LocalBroadcastManager.getInstance(MeteorApplication.this).sendBroadcast(bi);
            }

            @Override
            public void onNext(MeteorImage meteorImage) {
                Timber.d("Image downloaded %s", meteorImage);
                // INFO items fill no slot and only schedule the next query. For example, getNextQ
                // 30000 at time T gives T+30000, and without it the result is T+60000 from the
                // default delay.
                if (meteorImage.getType() == MeteorImage.Type.INFO) {
                    if (meteorImage.getNextQ() != null) {
                        nextQMills = System.currentTimeMillis() + meteorImage.getNextQ();
                    } else {
                        nextQMills = System.currentTimeMillis() + MeteorConstants.DEFAULT_RELOAD_DELAY;
                    }
                } else if (meteorImage.getType() == MeteorImage.Type.FUTURE) {
                    getFutures().set(meteorImage.getIndex(), meteorImage);
                } else {
                    getImages().set(meteorImage.getIndex(), meteorImage);
                }
                Intent bi=new Intent(ACTION_RADAR_DATA_UPDATE);
                LocalBroadcastManager.getInstance(MeteorApplication.this).sendBroadcast(bi);
            }

            @Override
            public void onError(Throwable e) {
                // Clearing loading lets the next getFreshData run. No DONE broadcast is sent on
                // error, so listeners see only START and UPDATE.
                loading = null;
                Timber.e(e, "Error refreshing data");
            }

            @Override
            public void onComplete() {
                loading = null;
                Intent bi=new Intent(ACTION_RADAR_DATA_UPDATE_DONE);
                LocalBroadcastManager.getInstance(MeteorApplication.this).sendBroadcast(bi);
            }

        });
    }

    public Long getNextQuery() {
        return nextQMills;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(this);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the result is null, which is reported as unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    public void setActualFrameIndex(int actualFrameIndex) {
        this.actualFrameIndex=actualFrameIndex;
    }

    public int getActualFrameIndex() {
        return actualFrameIndex;
    }
    /**
     * Generates a random UUID on first use and persists it, so later calls return the same id.
     * onCreate logs "NEW" for it once the UDP logger is set up.
     */
    public String getInstId() {
        SharedPreferences pref=getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if ((instID = pref.getString(PROP_ID, null)) == null) {
            instID = UUID.randomUUID().toString();
            pref.edit().putString(PROP_ID, instID).apply();
        }
        return instID;
    }

    public List<MeteorImage> getImages() {
        return images;
    }

    public List<MeteorImage> getFutures() {
        return futures;
    }

    public InstanceInfo getInstanceInfo() {
        // Each call builds a new snapshot; onCreate passes its loggerString to initialize the UDP
        // logger.
        InstanceInfo ret =new InstanceInfo();
        ret.instId= getInstId();
        ret.model= Build.MODEL;
        ret.device=Build.DEVICE;
        ret.os=Build.VERSION.SDK_INT;
        ret.codeName = Build.VERSION.CODENAME;
        ret.version= IdUtil.getVersion(this);
        ret.packageName = getPackageName();
        ret.manufacturer=Build.MANUFACTURER;
        return ret;
    }

    public boolean isLoading() {
        // The field is read once into a local, so the null check and isDisposed use the same
        // reference even if a callback clears the field in between.
        Disposable loading = this.loading;
        return loading!=null && !loading.isDisposed();
    }

    class UDPErrorTree extends Timber.Tree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only priorities above INFO, namely WARN, ERROR and ASSERT, reach the UDP logger.
            // This tree is planted only in non-debug builds, so debug and info output goes nowhere
            // there.
            if (priority > Log.INFO) {
                UDPLogger.log(message, t);
            }
        }
    }

}
