/*
 * Sends at most one device-activity report per run, to serverUrl plus the devices path and the SDK
 * UUID. run reads the previous activity time, version and foreground data from ReportState and
 * shifts the current time by a per-user offset. It reports when this is the first activity of the
 * day, the month or the app version. It stores the new state before posting, builds the JSON in
 * buildReportJson and posts it through postReport. When the post fails it restores the old state,
 * so the next run tries again. Failures are logged or passed to CrashReporter and are never
 * thrown.
 */
package com.safedk.android.analytics.crash;

import com.safedk.android.SafeDK;
import com.safedk.android.network.HttpRequest;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DeviceData;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.ReportState;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReporter implements Runnable {

    private static final String TAG = "SafeDKDevices";
    private static final String REPORT_PATH = "/api/v1/reports/devices";
    private static final String APP_KEY = "app";
    private static final String VERSION_KEY = "version";
    private static final String VERSION_NAME_KEY = "versionName";
    private static final String DAY_KEY = "day";
    private static final String REPORT_DAY_KEY = "report_day";
    private static final String REPORT_MONTH_KEY = "report_month";
    private static final String REPORT_EVER_KEY = "report_ever";
    private static final String USER_ID_KEY = "user_id";
    private static final String DEBUG_KEY = "debug";
    private static final String DEACTIVATED_TOGGLES_KEY = "deactivatedToggles";
    private static final String AUDIENCE_KEY = "audience";
    private static final String TESTING_KEY = "testing";
    private static final String FROM_STORE_KEY = "from_store";
    private static final String FOREGROUND_DATES_KEY = "foreground_dates";
    private static final String SDK_VERSIONS_KEY = "sdk_versions";
    private final String serverUrl;
    private final String sdkUuid;
    private final int versionCode;
    private final String versionName;
    private final boolean debug;
    private final boolean fromStore;
    private final String userId;
    /**
     * Read at the start of run and written back by it, either with the new values or, after a
     * failed post, with the old ones.
     */
    private final ReportState state;
    private final boolean testing;
    /**
     * When true, today's date is added to foreground_dates and the current time is saved as the
     * last foreground to report.
     */
    private final boolean includeForeground;

    public DeviceReporter(String serverUrl, String sdkUuid, int versionCode, String versionName, boolean debug, String userId, ReportState state, boolean testing, boolean fromStore, boolean includeForeground){
        this.serverUrl = serverUrl;
        this.sdkUuid = sdkUuid;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.debug = debug;
        this.fromStore = fromStore;
        this.userId = userId;
        this.state = state;
        this.testing = testing;
        this.includeForeground = includeForeground;
    }

    // Derives a per-user non-positive offset from the user id hash
    public static long randomOffsetSeconds(String userId){
        // hashCode may be negative, so the first remainder lies in -86399..86399; adding 86400 and
        // taking the remainder again maps it to 0..86399. A hash of -5 gives -5, then 86395, and
        // the method returns -86395. userId must be non-null.
        long r = (userId.hashCode() % 86400);
        r = (r + 86400) % 86400;
        Logger.d(TAG, "Randomized time interval in seconds: " + r);
        return r * -1;
    }

    private String formatDay(long timestamp) {
        // Uses the device's default time zone; the English locale keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timestamp));
    }

    public static boolean isSameDay(long dt1, long dt2) {
        final Calendar cal1 = Calendar.getInstance(); // get calendar instance
        final Calendar cal2 = Calendar.getInstance();

        cal1.setTime(new Date(dt1));
        cal2.setTime(new Date(dt2));

        // Compared in the default time zone. A timestamp of 0 falls in 1970, so it never matches
        // the current day.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private boolean sendReport(boolean reportDay, boolean reportMonth, boolean reportEver,
                               long lastForeground, boolean reportTodayForeground, Map<String, String> sdkVersions) {
        JSONObject data = buildReportJson(reportDay, reportMonth, reportEver,
                lastForeground, reportTodayForeground, sdkVersions);
        return postReport(data.toString());
    }

    private JSONObject buildReportJson(boolean reportDay, boolean reportMonth, boolean reportEver, long lastForeground, boolean reportTodayForeground, Map<String, String> sdkVersions) {
        JSONObject jo = new JSONObject();
        try {
            final DeviceData dd = SafeDK.getInstance().getDeviceData();
            JSONObject app = new JSONObject();
            // debug, report_month and report_ever are written only when true, while report_day is
            // always present.
            if (debug) {
                app.put(DEBUG_KEY, debug);
            }
            app.put(VERSION_KEY, versionCode);
            app.put(VERSION_NAME_KEY, versionName);
            // Uses the real current time, not the offset time that run compares with.
            final String day = formatDay(System.currentTimeMillis());
            app.put(DAY_KEY, day);
            app.put(USER_ID_KEY, userId);
            app.put(TESTING_KEY, testing);
            app.put(AUDIENCE_KEY, dd.getAudience());
            app.put(FROM_STORE_KEY, fromStore);
            app.put(SDK_VERSIONS_KEY, DebugLogger.toJson(sdkVersions));
            app.put(DEACTIVATED_TOGGLES_KEY, SafeDK.getInstance().getDeactivatedToggles());
            app.put(REPORT_DAY_KEY, reportDay);
            if (reportMonth) {
                app.put(REPORT_MONTH_KEY, reportMonth);
            }
            if (reportEver) {
                app.put(REPORT_EVER_KEY, reportEver);
            }
            // foreground_dates lists today's date when reportTodayForeground is set and the date
            // of lastForeground when it is non-zero; with both set and a foreground yesterday, it
            // reads [today, yesterday].
            if (reportTodayForeground || lastForeground != 0) {
                List<String> foregroundDates = new ArrayList<>();
                if (reportTodayForeground) {
                    foregroundDates.add(day);
                }
                if (lastForeground != 0) {
                    foregroundDates.add(formatDay(lastForeground));
                }
                JSONArray dates = new JSONArray(foregroundDates);
                app.put(FOREGROUND_DATES_KEY, dates);
            }
            jo.put(APP_KEY, app);

        } catch (JSONException e) {
            // The app object is attached only as the last step, so on failure an empty object is
            // returned and still posted.
            Logger.e(TAG, "Failed to build data for device reportDevice", e);
        }
        return jo;
    }

    private boolean isSameMonth(long dt1, long dt2) {
        final Calendar cal1 = Calendar.getInstance(); // get calendar instance
        final Calendar cal2 = Calendar.getInstance();

        cal1.setTime(new Date(dt1));
        cal2.setTime(new Date(dt2));

        // A lastActive of 0 lies in January 1970, so the first run always counts as a new month.
        return (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) &&
               (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }


    private boolean postReport(final String data) {
        try {

            URL url = new URL(serverUrl + REPORT_PATH + "/" + sdkUuid);
            Logger.d(TAG, "data to report: " + data);
            HttpRequest post = new HttpRequest(url.openConnection());
            post.setUseCaches(false);
            post.setRequestMethod("POST");
            post.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // The length is counted in UTF-8 bytes rather than characters, matching the writer's
            // encoding.
            post.setRequestProperty("Content-Length", "" + data.getBytes(StandardCharsets.UTF_8).length);
            post.setDoOutput(true);


            // try-with-resources closes the writer and the request body before the response code
            // is read.
            try (OutputStreamWriter writer = new OutputStreamWriter(post.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write(data);
                writer.flush();
            }

            int responseCode = post.getResponseCode();
            // Only codes below 300 count as success; redirects and error statuses return false, so
            // run rolls back.
            return (responseCode < HttpURLConnection.HTTP_MULT_CHOICE);

        } catch (MalformedURLException e) {
            Logger.e(TAG, "Failed to reportDevice device", e);
        } catch (ProtocolException e) {
            Logger.e(TAG, "Failed to reportDevice device", e);
        } catch (IOException e) {
            Logger.e(TAG, "Failed to reportDevice device", e);
        } catch (Throwable e) {
            // Network and URL errors are only logged; any other throwable is also sent to
            // CrashReporter. Every failure returns false.
            Logger.e(TAG, "Failed to reportDevice device", e);
            new CrashReporter().reportCaughtException(e);
        }
        return false;
    }

    @Override
    public void run() {
        try {

            StartTimeStats.getInstance().recordStart("com.safedk");

            long lastActive = state.getLastActiveTime();
            // The offset is in seconds, hence the factor 1000; an offset of -3600 moves now back
            // an hour, so a run at 00:30 still counts as the previous day.
            long now = System.currentTimeMillis() + randomOffsetSeconds(userId) * 1000;
            int lastVersion = state.getLastVersion();

            // Disabling the daily report clears only the day flag; a new month or version still
            // triggers a report.
            boolean activeThisDay = !SafeDK.getInstance().isDailyReportDisabled() && !isSameDay(now, lastActive);
            boolean activeThisMonth = !isSameMonth(now, lastActive);
            // True on the first run ever, when lastActive is 0, or when versionCode rose; a lower
            // versionCode does not trigger it.
            boolean activeThisVersion = (lastActive == 0 || versionCode > lastVersion);

            // Kept unchanged for the rollback, while lastForeground may be zeroed for the report.
            final long storedLastForeground = state.getLastForeground();
            long lastForeground = storedLastForeground;
            long lastForegroundToReport = state.getLastForegroundToReport();

            Map<String, String> versions = state.getSdkVersions();

            // When no flag is set, nothing is saved or sent.
            if (activeThisDay || activeThisMonth || activeThisVersion) {
                if (activeThisDay) {
                    Logger.d(TAG, "Device active for the 1st time today. Reporting.");
                }
                if (activeThisMonth) {
                    Logger.d(TAG, "Device active for the 1st time this month. Reporting.");
                }
                if (activeThisVersion) {
                    Logger.d(TAG, "First time ever device is active for this version. Reporting.");
                }
                if(includeForeground){
                    // When lastForeground falls on today's date, it is dropped so the same date
                    // is not listed twice.
                    if(isSameDay(lastForeground, now)){
                        Logger.d(TAG, "lastTimeToReport and today isForeground to report are the same. Drop last time to report");
                        lastForeground = 0;
                    }
                }
                // New state is stored before reporting and rolled back if the report fails
                state.save(now, versionCode, 0, includeForeground ? now : 0);
                // includeForeground doubles as the flag for adding today's date. The post blocks
                // on network I/O on whatever thread runs this.
                if (sendReport(activeThisDay, activeThisMonth, activeThisVersion, lastForeground, includeForeground, versions)) {
                    Logger.d(TAG, "Successfully reported");
                    // SDK versions are cleared only after a successful post, so a failed one sends
                    // them again next time.
                    if (versions.size() > 0) {
                        state.clearSdkVersions();
                    }
                } else {
                    Logger.d(TAG, "Failed to reportDevice activity to server. Try again next time. Rolling back SharedPreferences");
                    // The stored last foreground is restored, even if it was dropped from the report.
                    state.save(lastActive, lastVersion, storedLastForeground, lastForegroundToReport);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including one from the state store, is reported as a caught exception
            // instead of escaping run.
            new CrashReporter().reportCaughtException(e);
        }
    }

}
