package org.velrolia.lib.ads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ad configuration. It changes mostly after ad manager config update call.
 */
public class AdConfig {

    // last shown ad in epoch millis
    private long shownTimestamp;
    // number of daemon calls from last shown ad
    private int startsFromLastAd = 0;
    // last time when update job was called
    private long lastUpdateDate;
    // time when app first started
    private long startedTimestamp;

    // The ad set
    private Set<Ad> ads = new HashSet<>();

    public long getStartedTimestamp() {
        return startedTimestamp;
    }

    /**
     * Stores the current wall-clock millis, overwriting any earlier value.
     */
    public void setNowAsStartedTimestamp() {
        this.startedTimestamp = System.currentTimeMillis();
    }

    public long getShownTimestamp() {
        return shownTimestamp;
    }

    public void setShownTimestamp(long showStamp) {
        this.shownTimestamp = showStamp;
    }

    public Set<Ad> getAds() {
        return ads;
    }

    /**
     * Keeps the given set itself, not a copy; adsAsIdMap() and toString() need it non-null.
     */
    public void setAds(Set<Ad> ads) {
        this.ads = ads;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Takes the stamp when called rather than accepting one.
     */
    public void setLastUpdateDate() {
        this.lastUpdateDate = System.currentTimeMillis();
    }

    public int getStartsFromLastAd() {
        return startsFromLastAd;
    }

    public void incStartsFromLastAd() {
        this.startsFromLastAd++;
    }

    public void resetStartsFromLastAd() {
        this.startsFromLastAd = 0;
    }


    /**
     * @return ads as an ID->Ad map
     */
    public Map<String, Ad> adsAsIdMap() {
        // Ad does not override equals/hashCode, so the set can hold two ads with one id; here the
        // later one iterated wins, and HashSet order is unspecified.
        Map<String, Ad> ret = new HashMap<>();
        for (Ad ad : ads) {
            ret.put(ad.getId(), ad);
        }
        return ret;
    }

    @Override
    public String toString() {
        return "AdConfig{" +
                "shownTimestamp=" + shownTimestamp +
                ", lastUpdateDate=" + lastUpdateDate +
                ", startsFromLastAd=" + startsFromLastAd +
                ", adsCount=" + ads.size() +
                '}';
    }
}
