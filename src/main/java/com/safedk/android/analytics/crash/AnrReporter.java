/*
 * Turns a detected ANR into a stats event. It wraps the stalled and the earlier stack traces in
 * exceptions, lets the inherited builder fill the common report fields, adds ANR-specific extras,
 * and queues the resulting ANREvent through StatsCollector.
 */
package com.safedk.android.analytics.crash;

import android.app.Activity;
import android.content.Context;

import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.events.ANREvent;
import com.safedk.android.internal.ActivityTracker;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnrReporter extends ReportBuilder {

    // Keys for outgoing report entries
    private static final String BEFORE_STACK_TRACE_KEY = "BEFORE_STACK_TRACE";
    private static final String FOREGROUND_ACTIVITY_KEY = "FOREGROUND_ACTIVITY";

    private static final String TAG = "ANRReporter";

    public AnrReporter(Context context) {
        super(context);
    }

    public void reportAnr(CrashContext crashContext, StackTraceElement[] beforeAnrStackTrace,
                   StackTraceElement[] anrStackTrace, String previousAnrFilePath) {
        try {
            // The exceptions only carry the given frames; buildReport and formatStackTrace work on
            // Throwables, so the arrays are attached to them rather than passed raw.
            Throwable affectedThread = new Exception();
            affectedThread.setStackTrace(anrStackTrace);

            Throwable mainThread = new Exception();
            mainThread.setStackTrace(beforeAnrStackTrace);

            Logger.d(TAG, "ANR cause = " + crashContext.getSdkPackage());
            Logger.d(TAG, "ANR stack trace", affectedThread);

            JSONObject report = buildReport(affectedThread, crashContext);
            // The report's main STACK_TRACE and CAUSE come from the ANR trace; the earlier trace
            // is kept separately under its own key, headed by a fixed line.
            report.put(BEFORE_STACK_TRACE_KEY, formatStackTrace("before ANR check stack trace", mainThread));
            Activity activity = ActivityTracker.getInstance().getForegroundActivity();
            if (activity != null) {
                report.put(FOREGROUND_ACTIVITY_KEY, activity.getClass().getName());
            }

            // Creative data is looked up by the blamed SDK package and added only when the lookup
            // returns something.
            JSONArray prefetchedCreativeInfos = CreativeInfoManager.getPrefetchedCreativeInfos(crashContext.getSdkPackage());
            if (prefetchedCreativeInfos != null) {
                report.put(PREFETCH_CREATIVE_INFOS_KEY, prefetchedCreativeInfos);
                DebugLogger.log(TAG,"buildReport "+report);
            }

            ANREvent anrEvent =
                    new ANREvent(crashContext.getSdkPackage(), report, previousAnrFilePath);
            StatsCollector.getInstance().addEvent(anrEvent);
        } catch (Throwable t) {
            Logger.d(TAG, "unable to report ANR", t);
            new CrashReporter().reportAsync(t);
        }
    }

}
