/*
 * Downloads a feed, builds a list of past and future image frames from the feed's time and step,
 * and fetches each frame, keeping results in a small file cache. downloadData calls downloadFeed,
 * which uses the network copy or falls back to the cached one. generateDownloadList expands the
 * feed into requests, and downloadImage serves each from the cache or the network. Every request
 * of one downloadData call carries the same random tag, so LoadBalancingInterceptor resolves an
 * ordered host list from DNS once per call and shares it. InternalCache's preserve set records
 * which files were used, and the cleanup run after a completed call deletes the rest.
 */
package org.velrolia.meteor;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.velrolia.component.RandomCollection;
import org.velrolia.lib.IdUtil;

import timber.log.Timber;

public class MeteorLoader2 {

    /**
     * Placeholder host for built URLs; for tagged requests the interceptor replaces it with names
     * of the form "<id>.download.service.example".
     */
    private static final String DOWNLOAD_DOMAIN = "download.service.example";
    /**
     * Its A records are read by getDomainList as a server list rather than as connection targets.
     */
    private static final String DNS_DOMAIN = "dns.service.example";

    private static final String URI_FEED = "feed";
    private static final String URI_IMAGES = "images/radar";
    private static final String URI_THUMB = "images/thumb";

    /**
     * One client is built in the constructor and used for every request, so its interceptors and
     * resolver apply to all downloads.
     */
    private OkHttpClient client;
    private Context context;

    private String instId;
    /**
     * Shared by downloadFeed, downloadImage and the cleanup after downloadData; its preserve set
     * carries state between those calls.
     */
    private InternalCache internalCache;


    public MeteorLoader2(Context ctx, String instId) {

        this.context = ctx;
        this.instId = instId;
        this.internalCache = new InternalCache();

        OkHttpClient.Builder bld = new OkHttpClient.Builder();

        HttpLoggingInterceptor hli = new HttpLoggingInterceptor();
        // BODY level logs full headers and bodies, image bytes included; as a network interceptor
        // it sees each attempt with the host already rewritten.
        hli.setLevel(HttpLoggingInterceptor.Level.BODY);
        bld.addNetworkInterceptor(hli);
        // Application interceptor: it runs once per call and may call proceed several times, once
        // per candidate host.
        bld.addInterceptor(new LoadBalancingInterceptor());

        bld.connectTimeout(10, TimeUnit.SECONDS);
        bld.readTimeout(10, TimeUnit.SECONDS);
        bld.writeTimeout(10, TimeUnit.SECONDS);
        bld.retryOnConnectionFailure(true);
        // Every host lookup, including those for the rewritten hosts, goes through doDns and its
        // five-second timeout.
        bld.dns(getSafeDns());
        bld.followRedirects(true);
        // HTTP caching is off; reuse of responses is handled by InternalCache instead.
        bld.cache(null);
        client = bld.build();
    }

    private Dns getSafeDns() {
        return new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                // blockingGet holds the OkHttp thread while doDns runs on the io scheduler. An
                // empty result only comes from the error path's mutable ArrayList, because a
                // successful getAllByName returns at least one address or throws, so the add below
                // works.
                List<InetAddress> ret = doDns(hostname).blockingGet();
                if (ret.isEmpty()) {
                    // fall back to a fixed address when resolution fails
                    ret.add(InetAddress.getByName("203.0.113.45"));
                }
                return ret;
            }
        };
    }

    /**
     * Any failure, whether an unsuccessful response, an error, or a failed store that was not
     * swallowed, resumes with the cached feed, whose cached flag is true. If no cached copy can be
     * read, that read error reaches the subscriber.
     */
    private Single<ServerInfo> downloadFeed(String requestTag) {

        return download(URI_FEED, null, requestTag)
                .flatMap(new Function<ServerInfo, Single<ServerInfo>>() {
                    @Override
                    public Single<ServerInfo> apply(final ServerInfo serverInfo) throws Exception {
                        if (!serverInfo.isSuccessful) {
                            // Turning an unsuccessful result into an error is what routes it to
                            // the cache fallback below.
                            return Single.error(new Exception("No success to get initial feed"));
                        }
                        // A failed write is ignored so that a disk problem does not discard a feed
                        // that was just fetched.
                        return internalCache.store(URI_FEED, serverInfo)
                                .onErrorComplete()
                                .andThen(Single.just(serverInfo))
                                ;
                    }
                })
                .onErrorResumeNext(internalCache.get(URI_FEED));
    }


    /**
     * Emits one INFO item and then one item per frame, so past 3 and future 2 give 6 items.
     * Because of flatMap they arrive in completion order, not list order. Failed frames arrive
     * with state ERROR instead of ending the stream.
     */
    public Observable<MeteorImage> downloadData(final int past, final int future) {

        // A new tag per call gives this call its own pruned host list in the interceptor.
        final String downloadTag = UUID.randomUUID().toString();

        return downloadFeed(downloadTag)
                .flatMapObservable(new Function<ServerInfo, Observable<MeteorImage>>() {
                    @Override
                    public Observable<MeteorImage> apply(final ServerInfo feedServerInfo) throws Exception {
                        return Observable.fromIterable(generateDownloadList(feedServerInfo, past, future))
                                .flatMap(new Function<MeteorImage, Observable<MeteorImage>>() {
                                    @Override
                                    public Observable<MeteorImage> apply(final MeteorImage imageDownloadRequest) throws Exception {

                                        if (imageDownloadRequest.getType() == MeteorImage.Type.INFO) {
                                            // nextQ comes only from a fresh feed; with a cached
                                            // feed the INFO item keeps its own value.
                                            if (!feedServerInfo.cached) {
                                                imageDownloadRequest.setNextQ(feedServerInfo.nextQ);
                                            }
                                            return Observable.just(imageDownloadRequest);
                                        }

                                        // The id serves both as the cache key and as the last path
                                        // segment under images/radar.
                                        return downloadImage(imageDownloadRequest.getId(), downloadTag)
                                                .map(new Function<ServerInfo, MeteorImage>() {
                                                    @Override
                                                    public MeteorImage apply(ServerInfo serverInfo) throws Exception {
                                                        // download reports failures through isSuccessful
                                                        // rather than by erroring, and cache hits are always
                                                        // successful because only successful results are
                                                        // stored.
                                                        if (serverInfo.isSuccessful) {
                                                            imageDownloadRequest.setState(MeteorImage.State.SUCCESS);
                                                            imageDownloadRequest.setRawBytes(serverInfo.data);
                                                            imageDownloadRequest.setCached(serverInfo.cached);
                                                        } else {
                                                            imageDownloadRequest.setState(MeteorImage.State.ERROR);
                                                        }
                                                        return imageDownloadRequest;
                                                    }
                                                })
                                                .toObservable();
                                    }
                                });


                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        internalCache.cleanup()
                                .subscribeOn(Schedulers.io())
                                .subscribe()
                                ;
                    }
                });
    }

    public Single<MeteorThumb> downloadThumb(final Double lat, final Double lon) {
        Map<String, String> params = new HashMap<>();
        // Both coordinates are needed; if either is null no query parameters are sent. Values use
        // Double's string form, so 50.08 becomes "50.08".
        if (lat != null && lon != null) {
            params.put("lat", lat+"");
            params.put("lon", lon+"");
        }

        return download(URI_THUMB, params, null)
                .map(new Function<ServerInfo, MeteorThumb>() {
                    @Override
                    public MeteorThumb apply(ServerInfo si) throws Exception {
                        if (!si.isSuccessful) {
                            // Thumbs bypass InternalCache, so a failed download becomes an error
                            // with no fallback.
                            throw new IOException("Thumb download failed");
                        }
                        return MeteorThumb.create(si.data, si.nextQ, si.actualDate, si.futureLevels);
                    }
                });
    }

    /**
     * Order is INFO at index -1, then past frames counting back from actualDate (inclusive), then
     * future frames after it. With actualDate 12:00, step 5, past 3 and future 2, the image frames
     * are 12:00, 11:55 and 11:50 (indices 0 to 2), and the future frames are 12:05 and 12:10
     * (indices 0 and 1). Both future paths also carry the 12:00 stamp.
     */
    private List<MeteorImage> generateDownloadList(final ServerInfo si, int past, int future) {

        Calendar c = Calendar.getInstance();
        c.setTime(si.actualDate);

        // Taken before the loops move c, so every future path shares the feed's stamp.
        String futureDate = MeteorConstants.dfFrom.format(c.getTime());

        List<MeteorImage> ret = new ArrayList<MeteorImage>();
        ret.add(new MeteorImage(null, -1, MeteorImage.Type.INFO, null));
        for (int i = 0; i < past; i++) {
            String path = "image-" + MeteorConstants.dfFrom.format(c.getTime());
            ret.add(new MeteorImage(path, i, MeteorImage.Type.IMAGE, c.getTime()));
            c.add(Calendar.MINUTE, si.stepMin * -1);
        }
        // The reset makes future frames count forward from actualDate, not from the oldest past
        // frame.
        c.setTime(si.actualDate);
        for (int j = 0; j < future; j++) {
            c.add(Calendar.MINUTE, si.stepMin * 1);
            String path = "future-" + futureDate + "-" + MeteorConstants.dfFrom.format(c.getTime());
            ret.add(new MeteorImage(path, j, MeteorImage.Type.FUTURE, c.getTime()));
        }
        return ret;
    }


    /**
     * HTTP and network failures, including the interceptor's IOException, do not error this
     * Single. The catch logs them and returns a ServerInfo with isSuccessful false and no data. A
     * header that fails to parse also makes the whole result unsuccessful, since parsing happens
     * inside the try. Exceptions raised while building the request, before the try, do propagate.
     */
    private Single<ServerInfo> download(final String path, final Map<String, String> params, final String requestTag) {
        return Single.fromCallable(new Callable<ServerInfo>() {
            @Override
            public ServerInfo call() throws Exception {
                HttpUrl.Builder url = new HttpUrl.Builder().scheme("http").host(DOWNLOAD_DOMAIN).addPathSegments(path);
                if (params != null && !params.isEmpty()) {
                    for(Map.Entry<String, String> ent : params.entrySet()) {
                        url.addQueryParameter(ent.getKey(), ent.getValue());
                    }
                }
                HttpUrl httpUrl = url.build();

                Request.Builder request = new Request.Builder().url(httpUrl)
                        .addHeader("X-App-Version", IdUtil.getVersion(context))
                        ;

                if (instId != null) {
                    request.addHeader("X-Inst-Id", instId);
                }

                if (requestTag != null) {
                    // The tag is the key the interceptor uses to share one host list across a
                    // call's requests.
                    request.tag(requestTag);
                }

                Timber.d("Downloading: %s", httpUrl.toString());

                ServerInfo ret = new ServerInfo();
                try (Response r = client.newCall(request.build()).execute()) {
                    if (r.isSuccessful()) {
                        String dateValue = r.header("X-Frame-Date");
                        String stepValue = r.header("X-Step-Min");
                        String nextQ = r.header("X-Next-Query");
                        String futureDateValue = r.header("X-Future-Date");
                        String futureLevelsValue = r.header("X-Future-Levels");
                        if (dateValue != null) {
                            ret.actualDate = MeteorConstants.dfFrom.parse(dateValue);
                        }
                        if (stepValue != null) {
                            ret.stepMin = Integer.parseInt(stepValue);
                        }
                        if (nextQ != null) {
                            ret.nextQ = Long.parseLong(nextQ);
                        }
                        if (futureDateValue != null) {
                            ret.futureDate = MeteorConstants.dfFrom.parse(futureDateValue);
                        }
                        if (futureLevelsValue != null) {
                            ret.futureLevels = futureLevelsValue;
                        }

                        // The body is read last, so any earlier exception leaves isSuccessful
                        // false even if some fields were already set.
                        ret.data = r.body().bytes();
                        ret.isSuccessful = true;
                    }

                } catch (Exception e) {
                    Timber.w(e, "Error downloading");
                }
                return ret;
            }
        });
    }

    /**
     * A missing or unreadable cache file falls through to the network. The result is stored under
     * the bare path, without the images prefix.
     */
    private Single<ServerInfo> downloadImage(final String path, final String requestTag) {
        return internalCache.get(path)
                .onErrorResumeNext(download(URI_IMAGES+"/"+path, null, requestTag)
                        .flatMap(new Function<ServerInfo, Single<ServerInfo>>() {
                            @Override
                            public Single<ServerInfo> apply(ServerInfo serverInfo) throws Exception {
                                return internalCache.store(path, serverInfo)
                                        .onErrorComplete()
                                        .andThen(Single.just(serverInfo))
                                        ;
                            }
                        }));
    }

    /**
     * Never errors: any failure, or resolution taking more than five seconds, yields a new empty
     * ArrayList. A success returns a fixed-size list from Arrays.asList.
     */
    private Single<List<InetAddress>> doDns(final String hostname) {
        return Single.fromCallable(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                List<InetAddress> ret = Arrays.asList(InetAddress.getAllByName(hostname));

                Timber.d("DNS resolved: %s", ret);
                return ret;
            }
        }).timeout(5, TimeUnit.SECONDS)
                .onErrorReturn(new Function<Throwable, List<InetAddress>>() {
                    @Override
                    public List<InetAddress> apply(Throwable e) throws Exception {
                        List<InetAddress> ret = new ArrayList<InetAddress>();
                        Timber.e(e, "Dns resolve error for %s", hostname);
                        return ret;
                    }
                })
                .subscribeOn(Schedulers.io())
                ;
    }

    private Single<List<String>> getDomainList() {
        return doDns(DNS_DOMAIN).map(new Function<List<InetAddress>, List<String>>() {
            @Override
            public List<String> apply(List<InetAddress> inetAddresses) throws Exception {
                List<String> ret = new ArrayList<String>();

                Map<Integer, Double> data = new HashMap<>();

                // addresses of the form 0.x.id.weight describe the available servers
                for (InetAddress ia : inetAddresses) {

                    byte[] addrBytes = ia.getAddress();
                    // Addresses whose first byte is not zero, such as the fallback, are ignored. A
                    // repeated id keeps the weight of the last record.
                    if (addrBytes[0] == 0) {
                        data.put((int)addrBytes[2], (double)addrBytes[3]);
                    }
                }
                RandomCollection<Integer> randc = new RandomCollection<>();
                while (!data.isEmpty()) {
                    // Refilling each round means an id already removed from data cannot be drawn
                    // again.
                    randc.clear();
                    randc.fill(data);
                    Integer picked = randc.next();
                    ret.add(picked + "." + DOWNLOAD_DOMAIN);
                    data.remove(picked);
                }
                return ret;
            }
        });
    }

    /**
     * Host lists are kept per tag and changed in place: a failing host is removed for good, so
     * later requests with the same tag start at the first host that worked.
     */
    private class LoadBalancingInterceptor implements Interceptor {

        Map<Object, List<String>> domainsMap = new HashMap<>();

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request r = chain.request();

            List<String> domains = null;
            // An untagged request leaves domains null, skips the loop and ends in the IOException
            // below.
            if (r.tag() != null) {
                domains = domainsMap.get(r.tag());
                if (domains == null) {
                    domains = getDomainList().blockingGet();
                    domainsMap.put(r.tag(), domains);
                }
            }
            while (domains != null && !domains.isEmpty())
            {
                HttpUrl newUrl = r.url().newBuilder().host(domains.get(0)).build();
                try
                {
                    Response res = chain.proceed(r.newBuilder().url(newUrl).build());
                    // A 404 counts as a final answer and is returned as is. Any other non-success
                    // status moves on to the next host.
                    if (res.isSuccessful() || res.code() == 404)
                    {
                        // The original request is put back, so the caller sees the placeholder URL
                        // instead of the chosen host.
                        return res.newBuilder().request(r).build();
                    }
                    else
                    {
                        Timber.w("Response from %s was not successful %s", newUrl, res);
                        // Closing the failed response before the next attempt releases its
                        // connection.
                        res.close();
                    }
                }
                catch (Exception e)
                {
                    Timber.w(e, "Error requesting %s", newUrl);
                }
                // The removal affects the shared list, so the host stays skipped for the rest of
                // this tag's requests.
                domains.remove(0);
            }
            Timber.w("No more domains to test");
            throw new IOException("Error getting successfull response from all domains");
        }
    }

    /**
     * Entries are serialized ServerInfo objects in the app's private files directory, named by the
     * MD5 hex of their key. preserve holds the names read or written since the last cleanup.
     */
    private class InternalCache {
        private File cacheDir;

        Set<String> preserve = new HashSet<>();

        /**
         * Called by get and store, so the directory is set up on first use.
         */
        private void initCacheDir() {
            if (cacheDir != null) {
                return;
            }
            cacheDir = new File(context.getFilesDir(), "meteorCache");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }

        private Single<ServerInfo> get(final String key) {
            return Single.fromCallable(new Callable<ServerInfo>() {
                @Override
                public ServerInfo call() throws Exception {
                    final String k = key(key);
                    initCacheDir();
                    ServerInfo ret;
                    try (FileInputStream fis = new FileInputStream(new File(cacheDir, k));
                         ObjectInputStream is = new ObjectInputStream(fis)) {
                        ret = (ServerInfo) is.readObject();
                    }
                    ret.cached = true;
                    // Marking the file as used keeps it through the next cleanup.
                    preserve.add(k);
                    return ret;
                }
            });
        }

        private Completable store(final String key, final ServerInfo serverInfo) {
            return Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    // Unsuccessful results are never written, so anything read back has
                    // isSuccessful true.
                    if (!serverInfo.isSuccessful) {
                        return;
                    }
                    final String k = key(key);
                    initCacheDir();
                    try (FileOutputStream fos = new FileOutputStream(new File(cacheDir, k));
                         ObjectOutputStream os = new ObjectOutputStream(fos)) {
                        os.writeObject(serverInfo);
                    }
                    preserve.add(k);
                }
            });

        }

        /**
         * Deletes every file that was neither read nor written since the last cleanup, then
         * empties the set. After a downloadData call, only the feed and frames that call touched
         * survive.
         */
        private Completable cleanup() {

            return Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    File[] allFiles = cacheDir.listFiles();
                    for (File f : allFiles) {
                        if (!preserve.contains(f.getName())) {
                            f.delete();
                            Timber.d("Deleting from cache %s", f.getName());
                        }
                    }
                    preserve.clear();
                }
            });
        }

        public String key(String k) {
            // Hashing gives a fixed-length hex name, so keys containing slashes or other
            // characters still map to a single flat file name.
            return ByteString.encodeUtf8(k).md5().hex();
        }
    }

    /**
     * Parsed response headers plus the body. A field keeps its default (null or 0) when its header
     * is absent.
     */
    private static class ServerInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public byte[] data;
        public int stepMin;
        public Date actualDate;
        public Date futureDate;
        public long nextQ;
        public String futureLevels;

        public boolean isSuccessful;
        /**
         * Set only on objects read back by InternalCache.get; fresh downloads keep false.
         */
        public boolean cached;
    }


}
