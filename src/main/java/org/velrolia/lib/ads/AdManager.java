/*
 * Runs a single shared ad engine. init fills the static instance and loads the saved AdConfig,
 * stored as JSON in SharedPreferences. mainActivityStart counts app starts that are spaced far
 * enough apart and asks the server for new ads once the update interval has passed. loadNewAdds
 * fetches the ad list with OkHttp and processNewAds merges it into the config. processNewAds then
 * queues ZIP downloads, which are unpacked into baseStorageDir/<adId> and switch the ad to ACTIVE.
 * tryToShowAd filters and ranks the ads and launches AdActivity. Network replies arrive on OkHttp
 * threads, so the methods that change the config are synchronized on the instance.
 */
package org.velrolia.lib.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.velrolia.lib.FileUtil;
import org.velrolia.lib.IdUtil;
import org.velrolia.lib.MLog;
import org.velrolia.lib.MLogger;

public class AdManager {

    /**
     * Factory that receives the manager's HTTP client and instance id; GALoggingAdCallback.Builder
     * implements it.
     */
    public interface AdCallbackBuilder {
        AdCallback build(OkHttpClient httpclient, String instanceId);
    }

    public interface AdCallback {
        void adDisplayed(String adId);

        void adReaction(String adId, Object... params);

        void adSetChanged();

        void error(String message, Throwable throwable);
    }

    private static final String PRODUCTION_SERVER_URL = "https://ads.adserver.example";

    /**
     * One day
     */
    private static final long DEFAULT_UPDATE_INTERVAL = 1000l * 60 * 60 * 24;

    /**
     * Key under which the whole AdConfig is stored as one JSON string.
     */
    private static final String PREF_SETTINGS = "org.velrolia.meteorlib.ads.PREF_SETTINGS";
    /**
     * Used as the SharedPreferences file name, not as a key.
     */
    private static final String PREF_FILE_NAME = "org.velrolia.meteorlib.ads.PREF_FILE_NAME";
    private static final String PREF_INSTANCE_ID = "org.velrolia.meteorlib.ads.PREF_INSTANCE_ID";
    private static final MLogger logger = MLog.getInstance(AdManager.class);
    /**
     * Created eagerly when the class loads; init changes this one object and getInstance returns
     * it.
     */
    private static AdManager instance = new AdManager();
    /**
     * Starts that come closer together than this count as one session and do not raise the start
     * counter.
     */
    private final long ACTIVITY_START_INTERVAL = 1000 * 60 * 30l; // 30min

    private long updateInterval = DEFAULT_UPDATE_INTERVAL;
    private AdConfig adConfig;
    private String appName;
    private Context context;
    private OkHttpClient httpClient;
    private File baseStorageDir;
    private String instanceId;
    private AdCallback adCallback;
    private int appVersion;
    private String adServerUrl;
    private boolean initialized;

    public AdManager() {

    }

    public static void init(Context context) {
        init(context, null, null, null, null, DEFAULT_UPDATE_INTERVAL, PRODUCTION_SERVER_URL, null);
    }

    public static void init(Context context, String adServerUrl, AdCallback adCallback) {
        init(context, null, null, null, null, DEFAULT_UPDATE_INTERVAL, adServerUrl, adCallback);
    }

    public static void init(Context context, OkHttpClient httpClient, String adServerUrl, AdCallback adCallback) {
        init(context, null, null, httpClient, null, DEFAULT_UPDATE_INTERVAL, adServerUrl, adCallback);
    }

    /**
     * adCallback is stored first so that a failure in any later step can still be reported through
     * error(). Each null argument gets a default: the package name, the manifest versionCode (or 0
     * if that lookup fails), a new OkHttpClient, <filesDir>/ads, and the production URL.
     * initialized is set only at the very end, so an exception leaves mainActivityStart,
     * tryToShowAd and loadNewAdds as no-ops.
     */
    public static void init(Context context, String appName, Integer appVersion, OkHttpClient httpClient, File baseStorageDir, long updateInInterval, String adServerUrl, AdCallback adCallback) {
        try {
            instance.adCallback = adCallback;

            // Returns with initialized still false and fires no error callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                logger.error("init: SDK under 9, OKHttp not supported, ADS will not work");
                return;
            }

            if (appName == null || appName.length() == 0) {
                appName = context.getPackageName();
            }

            if (adServerUrl == null) {
                adServerUrl = PRODUCTION_SERVER_URL;
            }

            if (appVersion == null) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    appVersion = packageInfo.versionCode;
                } catch (Exception e) {
                    logger.debug("Error getting app version");
                }

                if (appVersion == null) {
                    appVersion = 0;
                }
            }

            if (httpClient == null) {
                httpClient = new OkHttpClient();
            }

            if (baseStorageDir == null) {
                baseStorageDir = new File(context.getFilesDir(), "ads");
            }

            instance.appName = appName;
            instance.context = context;
            instance.httpClient = httpClient;
            instance.baseStorageDir = baseStorageDir;
            instance.updateInterval = updateInInterval;
            instance.appVersion = appVersion;
            instance.adServerUrl = adServerUrl;
            // sharedPrefs must be assigned before loadAdConfig below, because that method reads
            // from it.
            instance.sharedPrefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

            // Makes sure the storage root exists; recreateDirectory later makes each ad folder
            // with a single mkdir, which needs this parent to be there.
            FileUtil.openDir(baseStorageDir.toString());

            // If the stored config is missing or cannot be parsed, this yields null and a fresh
            // config replaces it, so earlier counters and ads are lost.
            instance.adConfig = instance.loadAdConfig();
            if (instance.adConfig == null) {
                instance.adConfig = createNewAdConfig();
            }

            instance.instanceId = instance.getDeviceId();
            instance.initialized = true;

        } catch (Exception e) {
            logger.error("Error init()", e);
            instance.error("Ad manager initialization error", e);
        }
    }

    public String getDeviceId() {
        return IdUtil.getDeviceId(context);
    }

    /**
     * Setting the shown timestamp to now makes each ad's waitSeconds count from the first launch
     * rather than from the epoch.
     */
    private static AdConfig createNewAdConfig() {
        AdConfig ret = new AdConfig();
        ret.resetStartsFromLastAd();
        ret.setShownTimestamp(System.currentTimeMillis());
        return ret;
    }

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }

    /**
     * Unknown ids (ad is null) and calls made before init are ignored without notice.
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The id and the
     * storage dir are the two values that locate the unpacked content at baseStorageDir/adId.
     */
    private void doShowAd(Ad ad) {
        if (initialized && ad != null) {
            logger.debug("_____________Showing AD: " + ad.getId());
            Intent i = new Intent(context, AdActivity.class);
            i.putExtra(AdActivity.EXTRA_ADID, ad.getId());
            i.putExtra(AdActivity.EXTRA_STORAGE_DIR, baseStorageDir.toString());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Skips every eligibility check in getAdsToShow and leaves the shown timestamp, the start
     * counter and the ad state unchanged.
     */
    public void showAd(String adId) {
        AdConfig ac = getAdConfig();
        Ad ad = ac.adsAsIdMap().get(adId);
        doShowAd(ad);
    }

    /**
     * The started timestamp is overwritten on every call, so the 30-minute window slides. For
     * starts at 10:00, 10:20 and 10:45, the last two add nothing, because each is compared with
     * the start just before it. The config is saved only inside the branch, so the timestamp of a
     * start that is not counted stays in memory only.
     */
    public synchronized void mainActivityStart() {

        if (!initialized) {
            return;
        }

        try {

            AdConfig ac = getAdConfig();
            long lastStart = ac.getStartedTimestamp();

            ac.setNowAsStartedTimestamp();

            if (lastStart + ACTIVITY_START_INTERVAL < ac.getStartedTimestamp()) {
                ac.incStartsFromLastAd();
                logger.debug("Incrementing starts..." + ac.getStartsFromLastAd());

                long lastUpdate = ac.getLastUpdateDate();
                // With the one-day default, an update at 09:00 lets the next fetch happen at the
                // first counted start after 09:00 on the next day. loadNewAdds runs
                // asynchronously, so the save below stores only the counter and the timestamp.
                if (lastUpdate + updateInterval < System.currentTimeMillis()) {
                    logger.debug("Going to load new ads");
                    loadNewAdds();
                } else {
                    logger.debug("Not yet time to load new ads");
                }

                saveAdConfig();
            }

        } catch (Exception e) {
            logger.error("Error mainActivityStart()", e);
            error("mainActivityStart dispaly error", e);
        }
    }

    /**
     * Shows the highest-priority ad that is currently eligible, if any.
     */

    public synchronized void tryToShowAd() {

        if (!initialized) {
            return;
        }

        try {

            AdConfig ac = getAdConfig();
            if (ac == null) {
                return;
            }

            logger.debug("Attempt to show add: " + ac);

            List<Ad> adToShow = getAdsToShow(ac);

            if (adToShow == null || adToShow.isEmpty()) {
                logger.debug("No Ads to show yet");
            } else {
                // Index 0 holds the highest priority, because getAdsToShow sorts in descending
                // order.
                Ad theAd = adToShow.get(0);
                doShowAd(theAd);
                // Resetting both values restarts waitSeconds and waitExecutions for every ad, not
                // just for the one shown.
                ac.setShownTimestamp(System.currentTimeMillis());
                ac.resetStartsFromLastAd();

                // A SHOWN ad fails the ACTIVE check in getAdsToShow, so a non-recurring ad is
                // displayed once. Recurring ads stay ACTIVE and become eligible again after their
                // waits.
                if (!theAd.isRecurent()) {
                    theAd.setState(Ad.AdState.SHOWN);
                }

                saveAdConfig();
            }

        } catch (Exception e) {
            logger.error("Error processting tryToShowAd()", e);
            error("AD dispaly error", e);
        }
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /**
     * Returns the eligible ads in descending priority order, or an empty list when none qualify.
     */
    private List<Ad> getAdsToShow(AdConfig ac) {

        Date now = new Date();
        // The value is in whole seconds and the check below is strict. With waitSeconds 60, an ad
        // shown 60.9 s ago (60 after division) is still held back; it becomes eligible at 61 s.
        long secFromLastShow = (System.currentTimeMillis() - ac.getShownTimestamp()) / 1000;

        List<Ad> actives = new ArrayList<Ad>();
        // converToAd creates ads as DIRTY. updateContentState switches them to ACTIVE once their
        // ZIP has unpacked, and only then can they pass the state check.
        for (Ad ad : ac.getAds()) {
            if (!ad.isExpired()
                    && ad.getState() == Ad.AdState.ACTIVE
                    && ad.getValidFrom().before(now)
                    && ad.getValidTo().after(now)
                    && secFromLastShow > ad.getWaitSeconds()
                    && ac.getStartsFromLastAd() >= ad.getWaitExecutions()
                    && appsNotInstaled(ad.getDontShowIfAppsInstaled())
            ) {
                actives.add(ad);
            }
        }

        if (actives.isEmpty()) {
            return actives;
        }

        // A null priority counts as 0, and p2.compareTo(p1) puts the highest first.
        // Collections.sort is stable, so ties keep their config order. For example, priorities 5,
        // null, 2 become 5, 2, null.
        Collections.sort(actives, new Comparator<Ad>() {
            @Override
            public int compare(Ad lhs, Ad rhs) {
                Integer p1 = lhs.getPriority();
                Integer p2 = rhs.getPriority();
                if (p1 == null) {
                    p1 = 0;
                }
                if (p2 == null) {
                    p2 = 0;
                }
                return p2.compareTo(p1);
            }
        });

        return actives;
    }

    /**
     * Returns false as soon as one listed package is found installed; a null or empty set always
     * returns true.
     */
    private boolean appsNotInstaled(Set<String> appNames) {
        if (appNames == null || appNames.isEmpty()) {
            return true;
        }

        for (String pkgName : appNames) {
            if (isPackageInstalled(pkgName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and this method treats
     * that as "not installed".
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Removes all unpacked content and recreates the empty folder. It then replaces the config
     * with a fresh one, which drops all ads, counters and timestamps, saves it, and asks for a new
     * ad list at once; that fetch does nothing if init never finished.
     */
    public synchronized void clearData() {
        logger.debug("clearing all ads");
        try {
            FileUtil.deleteDirectory(baseStorageDir);
            FileUtil.openDir(baseStorageDir.toString());
        } catch (Exception e) {
            logger.error("Error clearing all ad files", e);
        }

        adConfig = AdManager.createNewAdConfig();
        saveAdConfig();
        loadNewAdds();
    }

    /**
     * The request is only queued; processNewAds runs later on an OkHttp thread. lang carries the
     * locale's country and lang2 its language, so en_US gives lang=US and lang2=en.
     */
    public void loadNewAdds() {

        if (!initialized) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        HttpUrl url = HttpUrl.parse(adServerUrl + "/ads").newBuilder()
                .addQueryParameter("app", appName)
                .addQueryParameter("appVersion", "" + appVersion)
                .addQueryParameter("instanceId", instanceId)
                .addQueryParameter("lang", context.getResources().getConfiguration().locale.getCountry())
                .addQueryParameter("lang2", context.getResources().getConfiguration().locale.getLanguage())
                .addQueryParameter("density", "" + dm.densityDpi)
                .addQueryParameter("screenSize", dm.widthPixels + "x" + dm.heightPixels)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.error("Failure reading ads", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Responses that are not 2xx are dropped without a callback. Parse and merge
                // errors are only logged. The response is closed in both cases.
                if (response.isSuccessful()) {
                    try {
                        String adsJson = response.body().string();
                        GetAdsResponse adsResponse = MyGsonBuilder.build().fromJson(adsJson, GetAdsResponse.class);
                        processNewAds(adsResponse);
                    } catch (Exception e) {
                        logger.error("error while reading ads", e);
                    }
                }
                response.close();
            }
        });
    }

    /**
     * Rebuilds the ad list in the order the server sends it. adsMap holds the earlier ads by id.
     * Each server ad reuses its stored Ad, which keeps its state and load count. A fresh DIRTY Ad
     * is built instead when no stored Ad exists, or when the hash changed and canDeleteContent()
     * is false.
     */
    private synchronized void processNewAds(GetAdsResponse adsResponse) {
        logger.debug("going to process new ads");
        AdConfig ac = getAdConfig();
        Map<String, Ad> adsMap = ac.adsAsIdMap();
        ac.getAds().clear();
        for (AdTo adto : adsResponse.getAds()) {
            Ad ad = adsMap.get(adto.getId());
            if (ad == null) {
                ad = converToAd(adto);
            }

            if (!ad.getHash().equals(adto.getHash())) {
                if (!ad.canDeleteContent()) {
                    ad = converToAd(adto);
                }
            }

            // An earlier ad that has now expired is not removed from adsMap, so its content is
            // deleted below along with the ads the server dropped.
            if (ad.isExpired()) {
                // expired ads are not kept
                continue;
            }

            ac.getAds().add(ad);
            adsMap.remove(ad.getId());
        }

        // Saving and notifying happen before the deletions and downloads, so listeners see the new
        // list while content may still be missing.
        ac.setLastUpdateDate();
        saveAdConfig();
        onAdSetChanged();

        for (String key : adsMap.keySet()) { // delete content of ads missing from the new set
            deleteAdContent(key);
        }

        // Each download ends in updateContentState, which saves the config and notifies listeners
        // again.
        for (Ad ad : ac.getAds()) {
            if (ad.shouldDownloadContent()) {
                startContentLoad(ad);
            }
        }
    }

    /**
     * The folder name comes from an ad id, so it is checked to stay under baseStorageDir before
     * anything is deleted.
     */
    private synchronized void deleteAdContent(String key) {
        File dir = new File(baseStorageDir, key);
        if (!isInsideDirectory(baseStorageDir, dir)) {
            logger.error("Invalid ad id, content not deleted: " + key);
            return;
        }
        logger.debug("Deleting ad content: " + dir);
        FileUtil.deleteDirectory(dir);
    }

    /**
     * Canonical paths resolve ".." and symlinks. The appended separator makes both the base itself
     * and a sibling such as ads2 next to ads fail the test. For example, base /files/ads with id
     * ../x resolves to /files/x and is rejected.
     */
    private static boolean isInsideDirectory(File base, File dir) {
        try {
            return dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The captured Ad is only used for its id. The result is applied to whichever Ad has that id
     * in the config when the download ends.
     */
    private void startContentLoad(final Ad ad) {

        logger.debug("going to download content for: " + ad.getId());

        HttpUrl url = HttpUrl.parse(ad.getZipUrl()).newBuilder().build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.error("Failure downloading ad content", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                processContentLoad(ad, response);
                response.close();
            }
        });
    }

    /**
     * Runs under the manager lock, so other synchronized methods wait while the archive unpacks.
     * Every failure, including an id rejected by recreateDirectory, still counts as one load
     * attempt.
     */
    private synchronized void processContentLoad(Ad ad, Response response) {
        if (response.isSuccessful()) {
            try {
                File f = recreateDirectory(baseStorageDir, ad.getId());
                unzipStream(f, response.body().byteStream());
                updateContentState(ad.getId(), true);
                logger.debug("Ad content loaded successfully");
            } catch (Exception e) {
                updateContentState(ad.getId(), false);
                logger.error("Failure unzipping content", e);
            }
        } else {
            updateContentState(ad.getId(), false);
            logger.error("Response not successfull (" + response.code() + ")");
        }
    }

    /**
     * Looks the ad up again by id, because processNewAds may have replaced the list since the
     * download began; an ad that has been dropped is ignored. The load count rises on both success
     * and failure, but only success makes the ad ACTIVE.
     */
    private synchronized void updateContentState(String id, boolean ok) {
        AdConfig ac = getAdConfig();
        if (ac == null) {
            return;
        }

        Ad ad = ac.adsAsIdMap().get(id);
        if (ad == null) {
            logger.debug("No such Ad " + id + " to update");
            return;
        }

        ad.incContentLoadCount();
        if (ok) {
            ad.setState(Ad.AdState.ACTIVE);
        }

        saveAdConfig();
        onAdSetChanged();
    }

    /**
     * Deleting first means files left from an earlier version of the ad do not survive next to the
     * new archive's files.
     */
    private File recreateDirectory(File baseStorageDir, String id) {
        File dir = new File(baseStorageDir, id);
        if (!isInsideDirectory(baseStorageDir, dir)) {
            throw new IllegalArgumentException("Invalid ad id: " + id);
        }
        FileUtil.deleteDirectory(dir);
        dir.mkdir();
        return dir;
    }

    /**
     * Closing the ZipInputStream also closes the response stream it wraps.
     */
    private void unzipStream(File dirTo, InputStream is) throws IOException {
        logger.debug("Processing loaded ad content...");
        try (ZipInputStream z = new ZipInputStream(is)) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            String basePath = dirTo.getCanonicalPath() + File.separator;

            while ((entry = z.getNextEntry()) != null) {
                File file = new File(dirTo, entry.getName());

                // skip entries that would land outside the target directory
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    if (!file.isDirectory()) {
                        file.mkdirs();
                    }
                    continue;
                }

                // Existing files are overwritten. If an entry's parent folder was not created by
                // an earlier directory entry, the FileOutputStream throws, and that aborts the
                // whole unpack.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int read = 0;
                    // z.read returns data only up to the end of the current entry, so this loop
                    // copies exactly one file.
                    while ((read = z.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * dateLoaded records when the conversion happened; the DIRTY state keeps the ad out of
     * getAdsToShow until its content loads.
     */
    private Ad converToAd(AdTo adto) {
        Ad ret = new Ad();
        ret.setId(adto.getId());
        ret.setDateLoaded(new Date());
        ret.setValidFrom(adto.getValidFrom());
        ret.setValidTo(adto.getValidTo());
        ret.setZipUrl(adto.getZipUrl());
        ret.setHash(adto.getHash());
        ret.setWaitExecutions(adto.getWaitExecutions());
        ret.setWaitSeconds(adto.getWaitSeconds());
        ret.setDontShowIfAppsInstaled(adto.getDontShowIfAppsInstaled());
        ret.setState(Ad.AdState.DIRTY);
        ret.setRecurent(adto.isRecurent());
        ret.setPriority(adto.getPriority());
        return ret;
    }

    private SharedPreferences sharedPrefs;

    /**
     * Returns null both when nothing is stored and when the JSON cannot be parsed, so init starts
     * over with a new config.
     */
    private synchronized AdConfig loadAdConfig() {
        String serialized = sharedPrefs.getString(PREF_SETTINGS, null);
        if (serialized == null) {
            return null;
        }

        try {
            return MyGsonBuilder.build().fromJson(serialized, AdConfig.class);
        } catch (Exception e) {
            logger.error("Error loading conf file", e);
            return null;
        }
    }

    /**
     * commit() writes synchronously, and the lock keeps concurrent saves from interleaving.
     * Failures are only logged, so the config in memory can differ from what is stored.
     */
    private synchronized void saveAdConfig() {
        try {
            String serialized = MyGsonBuilder.build().toJson(getAdConfig());
            sharedPrefs
                    .edit()
                    .putString(PREF_SETTINGS, serialized)
                    .commit();
        } catch (Exception e) {
            logger.error("Error saving conf file", e);
        }
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Like the other three wrappers below, this skips a null callback and logs instead of
     * rethrowing a listener exception, so a failing listener cannot abort a save or a download.
     */
    protected void onAdSetChanged() {
        if (adCallback != null) {
            try {
                adCallback.adSetChanged();
            } catch (Exception e) {
                logger.error("Error in AD callback adSetChanged()");
            }
        }
    }

    protected void onAdReaction(String adId, Object... params) {
        if (adCallback != null) {
            try {
                adCallback.adReaction(adId, params);
            } catch (Exception e) {
                logger.error("Error in AD callback adReaction()");
            }
        }
    }

    protected void onAdDisplayed(String adId) {
        if (adCallback != null) {
            try {
                adCallback.adDisplayed(adId);
            } catch (Exception e) {
                logger.error("Error in AD callback adDisplayed()");
            }
        }
    }

    protected void error(String message, Throwable t) {
        if (adCallback != null) {
            try {
                adCallback.error(message, t);
            } catch (Exception e) {
                logger.error("Error in AD callback error()");
            }
        }
    }

}
