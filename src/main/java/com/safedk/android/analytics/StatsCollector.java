package com.safedk.android.analytics;

import android.content.Context;

import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.analytics.tasks.SendEventsTask;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects stats events and sends them on one background thread. Each new event runs a
 * SendEventsTask, and a task with no new events runs every send interval, so events held back by
 * the interval go out without waiting for a later event.
 */
public class StatsCollector {

    private static final String TAG = "StatsCollector";
    private static final String PREFS_NAME = "SafeDKEvents";
    private static final String THREAD_NAME = "SafeDKStatsCollector";
    private static final int MAX_EVENT_COUNT = 500;
    private static final int AGGREGATION_THRESHOLD = 100;
    private static final int SEND_INTERVAL_MS = 5000;

    public enum EventType {
        Launch, Thread, BrandSafety, ANR, CaughtException, UserSession
    }

    private static StatsCollector instance = null;

    private volatile EventStore storage;
    private volatile Set<StatsEvent> outbox;
    private volatile AtomicLong lastSentTime;
    private volatile StatsReporter reporter;
    private volatile ScheduledExecutorService executor;

    public static synchronized StatsCollector getInstance() {
        if (instance == null) {
            instance = new StatsCollector();
        }
        return instance;
    }

    private StatsCollector() {
    }

    /**
     * Loads the events a previous run left in prefs and sends them, then keeps sending every send
     * interval. A second call replaces the store, reporter and thread.
     */
    public synchronized void start(Context context, String serverUrl) {
        if (executor != null) {
            executor.shutdown();
        }
        storage = new EventStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), MAX_EVENT_COUNT, AGGREGATION_THRESHOLD);
        outbox = Collections.newSetFromMap(new ConcurrentHashMap<StatsEvent, Boolean>());
        lastSentTime = new AtomicLong(0);
        reporter = new StatsReporter(serverUrl, outbox);
        storage.loadEvents(false);

        final SendEventsTask sendTask = new SendEventsTask(true, Collections.<StatsEvent>emptySet(), storage, outbox,
                lastSentTime, reporter, SEND_INTERVAL_MS);
        Runnable periodicSend = new Runnable() {
            @Override
            public void run() {
                // A throwable escaping a periodic task would cancel its later runs.
                try {
                    sendTask.run();
                } catch (Throwable e) {
                    Logger.e(TAG, "failed during periodic send", e);
                    new CrashReporter().reportCaughtException(e);
                }
            }
        };
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, THREAD_NAME);
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.execute(periodicSend);
        executor.scheduleWithFixedDelay(periodicSend, SEND_INTERVAL_MS, SEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
        Logger.d(TAG, "started, sending to " + serverUrl);
    }

    /**
     * Failures are only logged: reporting them would add another event through this method.
     */
    public synchronized void addEvent(StatsEvent e) {
        try {
            if (executor == null) {
                Logger.d(TAG, "not started, dropping event " + e.getType());
                return;
            }
            executor.execute(new SendEventsTask(true, Collections.singleton(e), storage, outbox, lastSentTime,
                    reporter, SEND_INTERVAL_MS));
        } catch (Throwable th) {
            Logger.e(TAG, "failed to add event", th);
        }
    }

    /**
     * Saves the unsent events, the outbox included, to prefs on the calling thread, so it works
     * from a crashing thread. The next start loads and sends them.
     */
    public void flushEvents() {
        try {
            EventStore storage = this.storage;
            if (storage == null) {
                Logger.d(TAG, "not started, nothing to flush");
                return;
            }
            Set<StatsEvent> outbox = this.outbox;
            storage.getMemoryEvents().addAll(outbox);
            outbox.clear();
            storage.saveMemoryEvents();
        } catch (Throwable e) {
            Logger.e(TAG, "failed to flush events", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    public static boolean intervalPassed(long lastSentTimeSeconds, long currentTimeMillis, long delayMillis) {
        return DebugLogger.toTimestamp(currentTimeMillis) - lastSentTimeSeconds >= DebugLogger.toSeconds(delayMillis);
    }
}
