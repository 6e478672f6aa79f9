package org.velrolia.lib.ads;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson for the ad server's list, ad data and the stored AdConfig.
 */
public class MyGsonBuilder {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static Gson build() {
        return new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();
    }
}
