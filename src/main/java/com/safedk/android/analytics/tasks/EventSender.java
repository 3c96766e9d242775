/*
 * Shared send step for the event tasks. sendEvents filters the incoming events through the store,
 * merges what remains into the shared outgoing set, aggregates that set, converts it to JSON and
 * reports it. Each early exit logs a reason instead of sending: empty input, a disabled sender,
 * every event removed as too recent, or an empty JSON array. lastSentTime is updated only on an
 * actual report, and that is the value the tasks' interval checks read.
 */
package com.safedk.android.analytics.tasks;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class EventSender {
    private static final String TAG = EventSender.class.getSimpleName();

    protected boolean filtersOldEvents;
    private boolean enabled;
    protected EventStore storage;
    protected AtomicLong lastSentTime;
    protected StatsReporter reporter;
    /**
     * Outgoing set supplied by the caller. Surviving events are added here, and the whole set, not
     * just this call's events, is serialised and reported.
     */
    protected Set<StatsEvent> events;
    private List<StatsCollector.EventType> eventTypes;

    public EventSender(boolean enabled, boolean filtersOldData, EventStore storage, Set<StatsEvent> events, AtomicLong lastSentTime, StatsReporter reporter) {
        this.enabled = enabled;
        this.filtersOldEvents = filtersOldData;
        this.storage = storage;
        this.events = events;
        this.lastSentTime = lastSentTime;
        this.reporter = reporter;
        // These types are passed to removeEventsFromLastMinute on every send.
        this.eventTypes = new ArrayList<StatsCollector.EventType>();
        this.eventTypes.add(StatsCollector.EventType.BrandSafety);
        this.eventTypes.add(StatsCollector.EventType.ANR);
        this.eventTypes.add(StatsCollector.EventType.CaughtException);
        this.eventTypes.add(StatsCollector.EventType.UserSession);
    }

    public void sendEvents(Set<StatsEvent> events) {
        String message;
        try {
            if (events.size() > 0) {
                if (this.enabled) {
                    try {
                        Logger.d(TAG, "sendEvents(): #" + events.size() + " events");
                    } catch (Throwable th) {
                        Logger.e(TAG, "exception while logging statsEvents");
                    }
                    // Passes the current timestamp and the four event types listed above, and the
                    // returned set holds the events that survive.
                    Set<StatsEvent> remainingEvents = storage.removeEventsFromLastMinute(events, DebugLogger.currentTimestamp(), this.filtersOldEvents, this.eventTypes);
                    if (remainingEvents.size() > 0) {
                        this.events.addAll(remainingEvents);
                        // Aggregation runs over the whole shared set, after which the store's
                        // aggregation counter is reset.
                        EventStore.aggregateEvents(this.events);
                        storage.resetAggregationCounter();

                        JSONArray jsonArray = this.reporter.toJsonArray(this.events);
                        if (jsonArray.length() > 0) {
                            // Stamped before report is called, so a report that throws still
                            // counts as a send for later interval checks.
                            this.lastSentTime.set(DebugLogger.toTimestamp(System.currentTimeMillis()));
                            reporter.report(jsonArray);
                            return;
                        }
                        message = "sendEvents() empty array";
                    } else {
                        message = "removed all events from last minute. stopped sending";
                    }
                } else {
                    message = "in sendEvent() before init";
                }
            } else {
                message = "sendEvents(): received #0 events";
            }
            Logger.d(TAG, message);
        } catch (Exception e) {
            // Exceptions are logged and reported to CrashReporter, so callers never see a failure
            // from sending.
            Logger.e(TAG, "failed during sendEvents()", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

}
