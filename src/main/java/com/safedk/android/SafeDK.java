/*
 * Reads the app's settings asset once, builds the single shared instance from it, and then wires
 * crash reporting, stats collection, activity lifecycle tracking, sessions and connectivity
 * broadcasts to the application context. The instance is published before the crash handler and
 * collectors start, so code they run can already reach it through getInstance. If start fails
 * before the instance is built, getInstance keeps returning null. Everything read from settings is
 * final, so per-SDK toggles, creative rules, the user id and SDK versions never change after
 * construction.
 */
package com.safedk.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Process;

import com.safedk.android.analytics.NetworkStateBroadcastReceiver;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.brandsafety.InterstitialFinder;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.SessionManager;
import com.safedk.android.internal.ActivityTracker;
import com.safedk.android.internal.MetadataProvider;
import com.safedk.android.internal.SdkToggles;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SafeDK {

    private static final String TAG = "SafeDK";
    private static final String SETTINGS_ASSET = "settings.json";
    private static final String PREFS_NAME = "SafeDKPrefs";
    private static final String PREFS_USER_ID = "userId";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_TESTING = "testing";
    private static final String KEY_MAX_REPORT_AGE_MS = "maxReportAgeMs";
    private static final String KEY_SDKS = "sdks";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DEACTIVATED_TOGGLES = "deactivatedToggles";
    private static final String KEY_CREATIVE_INFO_RULES = "creativeInfoRules";
    private static final String KEY_CREATIVE_INFO_URL_RULES = "creativeInfoUrlRules";

    /**
     * Volatile so that the unsynchronized getInstance sees the instance that the synchronized
     * start set on another thread.
     */
    private static volatile SafeDK instance;

    private final Context context;
    private final String serverUrl;
    private final String appId;
    private final boolean testing;
    private final int maxReportAgeMs;
    private final JSONObject sdks;
    private final JSONObject creativeInfoRules;
    private final JSONObject creativeInfoUrlRules;
    /**
     * Holds one entry per package key under "sdks", and is filled only in the constructor.
     */
    private final ConcurrentHashMap<String, SdkToggles> sdkToggles = new ConcurrentHashMap<>();
    private final InterstitialFinder interstitialFinder = new InterstitialFinder();
    private final MetadataProvider metadataProvider;
    private final String userId;

    /**
     * Every key read here is required: the get* calls throw JSONException when a key is missing or
     * cannot be converted, and start catches that without setting the instance.
     */
    private SafeDK(Context context, JSONObject settings) throws JSONException {
        this.context = context;
        serverUrl = settings.getString(KEY_SERVER_URL);
        appId = settings.getString(KEY_APP_ID);
        testing = settings.getBoolean(KEY_TESTING);
        maxReportAgeMs = settings.getInt(KEY_MAX_REPORT_AGE_MS);
        sdks = settings.getJSONObject(KEY_SDKS);
        creativeInfoRules = settings.getJSONObject(KEY_CREATIVE_INFO_RULES);
        creativeInfoUrlRules = settings.getJSONObject(KEY_CREATIVE_INFO_URL_RULES);
        // Toggles are built only for packages under "sdks", so a package named only in
        // deactivatedToggles is ignored. For example, sdks {"a":{},"b":{}} with deactivated
        // {"a":["x"]} gives a -> ["x"] and b -> [].
        JSONObject deactivated = settings.getJSONObject(KEY_DEACTIVATED_TOGGLES);
        Iterator<String> packages = sdks.keys();
        while (packages.hasNext()) {
            String sdkPackage = packages.next();
            JSONArray names = deactivated.optJSONArray(sdkPackage);
            sdkToggles.put(sdkPackage, new SdkToggles(names == null ? new JSONArray() : names));
        }
        metadataProvider = new MetadataProvider(context);
        userId = loadUserId(context);
    }

    /**
     * The null check runs under the class lock, so a second call only logs and the first call's
     * result stands. Every Throwable is caught below, so no start error propagates to the caller.
     */
    public static synchronized void start(Context context) {
        if (instance != null) {
            Logger.d(TAG, "already started");
            return;
        }
        try {
            // All work below uses the application context, and the lifecycle registration casts it
            // to Application.
            Context appContext = context.getApplicationContext();
            JSONObject settings = readSettings(appContext);
            SdksMapping.init(settings.getJSONObject(KEY_SDKS));
            SafeDK safeDK = new SafeDK(appContext, settings);
            // The instance is set before the crash handler is installed, so a crash in the later
            // steps already has an instance to read.
            instance = safeDK;

            // The reporter receives the default handler that was installed before it. Installing
            // the reporter as the default on the next line sends later uncaught exceptions to it.
            CrashReporter reporter = new CrashReporter(appContext, Thread.getDefaultUncaughtExceptionHandler(),
                    safeDK.serverUrl, safeDK.maxReportAgeMs);
            Thread.setDefaultUncaughtExceptionHandler(reporter);
            CrashReporter.setActiveMode(true);
            reporter.resendStoredReports();

            StatsCollector.getInstance().start(appContext, safeDK.serverUrl);
            ((Application) appContext).registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
            SessionManager.getInstance().start(SessionManager.DEFAULT_FOREGROUND_DELAY, SessionManager.DEFAULT_SESSION_TIMEOUT);
            appContext.registerReceiver(new NetworkStateBroadcastReceiver(appContext),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            Logger.d(TAG, "started");
        } catch (Throwable e) {
            Logger.e(TAG, "failed to start", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8. The stream is
     * closed in finally whether reading or parsing fails. A missing asset makes open throw
     * IOException, which start catches.
     */
    private static JSONObject readSettings(Context context) throws IOException, JSONException {
        InputStream in = context.getAssets().open(SETTINGS_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Returns the id stored in the app-private prefs. On the first run it creates a random UUID
     * and saves it, so later launches get the same id until the app data is cleared. apply writes
     * asynchronously, but the new id is returned at once either way.
     */
    private static String loadUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_USER_ID, id).apply();
        }
        return id;
    }

    public static SafeDK getInstance() {
        return instance;
    }

    /**
     * Process.myUid returns the Linux uid that this app process runs under.
     */
    public static int getCurrentUid() {
        return Process.myUid();
    }

    public Context getContext() {
        return context;
    }

    public InterstitialFinder getInterstitialFinder() {
        return interstitialFinder;
    }

    /**
     * For an unknown package, each call returns a new empty SdkToggles that is not added to the
     * map.
     */
    public SdkToggles getSdkToggles(String sdkPackage) {
        SdkToggles toggles = sdkToggles.get(sdkPackage);
        return toggles != null ? toggles : new SdkToggles(new JSONArray());
    }

    /**
     * Returns the live map rather than a copy.
     */
    public ConcurrentHashMap<String, SdkToggles> getAllSdkToggles() {
        return sdkToggles;
    }

    public JSONObject getCreativeInfoRules() {
        return creativeInfoRules;
    }

    public JSONObject getCreativeInfoUrlRules() {
        return creativeInfoUrlRules;
    }

    public MetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppUid() {
        return appId;
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Returns "" when the package is not under "sdks"; optString also gives "" when the package
     * has no "version" key.
     */
    public String getSdkVersion(String sdkPackage) {
        JSONObject sdk = sdks.optJSONObject(sdkPackage);
        return sdk == null ? "" : sdk.optString(KEY_VERSION);
    }
}
