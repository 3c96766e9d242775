/*
 * Runnable that adds a batch of events to the store's memory and sends all in-memory events once
 * the configured interval since lastSentTime has passed. It always passes filtersOldEvents as
 * false, so the send through EventSender uses the non-filtering store calls.
 */
package com.safedk.android.analytics.tasks;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class SendEventsTask extends EventSender implements Runnable {

    private static final String TAG = SendEventsTask.class.getSimpleName();
    protected final Set<StatsEvent> pendingEvents = new HashSet<>();

    private long delayMillis;


    public SendEventsTask(boolean enabled, Set<StatsEvent> pendingEvents, EventStore storage, Set<StatsEvent> events, AtomicLong lastSentTime, StatsReporter reporter, int delayMillis) {
        super(enabled, false, storage, events, lastSentTime, reporter);
        // Copied at construction, so later changes to the caller's set do not affect this task.
        this.pendingEvents.addAll(pendingEvents);
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        Logger.d(TAG, "run()");
        // Events are stored before the interval check, so they are kept even when no send happens.
        storage.addEvents(pendingEvents, false, false);

        if (StatsCollector.intervalPassed(this.lastSentTime.get(), System.currentTimeMillis(), this.delayMillis)) {
            sendEvents(storage.getMemoryEvents());
        }
    }
}
