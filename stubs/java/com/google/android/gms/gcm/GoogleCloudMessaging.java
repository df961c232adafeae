/*
 * Plain stand-in for Google Cloud Messaging (not rebuilt here): there is no push service, so
 * registering always fails.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    /**
     * Gives a new object on every call, whereas Google Play services returns one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
