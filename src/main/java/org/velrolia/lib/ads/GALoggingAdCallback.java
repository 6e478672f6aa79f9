/*
 * Extends AdLoggingCallback. After each super call, it posts an event to the Google Analytics
 * collect endpoint through OkHttp. Builder implements AdManager.AdCallbackBuilder, so it receives
 * the manager's client and instance id, and that id is sent as the cid field. Requests are queued
 * and never awaited. Failures are only logged, and the response is closed as soon as it arrives.
 */
package org.velrolia.lib.ads;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.velrolia.lib.MLog;
import org.velrolia.lib.MLogger;

public class GALoggingAdCallback extends AdLoggingCallback {

    private static MLogger logger = MLog.getInstance(GALoggingAdCallback.class);
    protected String trackingId;
    private OkHttpClient okHttpClient;

    public GALoggingAdCallback(OkHttpClient okHttpClient, String trackingId, String clientId, String application) {
        super(clientId, application);
        this.okHttpClient = okHttpClient;
        this.trackingId = trackingId;
    }

    @Override
    public void adDisplayed(String adId) {
        super.adDisplayed(adId);
        sendEvent("adDisplayed", "adDisplayed", adId);
    }

    @Override
    public void adReaction(String adId, Object... params) {
        super.adReaction(adId, params);

        // With parameters ("click", 2), TextUtils.join gives "click,2"; with no parameters the
        // action stays "adReaction".
        String action = "adReaction";
        if (params.length > 0) {
            action = TextUtils.join(",", params);
        }

        sendEvent("adReaction", action, adId);
    }

    /**
     * The av field carries Build.VERSION.RELEASE, the Android release string, while aid and an
     * both carry the application value.
     */
    private void sendEvent(String category, String action, String label) {
        FormBody.Builder builder = new FormBody.Builder();

        builder
                .add("t", "event")
                .add("v", "1")
                .add("tid", trackingId)
                .add("cid", clientId)
                .add("ds", "app")
                .add("aid", application)
                .add("an", application)
                .add("av", Build.VERSION.RELEASE)
                .add("ea", action)
                .add("el", label);

        // A null category leaves out the ec field entirely rather than sending it empty.
        if (category != null) {
            builder.add("ec", category);
        }

        Request request = new Request.Builder()
                .url("http://www.google-analytics.com/collect")
                .post(builder.build())
                .build();

        try {
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger.error("error while sending GA event: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    logger.debug("GA response: " + response.code() + " - " + response.message());
                    response.close();
                }
            });
        } catch (Exception e) {
            // tracking failures are ignored
        }
    }

    /**
     * Holds the tracking id and application so that each build call needs only the client and the
     * instance id.
     */
    public static class Builder implements AdManager.AdCallbackBuilder {

        private String application;
        private String trackingId;

        public Builder(String trackingId, String application) {
            this.trackingId = trackingId;
            this.application = application;
        }

        @Override
        public AdManager.AdCallback build(OkHttpClient okHttpClient, String instanceId) {
            return new GALoggingAdCallback(okHttpClient, trackingId, instanceId, application);
        }
    }
}
