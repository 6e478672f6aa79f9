/*
 * Top-level JSON body of the ad list request. AdManager parses it with Gson, and processNewAds
 * iterates its ads.
 */
package org.velrolia.lib.ads;

import java.util.List;

public class GetAdsResponse {
    private List<AdTo> ads;
    private long version;

    public List<AdTo> getAds() {
        return ads;
    }

    public void setAds(List<AdTo> ads) {
        this.ads = ads;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
