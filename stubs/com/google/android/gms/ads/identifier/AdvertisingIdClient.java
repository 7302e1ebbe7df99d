// Stand-in for Google Play services' advertising id client (an ad service, not rebuilt here): it
// answers a random id made once per process, with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String sId = UUID.randomUUID().toString();

    /**
     * Never throws; Play services rejects main-thread calls.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(sId, false);
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
