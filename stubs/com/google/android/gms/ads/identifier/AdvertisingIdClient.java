// Stand-in for the advertising id service, which is not rebuilt here: it hands out one random id
// kept for the life of the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info PROCESS_INFO = new Info(UUID.randomUUID().toString());

    /**
     * Ignores context; unlike the real client, never throws or blocks.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return PROCESS_INFO;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
