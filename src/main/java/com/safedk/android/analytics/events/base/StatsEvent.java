/*
 * Base class for stats events. A subclass supplies a type, a timestamp in seconds and an
 * aggregation key, and this class adds the uid and a count that starts at 1. mergeWith adds
 * another event's count into this one. toJson writes the four shared fields, which subclasses
 * extend with their own keys, and compareTo orders events by timestamp alone.
 */
package com.safedk.android.analytics.events.base;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StatsCollector;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stats event. Events are serialized into prefs, ordered oldest first, and merged by aggregation
 * key, which adds up their counts. Equality is identity.
 */
public abstract class StatsEvent implements Serializable, Comparable<StatsEvent> {

    private static final long serialVersionUID = 1L;

    private static final String TYPE_KEY = "type";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String UID_KEY = "uid";
    private static final String COUNT_KEY = "count";

    private final StatsCollector.EventType type;
    private final int uid;
    private final long timestamp;
    private int count;

    /**
     * @param timestamp seconds since the epoch
     */
    protected StatsEvent(StatsCollector.EventType type, long timestamp) {
        this.type = type;
        // The uid is read once, at construction, so an event keeps the uid that was current when
        // it was made.
        this.uid = SafeDK.getCurrentUid();
        this.timestamp = timestamp;
        this.count = 1;
    }

    public StatsCollector.EventType getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public abstract String getAggregationKey();

    public void mergeWith(StatsEvent other) {
        // Only the count changes, so the merged event keeps this event's timestamp and uid and
        // drops the other's. Example: counts 2 and 3 give 5.
        count += other.count;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, type.name());
        json.put(TIMESTAMP_KEY, timestamp);
        json.put(UID_KEY, uid);
        json.put(COUNT_KEY, count);
        return json;
    }

    @Override
    public int compareTo(StatsEvent other) {
        // Two different events with equal timestamps compare as 0, so this ordering does not agree
        // with equals, which is identity.
        return Long.compare(timestamp, other.timestamp);
    }
}
