/*
 * Runnable that takes a batch of events, may add an active-user event, stores the batch in the
 * EventStore and, once the send interval has passed, hands stored events to
 * EventSender.sendEvents. The flow splits on filtersOldEvents. When it is set, an active-user
 * event may be added and the batch to send is loaded from storage. When it is clear, events are
 * first saved through StatsCollector and the in-memory events are sent. The three AtomicLong
 * timestamps are shared with the caller, so successive tasks see one another's updates.
 */
package com.safedk.android.analytics.tasks;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.ActiveUserEvent;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ActiveUserTask extends EventSender implements Runnable {
    private static final String TAG = ActiveUserTask.class.getSimpleName();
    /**
     * Filled from the constructor argument, so adding to or removing from the caller's set later
     * does not change this run.
     */
    private Set<StatsEvent> pendingEvents = new HashSet<>();
    private final AtomicLong lastActiveUserTime;
    private final AtomicLong lastFlushTime;
    private final boolean activeUserEnabled;

    private int delayMillis;


    public ActiveUserTask(boolean filtersOldEvents, Set<StatsEvent> events, EventStore storage, AtomicLong lastSentTime, AtomicLong lastActiveUserTime, AtomicLong lastFlushTime, boolean activeUserEnabled, Set<StatsEvent> outbox, StatsReporter reporter, boolean enabled, int delayMillis) {
        super(enabled, filtersOldEvents, storage, outbox, lastSentTime, reporter);
        this.pendingEvents.addAll(events);
        this.lastActiveUserTime = lastActiveUserTime;
        this.lastFlushTime = lastFlushTime;
        this.activeUserEnabled = activeUserEnabled;
        this.delayMillis = delayMillis;
    }

    protected ActiveUserEvent createActiveUserEvent(long currentTime) {
        ActiveUserEvent activeUserEvent = null;
        if (StatsCollector.isActiveUserDue(this.lastActiveUserTime.get(), currentTime, activeUserEnabled)) {
            // Moves lastActiveUserTime forward before the event is built, so any task sharing this
            // counter sees the update in its next isActiveUserDue check.
            this.lastActiveUserTime.set(DebugLogger.toTimeBase(currentTime) + 60);
            activeUserEvent = new ActiveUserEvent(DebugLogger.toTimestamp(currentTime));
        }
        return activeUserEvent;
    }

    protected void flushEvents(long currentTime, Set<StatsEvent> events) {
        // Only the non-filtering path saves through StatsCollector and records the flush time;
        // when filtersOldEvents is set, this does nothing.
        if (!filtersOldEvents) {
            StatsCollector collector = StatsCollector.getInstance();
            collector.saveEvents(events);
            lastFlushTime.set(currentTime);
        }
    }

    protected void addActiveUserEvent(long currentTime, Set<StatsEvent> events) {
        ActiveUserEvent activeUserEvent = createActiveUserEvent(currentTime);
        if (activeUserEvent != null) {
            events.add(activeUserEvent);
        }
    }

    @Override
    public void run() {
        try {
            long currentTime = System.currentTimeMillis();
            // Decided once at the start, so storing and sending follow the same decision for this
            // run.
            boolean shouldSend = StatsCollector.intervalPassed(this.lastSentTime.get(), currentTime, delayMillis);
            try {
                Logger.d(TAG, "received #" + this.pendingEvents.size());

            } catch (Throwable e) {
                Logger.e(TAG, "exception while logging");
            }
            Set<StatsEvent> events;
            if (filtersOldEvents) {
                // The active-user event joins pendingEvents before storing, so it is persisted and
                // can be loaded along with the rest of the batch.
                addActiveUserEvent(currentTime, pendingEvents);
                storage.addEvents(pendingEvents, this.filtersOldEvents, true);

                if (shouldSend) {
                    events = storage.loadEvents(this.filtersOldEvents);
                    sendEvents(events);
                }

            } else {
                // This branch runs only when filtersOldEvents is false, so flushEvents always
                // saves here.
                flushEvents(currentTime, pendingEvents);
                storage.addEvents(pendingEvents, this.filtersOldEvents, true);

                if (shouldSend) {
                    events = storage.getMemoryEvents();
                    sendEvents(events);
                }
            }
        } catch (Throwable th) {
            // Any failure from storage or sending is logged and reported here rather than
            // propagated out of run.
            Logger.e(TAG, "failed during addStatsEvents()", th);
            new CrashReporter().reportCaughtException(th);
        }
        Logger.d(TAG, "end run()");
    }
}
