/*
 * Holds one ad exactly as the server describes it. Gson fills it as an element of
 * GetAdsResponse.ads, and AdManager.converToAd copies every field into a new DIRTY Ad. After that,
 * only id and hash are read again: processNewAds uses them to match a server entry to a stored ad
 * and to decide whether to build a fresh copy.
 */
package org.velrolia.lib.ads;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class AdTo implements Serializable {

    private String id;
    private Date validFrom;
    private Date validTo;
    private Integer waitSeconds;
    private Integer waitExecutions;
    /**
     * Compared with the stored Ad's hash in processNewAds to tell whether the content changed.
     */
    private Integer hash;
    private String zipUrl;
    /**
     * Package names; the ad is withheld while any of them is installed on the device.
     */
    private Set<String> dontShowIfAppsInstaled;
    private boolean recurent;
    /**
     * A null priority is ranked as 0 when AdManager sorts ads.
     */
    private Integer priority;

    public Set<String> getDontShowIfAppsInstaled() {
        return dontShowIfAppsInstaled;
    }


    public Integer getPriority() {
        return priority;
    }


    public void setPriority(Integer priority) {
        this.priority = priority;
    }
    

    public boolean isRecurent() {
        return recurent;
    }

    public void setRecurent(boolean recurent) {
        this.recurent = recurent;
    }

    public void setDontShowIfAppsInstaled(Set<String> dontShowIfAppsInstaled) {
        this.dontShowIfAppsInstaled = dontShowIfAppsInstaled;
    }

    public Integer getHash() {
        return hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public Integer getWaitSeconds() {
        return waitSeconds;
    }

    public void setWaitSeconds(Integer waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Integer getWaitExecutions() {
        return waitExecutions;
    }

    public void setWaitExecutions(Integer waitExecutions) {
        this.waitExecutions = waitExecutions;
    }

 }
