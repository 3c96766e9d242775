/*
 * Holds the interstitial facts gathered for a crash and writes them under fixed upper-case keys
 * into the crash report's JSON object. Eleven values are fixed at construction. The network
 * technology and foreground activity are set afterwards and stay null unless their setters run
 * before addToReport.
 */
package com.safedk.android.analytics.crash;

import com.safedk.android.analytics.NetworkStateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was known about the interstitial an SDK showed when the crash happened. A null value leaves
 * its key out of the report.
 */
public class InterstitialReport {

    private static final String LAST_ACTIVITY_AGE = "LAST_ACTIVITY_AGE";
    private static final String AD_PROVIDER = "AD_PROVIDER";
    private static final String ACTIVITY_NAME = "ACTIVITY_NAME";
    private static final String IS_FROM_BACKGROUND = "IS_FROM_BACKGROUND";
    private static final String CACHED = "CACHED";
    private static final String CREATIVE_ID = "CREATIVE_ID";
    private static final String CREATIVE_URL = "CREATIVE_URL";
    private static final String IS_UI_THREAD = "IS_UI_THREAD";
    private static final String IMPRESSIONS_COUNT = "IMPRESSIONS_COUNT";
    private static final String IS_FIRST = "IS_FIRST";
    private static final String IS_STACK_TRACE = "IS_STACK_TRACE";
    private static final String NETWORK_TECHNOLOGY = "NETWORK_TECHNOLOGY";
    private static final String FOREGROUND_ACTIVITY = "FOREGROUND_ACTIVITY";

    private final long lastActivityAge;
    private final String adProvider;
    private final String activityName;
    private final boolean isFromBackground;
    private final boolean cached;
    private final String creativeId;
    private final String creativeUrl;
    private final boolean isUIThread;
    private final int impressionsCount;
    private final boolean isFirst;
    private final boolean isStackTrace;
    /**
     * Not final, because it is filled by its setter after construction, as foregroundActivity is.
     */
    private NetworkStateManager.NetworkTechnologyType networkTechnology;
    private String foregroundActivity;

    public InterstitialReport(long lastActivityAge, String adProvider, String activityName,
                              boolean isFromBackground, boolean cached, String creativeId,
                              String creativeUrl, boolean isUIThread, int impressionsCount,
                              boolean isFirst, boolean isStackTrace) {
        this.lastActivityAge = lastActivityAge;
        this.adProvider = adProvider;
        this.activityName = activityName;
        this.isFromBackground = isFromBackground;
        this.cached = cached;
        this.creativeId = creativeId;
        this.creativeUrl = creativeUrl;
        this.isUIThread = isUIThread;
        this.impressionsCount = impressionsCount;
        this.isFirst = isFirst;
        this.isStackTrace = isStackTrace;
    }

    public void setNetworkTechnology(NetworkStateManager.NetworkTechnologyType networkTechnology) {
        this.networkTechnology = networkTechnology;
    }

    public void setForegroundActivity(String foregroundActivity) {
        this.foregroundActivity = foregroundActivity;
    }

    /**
     * Writes into the caller's object, replacing any values already stored under the same key
     * names. The boolean, int and long values are always written, since primitives cannot be null.
     */
    public void addToReport(JSONObject report) throws JSONException {
        report.put(LAST_ACTIVITY_AGE, lastActivityAge);
        report.put(AD_PROVIDER, adProvider);
        report.put(ACTIVITY_NAME, activityName);
        report.put(IS_FROM_BACKGROUND, isFromBackground);
        report.put(CACHED, cached);
        report.put(CREATIVE_ID, creativeId);
        report.put(CREATIVE_URL, creativeUrl);
        report.put(IS_UI_THREAD, isUIThread);
        report.put(IMPRESSIONS_COUNT, impressionsCount);
        report.put(IS_FIRST, isFirst);
        report.put(IS_STACK_TRACE, isStackTrace);
        // The enum is stored as its constant name, for example Wifi becomes the string "Wifi", so
        // the JSON holds plain text.
        report.put(NETWORK_TECHNOLOGY, networkTechnology != null ? networkTechnology.name() : null);
        report.put(FOREGROUND_ACTIVITY, foregroundActivity);
    }
}
