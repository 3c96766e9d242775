/*
 * Handles uncaught exceptions by building a JSON crash report for the SDK package blamed for the
 * crash, and posts it to the server before passing the crash on to the previous handler. If an
 * interstitial ad plausibly caused the crash, the report also carries interstitial data.
 * uncaughtException runs buildCrashContext, findInterstitialReport, collectDeactivatedToggles and
 * reportCrash in that order. reportCrash waits up to two seconds for a helper thread to post the
 * report, and writes it to a private file when the post is not confirmed; resendStoredReports
 * later posts and deletes those files. Caught exceptions do not post directly:
 * reportCaughtException queues a deduplicated event with StatsCollector. Neither path reports
 * anything until setActiveMode(true) has been called.
 */
package com.safedk.android.analytics.crash;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.NetworkStateManager;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.InterstitialFinder;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.info.Creative;
import com.safedk.android.analytics.events.CaughtCrashEvent;
import com.safedk.android.network.HttpRequest;
import com.safedk.android.internal.ActivityTracker;
import com.safedk.android.internal.SdkToggles;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context field and the methods buildReport and buildCrashContext are inherited from
 * ReportBuilder. So are the constants SAFEDK_PACKAGE, APPLICATION_SDK_NAME and
 * PREFETCH_CREATIVE_INFOS_KEY.
 */
public class CrashReporter extends ReportBuilder
        implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "CrashReporter";
    /**
     * Static, so one flag governs every instance. It starts false, and while it stays false both
     * handlers only log and pass the crash on.
     */
    private static boolean activeMode = false;
    private static final String KEY_DEACTIVATED_TOGGLES = "DEACTIVATED_TOGGLES";
    private static final String KEY_CAUGHT_EXCEPTION = "CAUGHT_EXCEPTION";
    /**
     * Upper bound for the polling loop in reportCrash. With 100 ms sleeps, that loop checks the
     * flag about 20 times before giving up.
     */
    private static final int CRASH_SEND_TIMEOUT_MS = 2000;
    private static final String KEY_SDK = "SDK";
    private static final String KEY_DEACTIVATED_TOGGLES_KEYS = "DEACTIVATED_TOGGLES_KEYS";
    private static final String CRASH_REPORT_PATH = "/api/v1/reports/crash";
    /**
     * Holds the hashCode of exception.toString() for each caught exception already queued. It is
     * static and backed by a ConcurrentHashMap, so duplicates are suppressed across instances and
     * threads for the life of the process.
     */
    private static Set<Integer> reportedHashes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Pattern ACTIVITY_PATTERN = Pattern.compile("^Unable to .* activity ComponentInfo.*/(.*)\\}");

    /**
     * The handler that runs last, in uncaughtException's finally block, so the normal crash
     * behavior still happens. It is null when the no-argument constructor is used, and then
     * nothing is forwarded.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Tri-state flag. reportCrash sets it to null before each send and polls it; a send that
     * finishes with a response sets it true for status 200 to 300 inclusive, false otherwise.
     */
    private volatile Boolean reportSent = null;
    /**
     * Base address; sendCrashReport appends CRASH_REPORT_PATH to form the POST target.
     */
    protected final String serverUrl;
    /**
     * Age window in milliseconds for the stack-trace and background interstitial reports. It stays
     * 0 with the no-argument constructor, so no age satisfies "age < 0" and neither path builds a
     * report.
     */
    private int maxReportAgeMs;

    /**
     * Builds an instance with no default handler to forward to and an empty server base.
     */
    public CrashReporter() {
        super();
        defaultHandler = null;
        serverUrl = "";
    }

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler defaultHandler,
                         String serverUrl, int maxReportAgeMs) {
        super(context);
        this.defaultHandler = defaultHandler;
        this.serverUrl = serverUrl;
        this.maxReportAgeMs = maxReportAgeMs;
    }

    /**
     * Picks one of three strategies. In the foreground, it first tries the interstitial recorded
     * as shown, then falls back to activities found in the stack trace or exception message. In
     * the background, it uses the most recently paused activity. The result is null when there is
     * no finder, when no strategy matches, or when anything throws. Catching every Throwable
     * matters because this runs inside the crash handler: a second exception would otherwise skip
     * reportCrash for this crash.
     */
    private InterstitialReport findInterstitialReport(CrashContext crashContext, String cause, Throwable ex, long threadId) {
        InterstitialReport interstitialActivityData = null;
        try {
            InterstitialFinder finder = SafeDK.getInstance().getInterstitialFinder();
            if (finder != null) {
                Activity foregroundActivity = ActivityTracker.getInstance().getForegroundActivity();
                // Placeholder reported as the foreground activity when none is tracked.
                // buildForegroundReport also compares against it, so it only matches when the
                // finder holds the same string.
                String activityName = "Foreground activity is null";
                if (foregroundActivity != null) {
                    activityName = foregroundActivity.getClass().getName();
                }
                // A crash is flagged as a UI-thread crash when the crashing thread's id equals the
                // main looper's thread id.
                boolean isUIThread = (Looper.getMainLooper().getThread().getId() == threadId);
                boolean isInBackground = ActivityTracker.getInstance().isInBackground();
                NetworkStateManager.NetworkTechnologyType networkTechnology = NetworkStateManager.getNetworkTechnologyType();

                if (!isInBackground) {
                    interstitialActivityData = buildForegroundReport(finder, isUIThread, activityName, cause);
                    if (interstitialActivityData == null) {
                        interstitialActivityData = buildStackReport(crashContext, cause, ex, finder, isUIThread);
                    }
                } else {
                    interstitialActivityData = buildBackgroundReport(finder, isUIThread, cause);
                }

                // Network type and foreground activity are attached after building, so whichever
                // strategy produced the report gets the same values.
                if (interstitialActivityData != null) {
                    interstitialActivityData.setNetworkTechnology(networkTechnology);
                    interstitialActivityData.setForegroundActivity(activityName);
                }
            }
        } catch (Throwable e) {
            // Log, but don't fail in doing so
            try {
                Logger.e(LOG_TAG, "Exception during detection if interstitial activity caused the exception", e);
            } catch (Throwable ignored) {
            }
        }
        return interstitialActivityData;
    }

    /**
     * Looks first for an activity class in the stack trace that belongs to the crashing SDK.
     * Failing that, it looks for an activity named in the exception message that BrandSafetyUtils
     * knows. The report is built only if the last recorded activity is younger than
     * maxReportAgeMs. The report is marked as from the stack trace and as first, not as
     * background.
     */
    private InterstitialReport buildStackReport(CrashContext crashContext, String cause, Throwable ex, InterstitialFinder finder, boolean isUIThread) {
        String activityNameFromStacktrace = findSdkActivityName(crashContext, ex.getStackTrace());
        boolean foundActivity = !activityNameFromStacktrace.isEmpty();
        if (!foundActivity) {
            activityNameFromStacktrace = getActivityFromMessage(ex);
            foundActivity = !activityNameFromStacktrace.isEmpty();
        }
        if (foundActivity) {
            long lastActivityTimestamp = finder.getLastActivityTimestamp();
            // A zero timestamp means no activity was recorded and counts as age 0, which passes
            // whenever maxReportAgeMs is positive. Example: timestamp 95000, now 100000 gives age
            // 5000, and with a window of 10000 a report is built.
            long lastActivityAge = lastActivityTimestamp == 0 ? 0 : SystemClock.elapsedRealtime() - lastActivityTimestamp;
            if (lastActivityAge < maxReportAgeMs) {
                return createInterstitialReport(false, cause, finder.getLastInterstitialInfo(), isUIThread, lastActivityAge, activityNameFromStacktrace, true, true);
            }
        }
        return null;
    }

    /**
     * Reports the most recently paused activity when the crash happens with the app in the
     * background.
     */
    private InterstitialReport buildBackgroundReport(InterstitialFinder finder, boolean isUIThread, String cause) {
        long lastActivityPausedTimestamp = finder.getLastActivityTimestamp();
        long lastActivityPausedAge = lastActivityPausedTimestamp == 0 ? 0 : SystemClock.elapsedRealtime() - lastActivityPausedTimestamp;

        InterstitialReport interstitialActivityData = null;
        // Unlike the stack-trace path, age 0 fails here, so a zero timestamp yields no report.
        // Example: paused at 98000, now 100000 gives age 2000; with a 10000 window that is in
        // range.
        if (lastActivityPausedAge > 0 && lastActivityPausedAge < maxReportAgeMs) {
            String lastPausedActivity = finder.getLastActivityName();
            interstitialActivityData = createInterstitialReport(true, cause, finder.getLastInterstitialInfo(), isUIThread, lastActivityPausedAge, lastPausedActivity, true, false);
        }
        return interstitialActivityData;
    }

    /**
     * Builds a report only when an interstitial is recorded as shown and the current foreground
     * activity's class name equals the finder's last activity name, so the ad activity is still on
     * screen.
     */
    private InterstitialReport buildForegroundReport(InterstitialFinder finder, boolean isUIThread, String activityName, String cause) {
        InterstitialReport interstitialActivityData = null;

        InterstitialFinder.Info lastShownInterstitialInfo = finder.getShownInterstitialInfo();
        if (lastShownInterstitialInfo != null) {
            String lastGoodActivity = finder.getLastActivityName();
            boolean isFirst = activityName.equals(lastGoodActivity);
            if (isFirst) {
                long lastActivityCreatedTimestamp = finder.getLastActivityCreatedTimestamp();
                // No zero guard here: a zero creation timestamp makes the age equal to
                // elapsedRealtime itself.
                long lastActivityCreatedAge = SystemClock.elapsedRealtime() - lastActivityCreatedTimestamp;
                interstitialActivityData = createInterstitialReport(false, cause, lastShownInterstitialInfo, isUIThread, lastActivityCreatedAge,
                        lastGoodActivity, isFirst, false);
            }
        }
        return interstitialActivityData;
    }

    /**
     * sdkPackage is the package blamed for the crash. isStackTrace records which path chose the
     * activity, and isFromBackground records whether the app was in the background.
     */
    private InterstitialReport createInterstitialReport(boolean isFromBackground,
                                                        String sdkPackage,
                                                        InterstitialFinder.Info lastShownInterstitialInfo,
                                                        boolean isUIThread,
                                                        final long lastActivityAge,
                                                        final String lastGoodActivity,
                                                        final boolean isFirst,
                                                        boolean isStackTrace) {
        InterstitialReport interstitialActivityData = null;
        // A report is built only when the crash's SDK package matches the interstitial's. A null
        // info throws at this line, and findInterstitialReport turns that into a null result.
        boolean isCrashingSdkInterstitial = sdkPackage.equals(lastShownInterstitialInfo.getSdkPackageName());
        if (isCrashingSdkInterstitial) {
            String adProvider = null;
            boolean cached = false;
            int impressionsCount = 0;
            String creativeId = null;
            String creativeUrl = null;
            if (lastShownInterstitialInfo != null) {
                adProvider = lastShownInterstitialInfo.getAdProvider();
                cached = lastShownInterstitialInfo.isCached();
                impressionsCount = lastShownInterstitialInfo.getImpressionsCount();
                creativeId = lastShownInterstitialInfo.getCreativeId();
                Creative creative = lastShownInterstitialInfo.getCreative();
                // A missing creative leaves creativeUrl null in the report, while creativeId still
                // comes from the info.
                if (creative != null) {
                    creativeUrl = creative.getCreativeUrl();
                }
            }
            interstitialActivityData = new InterstitialReport(lastActivityAge,
                    adProvider,
                    lastGoodActivity,
                    isFromBackground,
                    cached,
                    creativeId,
                    creativeUrl,
                    isUIThread,
                    impressionsCount,
                    isFirst,
                    isStackTrace);
        }
        return interstitialActivityData;
    }

    /**
     * Returns the first activity class found in the stack trace only if SdksMapping attributes it
     * to the crash's SDK package. Otherwise it returns an empty string, so callers can test
     * isEmpty without a null check.
     */
    static public String findSdkActivityName(CrashContext crashContext, StackTraceElement[] stackTrace) {
        String activityFromStackTrace = findSdkClassName(crashContext, stackTrace);
        return isSdkCrash(crashContext, activityFromStackTrace) ? activityFromStackTrace : "";
    }

    /**
     * Returns group 1 of ACTIVITY_PATTERN, or "" when the pattern does not match. A null message
     * makes the matcher throw; that is caught and logged and also yields "".
     */
    static public String findActivityInMessage(String message) {
        try {
            Matcher matcher = ACTIVITY_PATTERN.matcher(message);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Exception during foreground stacktrace message matching", e);
        }
        return "";
    }


    /**
     * Writes the report as a single JSON line to an app-private file, replacing any file of the
     * same name. Failures are only logged, so a report that cannot be stored is lost.
     */
    private void storeCrashReport(String name, JSONObject report) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(report.toString());
        } catch (UnsupportedEncodingException e) {
            Logger.e(LOG_TAG, "Storing crash report failed", e);

        } catch (IOException e) {
            Logger.e(LOG_TAG, "Storing crash report failed", e);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Storing crash report failed", e);
        }
    }

    /**
     * Runs on the crashing thread before the default handler, so the process stays alive while
     * waiting. A report that is not confirmed sent in time is stored for resendStoredReports.
     */
    private void reportCrash(Throwable ex, CrashContext crashContext, JSONObject deactivatedToggles, Boolean isCaughtException,
                             InterstitialReport interstitialActivityData) throws InterruptedException {
        Logger.d(LOG_TAG, "Exception by " + crashContext.getSdkPackage());
        Logger.d(LOG_TAG, "Exception message: " + ex.getMessage());

        try {
            final JSONObject report = buildCrashReport(ex, crashContext, deactivatedToggles, isCaughtException);
            Logger.d(LOG_TAG, "interstitalActivtyData null: " + (interstitialActivityData == null));
            if (interstitialActivityData != null) {
                interstitialActivityData.addToReport(report);
            }

            // Sending happens on a separate thread so the crashing thread can stop waiting after
            // CRASH_SEND_TIMEOUT_MS even if the connection hangs.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendCrashReport(report);
                }
            });

            // Reset before the thread starts so a result left by an earlier send cannot end this
            // wait early.
            reportSent = null;
            thread.start();

            long startTimeMillis = System.currentTimeMillis();
            while (reportSent == null && System.currentTimeMillis() - startTimeMillis < CRASH_SEND_TIMEOUT_MS) {
                Thread.sleep(100);
            }

            // A null flag means no response arrived in time or the send threw; false means a
            // status outside 200 to 300. Either way, the report is kept on disk.
            if (reportSent == null || !reportSent) {
                // The prefix must stay in step with the filter in findStoredReports. The suffix is
                // the wall-clock time at which the wait began.
                storeCrashReport("safedk_crash_" + startTimeMillis, report);
            }
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Logger.e(LOG_TAG, "Failed to report uncaught crash", e);
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Failed to report uncaught crash", e);
        }
    }

    /**
     * Posts the report as UTF-8 JSON. It writes reportSent only when a response code is obtained,
     * so on any exception the flag keeps its previous value. resendStoredReports also calls this
     * and ignores the flag.
     */
    private void sendCrashReport(JSONObject report) {
        try {
            URL url = new URL(serverUrl + CRASH_REPORT_PATH);
            String data = report.toString();
            Logger.d(LOG_TAG, "Crash report url: " + url);

            HttpRequest request = new HttpRequest(url.openConnection());
            request.setRequestMethod("POST");
            request.setUseCaches(false);
            request.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // The length is counted in UTF-8 bytes to match the writer's encoding, so a character
            // such as "é" counts as 2, not 1.
            request.setRequestProperty("Content-Length", Integer.toString(data.getBytes(StandardCharsets.UTF_8).length));
            request.setDoOutput(true);

            try (OutputStreamWriter wr = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8)) {
                wr.write(data);
                wr.flush();
            }

            int statusCode = request.getResponseCode();
            reportSent = statusCode >= 200 && statusCode <= 300;
        } catch (MalformedURLException | ProtocolException e) {
            Logger.e(LOG_TAG, "Failed to report crash", e);
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Failed to report crash", e);
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Failed to report crash", e);
        }
    }

    /**
     * Static, so it switches reporting on or off for every instance at once.
     */
    static public void setActiveMode(boolean activeMode) {
        CrashReporter.activeMode = activeMode;
        Logger.d(LOG_TAG, "setting active mode to " + activeMode);
    }

    /**
     * Maps the class name to its SDK package. The result is true only when both the class name and
     * the mapped package are non-empty and the package equals the one in the crash context.
     */
    public static boolean isSdkCrash(CrashContext crashContext, String packageName) {
        String sdkPackage = SdksMapping.getSdkPackageByClass(packageName);
        return !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(sdkPackage) && sdkPackage.equals(crashContext.getSdkPackage());
    }

    /**
     * Scans frames from the context's start index and returns the first one whose class
     * BrandSafetyUtils resolves to an activity name. It returns "" when none match, including when
     * the start index is at or past the end of the trace.
     */
    public static String findSdkClassName(CrashContext crashContext, StackTraceElement[] stackTrace) {
        for (int i = crashContext.getStackTraceStartIndex(); i < stackTrace.length; ++i) {
            String activityName = BrandSafetyUtils.getActivityClassName(stackTrace[i].getClassName());
            if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            }
        }
        return "";
    }


    /**
     * Returns null when there is no files directory. File.listFiles also returns null on an I/O
     * error, so callers must check for null.
     */
    private File[] findStoredReports() {
        File[] unsentReports = null;
        File targetFolder = context.getFilesDir();
        if (targetFolder != null) {
            unsentReports = targetFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith("safedk_crash_");
                }
            });
        }
        return unsentReports;
    }

    /**
     * Accepts a name parsed from the message only if BrandSafetyUtils knows it as an activity;
     * otherwise it returns "".
     */
    private static String getActivityFromMessage(Throwable ex) {
        String messageMatch = findActivityInMessage(ex.getMessage());
        return (messageMatch.isEmpty() || !BrandSafetyUtils.isKnownActivity(messageMatch)) ? "" : messageMatch;
    }

    /**
     * Extends the base report with the toggles and the caught flag. Under org.json, putting a null
     * toggles object removes the key instead of storing null. Prefetched creative infos are added
     * only for uncaught crashes.
     */
    protected JSONObject buildCrashReport(Throwable ex, CrashContext crashContext, JSONObject deactivatedToggles, boolean isCaughtException) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject report = super.buildReport(ex, crashContext);
        report.put(KEY_DEACTIVATED_TOGGLES, deactivatedToggles);
        report.put(KEY_CAUGHT_EXCEPTION, isCaughtException);

        if (!isCaughtException) {
            JSONArray prefetchCreativeInfos = CreativeInfoManager.getPrefetchCreativeInfos(crashContext.getSdkPackage());
            if (prefetchCreativeInfos != null) {
                report.put(PREFETCH_CREATIVE_INFOS_KEY, prefetchCreativeInfos);
                DebugLogger.log(LOG_TAG, "buildReport " + report);
            }
        }
        return report;
    }


    /**
     * Runs on its own thread so callers are not blocked by file or network work. Each call handles
     * at most three stored files, in whatever order listFiles returns them.
     */
    public void resendStoredReports() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] unsentReports = findStoredReports();

                    if (unsentReports == null) {
                        return;
                    }
                    int handledCount = 0;
                    for (File file : unsentReports) {
                        // Example: with five stored files, three are handled now and two are left
                        // for a later call.
                        if (handledCount == 3) {
                            break;
                        }
                        BufferedReader reader = null;
                        InputStreamReader inputStreamReader = null;
                        try {
                            inputStreamReader = new InputStreamReader(context.openFileInput(file.getName()));
                            reader = new BufferedReader(inputStreamReader);
                            StringBuilder sb = new StringBuilder();
                            String line;

                            // Lines are joined without separators. That is enough because
                            // storeCrashReport writes the JSON as one line.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }

                            JSONObject report = new JSONObject(sb.toString());
                            sendCrashReport(report);
                        } catch (FileNotFoundException e) {
                            Logger.e(LOG_TAG, "Reporting unsent crash failed", e);
                        } catch (JSONException e) {
                            Logger.e(LOG_TAG, "Reporting unsent crash failed", e);
                        } catch (IOException e) {
                            Logger.e(LOG_TAG, "Reporting unsent crash failed", e);
                        } catch (Throwable e) {
                            Logger.e(LOG_TAG, "Reporting unsent crash failed", e);
                        } finally {
                            // The file is deleted whether the parse or the send succeeded, so each
                            // stored report gets one resend attempt.
                            file.delete();
                            try {
                                if (inputStreamReader != null) {
                                    inputStreamReader.close();
                                }
                                if (reader != null) {
                                    reader.close();
                                }
                            } catch (IOException e) {
                                Logger.e(LOG_TAG, "Failed to close readers in finally clause", e);
                            }
                            ++handledCount;
                        }
                    }

                } catch (Throwable e) {
                    // Failures outside the per-file handling are reported through the
                    // caught-exception path, not thrown on this background thread.
                    reportCaughtException(e);
                }
            }
        }).start();
    }

    /**
     * Builds an object keyed by SDK UUID, each value holding the package under "SDK" and its
     * deactivated toggle keys. An empty package or SAFEDK_PACKAGE covers every SDK. An SDK with
     * dependent packages reports only those dependents. Any other SDK reports only itself. Entries
     * with no deactivated toggles are left out. Example: a package with two dependents, one of
     * which has a deactivated toggle, yields one entry.
     */
    protected JSONObject collectDeactivatedToggles(String sdkPackage) throws JSONException {
        JSONObject deactivatedToggles = new JSONObject();
        if (!TextUtils.isEmpty(sdkPackage) && !sdkPackage.equals(SAFEDK_PACKAGE)) {
            if (SdksMapping.hasDependentPackages(sdkPackage)) {
                for (String dependentPackage : SdksMapping.getSdkDependentPackages(sdkPackage)) {
                    String dependentSdkUUID = SdksMapping.getSdkUUIDByPackage(dependentPackage);
                    JSONArray dependentDeactivatedToggles = SafeDK.getInstance().getSdkToggles(dependentPackage).getDeactivatedToggles(false);
                    if(dependentDeactivatedToggles.length() > 0) {
                        JSONObject deactivatedTogglesForSdk = new JSONObject();
                        deactivatedTogglesForSdk.put(KEY_SDK, dependentPackage);
                        deactivatedTogglesForSdk.put(KEY_DEACTIVATED_TOGGLES_KEYS, dependentDeactivatedToggles);

                        deactivatedToggles.put(dependentSdkUUID, deactivatedTogglesForSdk);
                    }
                }
            } else {
                JSONArray currentSdkDeactivatedToggles = SafeDK.getInstance().getSdkToggles(sdkPackage).getDeactivatedToggles(false);
                if(currentSdkDeactivatedToggles.length() > 0) {
                    JSONObject deactivatedTogglesForSdk = new JSONObject();
                    deactivatedTogglesForSdk.put(KEY_SDK, sdkPackage);
                    deactivatedTogglesForSdk.put(KEY_DEACTIVATED_TOGGLES_KEYS, currentSdkDeactivatedToggles);

                    deactivatedToggles.put(SdksMapping.getSdkUUIDByPackage(sdkPackage), deactivatedTogglesForSdk);
                }
            }

        } else {
            ConcurrentHashMap<String, SdkToggles> toggles = SafeDK.getInstance().getAllSdkToggles();
            if (toggles != null) {
                for (String toggleKey : toggles.keySet()) {
                    // Each value is fetched again from the map by key, so an entry removed by
                    // another thread between keySet iteration and get would throw here; the caller
                    // must handle that.
                    JSONArray currentSdkDeactivatedToggles = toggles.get(toggleKey).getDeactivatedToggles(false);
                    if (currentSdkDeactivatedToggles.length() > 0) {
                        JSONObject deactivatedTogglesForSdk = new JSONObject();
                        deactivatedTogglesForSdk.put(KEY_SDK, toggleKey);
                        deactivatedTogglesForSdk.put(KEY_DEACTIVATED_TOGGLES_KEYS, currentSdkDeactivatedToggles);

                        deactivatedToggles.put(SdksMapping.getSdkUUIDByPackage(toggleKey), deactivatedTogglesForSdk);
                    }
                }
            }
        }
        return deactivatedToggles;
    }

    /**
     * Caught exceptions become CaughtCrashEvent entries in StatsCollector instead of a direct
     * post. The report is attributed to SAFEDK_PACKAGE and collects toggles for all SDKs.
     */
    public void reportCaughtException(Throwable exception) {
        try {
            if (context == null) {
                Logger.d(LOG_TAG, "Cannot document caught exception due to null context");
                return;
            }
            if (activeMode) {
                Logger.d(LOG_TAG, "Caught SafeDK exception: " + exception.toString());
                // Deduplication uses the hash of toString, so two exceptions with the same class
                // and message count as one.
                int exceptionHash = exception.toString().hashCode();
                if (reportedHashes.contains(exceptionHash)) {
                    Logger.e(LOG_TAG, "Excpetion already reported, skipping..", exception);
                    return;
                } else {
                    JSONObject report = buildCrashReport(exception, buildCrashContext(exception), collectDeactivatedToggles(SAFEDK_PACKAGE), true);
                    StatsCollector.getInstance().addEvent(new CaughtCrashEvent(SAFEDK_PACKAGE, report));
                    // The hash is recorded only after the event is queued. If building the report
                    // throws, the same exception can be tried again later.
                    reportedHashes.add(exceptionHash);
                }
            }
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Logger.e(LOG_TAG, "Failed to report caught crash", e);
        } catch (Throwable t) {
            try {
                Logger.e(LOG_TAG, "Failed to report caught crash", t);
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Runs the reporting steps only in active mode. The finally block always flushes pending stats
     * events and then forwards the crash to the previous handler, even when reporting is off or
     * fails.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.d(LOG_TAG, "uncaughtException()");
            if (activeMode) {

                boolean isForeground = !ActivityTracker.getInstance().isInBackground();
                Logger.d(LOG_TAG, "isForeground: " + isForeground);

                CrashContext crashContext = buildCrashContext(ex);
                String sdkPackage = crashContext.getSdkPackage();

                Logger.d(LOG_TAG, "cause = " + sdkPackage);

                InterstitialReport interstitialActivityData = findInterstitialReport(crashContext, sdkPackage, ex, thread.getId());

                JSONObject deactivatedToggles = null;
                try {
                    // No toggles are collected when the crash is attributed to the application
                    // itself. Any exception while collecting is swallowed, leaving the toggles
                    // null, so the crash report is still sent.
                    if (!sdkPackage.equals(APPLICATION_SDK_NAME)) {
                        deactivatedToggles = collectDeactivatedToggles(sdkPackage);
                    }
                } catch (Exception e) {
                }
                reportCrash(ex, crashContext, deactivatedToggles, false, interstitialActivityData);
            }

        } catch (Throwable e) {
            try {
                Logger.e(LOG_TAG, "Handle uncaught exception failed", e);
            } catch (Throwable ignored) {
            }
        } finally {

            try {
                StatsCollector.getInstance().flushEvents();
            } catch (Throwable ignored) {
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
