package org.velrolia.lib.ads;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Ad that can be loaded, displayed and/or force user into reaction
 */
public class Ad implements Serializable {


    /**
     * Available ad state.
     */
    public static enum AdState {
        DIRTY,   //the ad is just downloaded from server
        ACTIVE,  // content loaded, and it should be shown to a user
        SHOWN  // it was shown to a user at least once
    }

    // Behind the scenes configuration

    private Integer priority = 0;
    private Date validFrom;   // when it becomes valid
    private Date validTo; // when it stops being valid
    private String id; // ad id
    private Date dateLoaded;
    private String zipUrl; // url from where we load ad
    private Integer waitSeconds; // long to wait from last shown
    private Integer waitExecutions; // how many activity creation awaits this message should be shown
    private Integer hash;
    /**
     * Every new or deserialized-without-state ad starts as DIRTY.
     */
    private AdState state = AdState.DIRTY;  // state of the ad.
    private int contentLoadCount = 0; // how many tries of content loading
    private Set<String> dontShowIfAppsInstaled; // set of app ids - if at least one is installed then ad is not shown.
    private boolean recurent;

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

    public Set<String> getDontShowIfAppsInstaled() {
        return dontShowIfAppsInstaled;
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

    /**
     * Requires validTo to be set; compares with the current time on each call, so the result
     * changes with no setter. A validTo equal to now is not yet expired.
     */
    public boolean isExpired() {
        return validTo.before(new Date());
    }

    /**
     * Content is fetched only while the ad is DIRTY and still valid; validFrom is not checked.
     */
    public boolean shouldDownloadContent() {
        return !isExpired() && state == AdState.DIRTY;
    }

    /**
     * Expired ads lose their content whatever their state; shown ads lose it even when still
     * valid.
     */
    public boolean canDeleteContent() {
        return isExpired() || state == AdState.SHOWN;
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

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Integer getWaitSeconds() {
        return waitSeconds;
    }

    public void setWaitSeconds(Integer waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    public Integer getWaitExecutions() {
        return waitExecutions;
    }

    public void setWaitExecutions(Integer waitExecutions) {
        this.waitExecutions = waitExecutions;
    }

    public Date getDateLoaded() {
        return dateLoaded;
    }

    public void setDateLoaded(Date dateLoaded) {
        this.dateLoaded = dateLoaded;
    }

    public AdState getState() {
        return state;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public int getContentLoadCount() {
        return contentLoadCount;
    }

    /**
     * Counts content-load attempts; nothing here ever resets it.
     */
    public void incContentLoadCount() {
        this.contentLoadCount += 1;
    }

    /**
     * Lists every field, so adding a field here keeps log output complete.
     */
    @Override
    public String toString() {
        return "Ad{" +
                "id='" + id + '\'' +
                ", validFrom=" + validFrom +
                ", validTo=" + validTo +
                ", dateLoaded=" + dateLoaded +
                ", state=" + state +
                ", zipUrl='" + zipUrl + '\'' +
                ", waitSeconds=" + waitSeconds +
                ", waitExecutions=" + waitExecutions +
                ", hash=" + hash +
                ", contentLoadCount=" + contentLoadCount +
                ", dontShowIfAppsInstaled=" + dontShowIfAppsInstaled +
                ", recurent=" + recurent +
                ", priority=" + priority +
                '}';
    }
}
