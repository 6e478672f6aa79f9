/*
 * Reports ad lifecycle events. Each event is written to the debug logger, and displays and
 * reactions are also sent as one UDP line through UDPLogger. Ad-set changes are only logged
 * locally, and errors are ignored.
 */
package org.velrolia.lib.ads;

import java.util.Arrays;

import org.velrolia.lib.MLog;
import org.velrolia.lib.MLogger;
import org.velrolia.lib.UDPLogger;

/**
 * Callback that logs events happening in ad manager cycle to UDP logger.
 */
public class AdLoggingCallback implements AdManager.AdCallback {

    /**
     * This logger is created when the class loads, so it uses whatever MLog settings are in force
     * at that moment.
     */
    private static MLogger logger = MLog.getInstance(AdLoggingCallback.class);

    protected String clientId;
    protected String application;

    public AdLoggingCallback(String clientId, String application) {
        this.clientId = clientId;
        this.application = application;
    }

    @Override
    public void adSetChanged() {
        logger.debug("Ads Chaged");
    }

    @Override
    public void adDisplayed(String adId) {
        logger.debug("Ad displayed: " + adId);
        sendUDPEvent(adId, "DISPL");
    }

    @Override
    public void adReaction(String adId, Object... params) {
        logger.debug("Reaction to Ad [" + adId + "]");
        sendUDPEvent(adId, "REACT", params);
    }

    @Override
    public void error(String message, Throwable throwable) {
    }

    void sendUDPEvent(String adId, String evt, Object... params) {
        String pars = "";
        if (params != null) {
            // Example: params ("ok", 3) append ":[ok, 3]". A call with no varargs, as from
            // adDisplayed, passes an empty array, so ":[]" is appended.
            pars = ":" + Arrays.toString(params);
        }
        UDPLogger.log("ADEVENT:" + application + ":" + clientId + ":" + adId + ":" + evt + pars);
    }
}
