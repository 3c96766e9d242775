/*
 * Tracks a user session across app foreground and background transitions and turns each change of
 * state into a UserSessionEvent, dropping repeats so foreground and background reports alternate.
 * start sets the timing values and must run first, since onBackground and onForeground do nothing
 * until started is set. Idle checks use SystemClock.elapsedRealtime in seconds, while event
 * timestamps use wall-clock seconds. A foreground report waits on a Timer and is sent only if the
 * app stayed in foreground, while a background report is returned to the caller. A background
 * stretch longer than sessionTimeout clears the session id.
 */
package com.safedk.android.analytics.events;

import android.os.SystemClock;

import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.internal.ActivityTracker;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.DebugLogger;

import java.util.Timer;
import java.util.TimerTask;

public class SessionManager {

    private static final String TAG = "SessionManager";

    public static final int DEFAULT_SESSION_TIMEOUT = 10;

    private static SessionManager instance = null;

    public static final int DEFAULT_FOREGROUND_DELAY = 10;

    /**
     * Guarded by lock; clearFlag sets it back to false.
     */
    private static boolean ready = false;
    private static final Object lock = new Object();

    private int foregroundDelay;

    private int sessionTimeout;

    /**
     * Elapsed-realtime seconds at the last start or onForeground; compared with backgroundTime to
     * tell whether the app is in a background stretch.
     */
    private long foregroundTime;

    /**
     * Elapsed-realtime seconds at the last onBackground; greater than foregroundTime only while
     * the app has been in background since the last foreground.
     */
    private long backgroundTime;

    /**
     * Null until the first event is built and again after an idle expiry; each new
     * UserSessionEvent receives it, and the id the event reports replaces it.
     */
    private String currentUserSessionId;

    //true when the last reported session event was a foreground event
    private boolean lastReportedEventWasForeground;

    private boolean started;

    public static SessionManager getInstance() {
        synchronized (SessionManager.class) {
            if (instance == null) {
                instance = new SessionManager();
            }

            return instance;
        }
    }

    public static void clearFlag(boolean isBackground) {
        synchronized (lock) {
            ready = false;
        }
    }


    private SessionManager() {
    }

    private void sendEvent(boolean isBackground, long timeEpoch) {

        StatsEvent e = createSessionEvent(isBackground, timeEpoch);
        if (e != null) {
            StatsCollector.getInstance().addEvent(e);
        }

    }


    /**
     * Synchronized because the timer thread and callers of getSessionId and onBackground all
     * update the session id and the last-reported flag.
     */
    private synchronized StatsEvent createSessionEvent(boolean isBackground, long timeEpoch) {
        UserSessionEvent e = new UserSessionEvent(isBackground, currentUserSessionId, timeEpoch);
        // The id is adopted even when the event is then dropped.
        currentUserSessionId = e.getSessionId();

        // only report when the state differs from the last reported one
        if (isBackground == lastReportedEventWasForeground) {
            Logger.d(TAG, "collecting event. isInBackground: " + isBackground + " session id: " + currentUserSessionId);
            lastReportedEventWasForeground = !isBackground;
            return e;
        }

        //don't send
        return null;

    }


    private void expireSessionIfIdle() {
        // Example: backgroundTime 100, sessionTimeout 10, now 115 gives 15 > 10, so the id is
        // cleared and the next event is built with a null id.
        if (backgroundTime > foregroundTime) {
            long secondsInBackground = getElapsedSeconds() - backgroundTime;
            if (secondsInBackground > sessionTimeout) {
                currentUserSessionId = null;
            }
        }
    }

    /**
     * Each call starts its own Timer, cancelled once its task has run. The task reports foreground
     * only if the app is still in foreground when the delay ends.
     */
    private void scheduleForegroundReport() {

        // Captured when scheduling, so the delayed event carries the time foreground began rather
        // than the time the delay ended.
        final long startTime = DebugLogger.toSeconds(System.currentTimeMillis());
        final long startElapsedSeconds = getElapsedSeconds();

        final Timer foregroundTimer = new Timer();

        foregroundTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    boolean isInBackground = ActivityTracker.getInstance().isInBackground();

                    // A backgroundTime later than the scheduling moment means the app went to
                    // background during the delay, even if it has since returned; that later
                    // onForeground scheduled its own timer.
                    if (isInBackground || backgroundTime > startElapsedSeconds) {
                        Logger.d(TAG, "foreground delayed task - doing nothing because we are not " + foregroundDelay + " consecutive secons on foreground");
                        return;
                    }

                    //send if last reported wasn't foreground
                    if (currentUserSessionId == null || !lastReportedEventWasForeground) {

                        Logger.d(TAG, "'currentUserSessionId == null || !lastReportedEventWasForeground' is true");
                        sendEvent(isInBackground, startTime);
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, "exception during onForeground() timer", e);
                    new CrashReporter().reportCaughtException(e);
                } finally {
                    // Each Timer runs its own thread; cancelling here ends it after the single
                    // run, whether or not an event was sent.
                    foregroundTimer.cancel();
                }

            }
        }, foregroundDelay * 1000);
    }

    private long getElapsedSeconds() {
        return DebugLogger.toSeconds(SystemClock.elapsedRealtime());
    }

    public String getSessionId(StatsCollector.EventType eventType) {
        expireSessionIfIdle();

        // For no type or these three types, a foreground state is reported at once without the
        // delay, so the event gets a session id before the delayed report fires;
        // createSessionEvent still drops it if foreground was already reported.
        if (eventType == null ||
                (eventType == StatsCollector.EventType.BrandSafety ||  eventType == StatsCollector.EventType.ANR || eventType == StatsCollector.EventType.CaughtException)) {
            if (!ActivityTracker.getInstance().isInBackground()) {
                sendEvent(false, DebugLogger.toSeconds(System.currentTimeMillis()));
            }
        }


        return currentUserSessionId;
    }

    public void start(int foregroundDelayInSeconds, int sessionTimeoutInSeconds) {

        foregroundDelay = foregroundDelayInSeconds;
        sessionTimeout = sessionTimeoutInSeconds;

        // Gives the first idle check its reference point, and the timer then sends the first
        // foreground report.
        foregroundTime = getElapsedSeconds();

        scheduleForegroundReport();

        this.started = true;
    }


    public StatsEvent onBackground() {
        try {
            if (started) {
                backgroundTime = getElapsedSeconds();

                Logger.d(TAG, "sending background session event with id: " + currentUserSessionId);
                // Returned rather than added to StatsCollector, so the caller decides what to do
                // with it; null when not started, on an exception, or when background was already
                // the last reported state.
                return createSessionEvent(true, DebugLogger.toSeconds(System.currentTimeMillis()));
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onBackground", e);
            new CrashReporter().reportCaughtException(e);
        }

        return null;
    }

    public void onForeground() {
        try {
            if (started) {
                // Must run before foregroundTime is updated: afterwards backgroundTime >
                // foregroundTime no longer holds, and the idle check could not clear the id.
                expireSessionIfIdle();

                foregroundTime = getElapsedSeconds();

                scheduleForegroundReport();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onForeground()", e);
            new CrashReporter().reportCaughtException(e);
        }
    }


}
