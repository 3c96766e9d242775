package com.safedk.android.analytics.events;

import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caught exception's crash report. The report is kept as text, since JSONObject is not
 * Serializable, and is part of the aggregation key, so only identical reports merge.
 */
public class CaughtCrashEvent extends StatsEvent {

    private static final long serialVersionUID = 1L;

    private static final String SDK_KEY = "sdk";
    private static final String REPORT_KEY = "report";

    private final String sdkPackage;
    private final String report;

    public CaughtCrashEvent(String sdkPackage, JSONObject report) {
        super(StatsCollector.EventType.CaughtException, DebugLogger.toTimestamp(System.currentTimeMillis()));
        this.sdkPackage = sdkPackage;
        this.report = report.toString();
    }

    @Override
    public String getAggregationKey() {
        return getType() + ":" + sdkPackage + ":" + report;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(SDK_KEY, sdkPackage);
        json.put(REPORT_KEY, new JSONObject(report));
        return json;
    }
}
