/*
 * Acts only on activities that the settings list as an SDK interstitial and ignores all others.
 * Creating one counts an impression for its SDK, looks up that SDK's last prefetched creative and
 * cache state, and stores the result as both the shown and the last interstitial, along with
 * timestamps. Pausing updates only the last name and timestamp. Destroying clears the shown
 * interstitial when it is the same activity object. Each field is volatile on its own and there is
 * no lock across them, so a reader gets each value separately.
 */
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.os.SystemClock;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.info.Creative;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the interstitial activities of known SDKs, as ActivityTracker reports them, so a crash
 * can be tied to the interstitial shown (or last shown) and its creative. Timestamps are
 * SystemClock.elapsedRealtime() values, 0 until recorded.
 */
public class InterstitialFinder {

    private static final String TAG = "InterstitialFinder";

    /**
     * Counts impressions per SDK package since this finder was made, incremented only when an
     * activity is created.
     */
    private final ConcurrentHashMap<String, Integer> impressionsBySdk = new ConcurrentHashMap<>();

    private volatile String lastActivityName;

    /**
     * Set only when an activity is created; lastActivityTimestamp is also moved on pause.
     */
    private volatile long lastActivityCreatedTimestamp;

    private volatile long lastActivityTimestamp;

    private volatile Info shownInterstitialInfo;

    /**
     * A weak reference, so the finder does not keep the activity from being collected.
     * onActivityDestroyed compares it by identity.
     */
    private volatile WeakReference<Activity> shownInterstitialActivity;

    private volatile Info lastInterstitialInfo;

    public InterstitialFinder() {
    }

    public void onActivityCreated(Activity activity) {
        String activityName = activity.getClass().getName();
        if (!BrandSafetyUtils.isKnownActivity(activityName)) {
            return;
        }
        String sdkPackage = SdksMapping.getSdkPackageByActivity(activityName);
        // merge with Integer::sum updates the key atomically on a ConcurrentHashMap: the first
        // creation for an SDK gives 1, the next gives 2.
        int impressionsCount = impressionsBySdk.merge(sdkPackage, 1, Integer::sum);
        Creative creative = CreativeInfoManager.getLastPrefetchedCreative(sdkPackage);
        String creativeId = null;
        if (creative != null) {
            String creativeUrl = creative.getCreativeUrl();
            creativeId = creativeUrl.substring(creativeUrl.lastIndexOf('/') + 1);
        }
        Info info = new Info(sdkPackage, SdksMapping.getSdkNameByPackage(sdkPackage),
                CreativeInfoManager.isCached(sdkPackage), impressionsCount, creativeId, creative);

        // elapsedRealtime counts from boot and includes deep sleep, so ages computed from it are
        // not moved by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        lastActivityName = activityName;
        lastActivityCreatedTimestamp = now;
        lastActivityTimestamp = now;
        lastInterstitialInfo = info;
        shownInterstitialActivity = new WeakReference<>(activity);
        shownInterstitialInfo = info;
        Logger.d(TAG, "interstitial activity created: " + activityName + ", sdk: " + sdkPackage + ", impressions: " + impressionsCount);
    }

    public void onActivityPaused(Activity activity) {
        String activityName = activity.getClass().getName();
        if (!BrandSafetyUtils.isKnownActivity(activityName)) {
            return;
        }
        lastActivityName = activityName;
        lastActivityTimestamp = SystemClock.elapsedRealtime();
        Logger.d(TAG, "interstitial activity paused: " + activityName);
    }

    /**
     * Clears the shown interstitial when its own activity is destroyed; the last one is kept.
     */
    public void onActivityDestroyed(Activity activity) {
        String activityName = activity.getClass().getName();
        if (!BrandSafetyUtils.isKnownActivity(activityName)) {
            return;
        }
        WeakReference<Activity> shownActivity = shownInterstitialActivity;
        // Compared by identity, so destroying a different instance of the same activity class
        // leaves the shown interstitial set.
        if (shownActivity != null && shownActivity.get() == activity) {
            shownInterstitialInfo = null;
            shownInterstitialActivity = null;
        }
        Logger.d(TAG, "interstitial activity destroyed: " + activityName);
    }

    public String getLastActivityName() {
        return lastActivityName;
    }

    public long getLastActivityCreatedTimestamp() {
        return lastActivityCreatedTimestamp;
    }

    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public Info getShownInterstitialInfo() {
        return shownInterstitialInfo;
    }

    public Info getLastInterstitialInfo() {
        return lastInterstitialInfo;
    }

    /**
     * One interstitial of an SDK, as known when its activity was created.
     */
    public static class Info {

        private final String sdkPackageName;

        private final String adProvider;

        /**
         * True when the SDK had already registered a read file descriptor at the moment the
         * activity was created.
         */
        private final boolean cached;

        private final int impressionsCount;

        /**
         * Null when the SDK had no prefetched creative at creation.
         */
        private final String creativeId;

        private final Creative creative;

        Info(String sdkPackageName, String adProvider, boolean cached, int impressionsCount,
             String creativeId, Creative creative) {
            this.sdkPackageName = sdkPackageName;
            this.adProvider = adProvider;
            this.cached = cached;
            this.impressionsCount = impressionsCount;
            this.creativeId = creativeId;
            this.creative = creative;
        }

        public String getSdkPackageName() {
            return sdkPackageName;
        }

        public String getAdProvider() {
            return adProvider;
        }

        public boolean isCached() {
            return cached;
        }

        public int getImpressionsCount() {
            return impressionsCount;
        }

        public String getCreativeId() {
            return creativeId;
        }

        public Creative getCreative() {
            return creative;
        }
    }
}
