/*
 * Singleton lifecycle listener that keeps a count of started activities and a weak reference to
 * the resumed one. When the count goes from 0 to 1 it calls SessionManager.onForeground. When the
 * count goes from 1 to 0 it calls onBackground and hands any event returned to StatsCollector.
 * Activity creation, pause and destruction are forwarded to InterstitialFinder when SafeDK has
 * one. Every callback catches any Throwable, logs it and reports it through a new CrashReporter,
 * so a failure here is not thrown back into the app's lifecycle dispatch.
 */
package com.safedk.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.brandsafety.InterstitialFinder;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.SessionManager;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: how many are started (foreground or background) and which one is
 * resumed. Tells SessionManager of foreground and background changes and InterstitialFinder of
 * activity creation, pause and destruction.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityTracker";

    private static ActivityTracker instance = null;

    /**
     * Volatile so that isInBackground called from another thread sees the latest count.
     */
    private volatile int startedActivities = 0;

    /**
     * Weak so that remembering the resumed activity does not keep it from being garbage collected.
     */
    private volatile WeakReference<Activity> resumedActivity = null;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    private ActivityTracker() {
    }

    public Activity getForegroundActivity() {
        // The field is read once into a local, so a pause that nulls it between the null check and
        // get() cannot cause a NullPointerException.
        WeakReference<Activity> activityReference = resumedActivity;
        return activityReference == null ? null : activityReference.get();
    }

    public boolean isInBackground() {
        // Also true before any activity has started, since the count begins at 0.
        return startedActivities == 0;
    }

    private static InterstitialFinder getInterstitialFinder() {
        SafeDK safeDK = SafeDK.getInstance();
        // Null until SafeDK has an instance, and then each callback skips the forward.
        return safeDK == null ? null : safeDK.getInterstitialFinder();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            InterstitialFinder finder = getInterstitialFinder();
            if (finder != null) {
                finder.onActivityCreated(activity);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityCreated", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            startedActivities++;
            // Only the first started activity counts as moving to the foreground. A second
            // activity starting while one is already started does not.
            if (startedActivities == 1) {
                Logger.d(TAG, "app moved to foreground");
                SessionManager.getInstance().onForeground();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityStarted", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            resumedActivity = new WeakReference<>(activity);
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityResumed", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // The record is cleared only if the pausing activity is the one recorded, so a late
            // pause from an earlier activity does not erase a newer activity's resume.
            if (getForegroundActivity() == activity) {
                resumedActivity = null;
            }
            InterstitialFinder finder = getInterstitialFinder();
            if (finder != null) {
                finder.onActivityPaused(activity);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityPaused", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // An activity started before the callbacks were registered is never counted, so the
            // count does not go below 0.
            if (startedActivities > 0) {
                startedActivities--;
                if (startedActivities == 0) {
                    Logger.d(TAG, "app moved to background");
                    // onBackground may return null, and then nothing is queued.
                    StatsEvent event = SessionManager.getInstance().onBackground();
                    if (event != null) {
                        StatsCollector.getInstance().addEvent(event);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityStopped", e);
            new CrashReporter().reportCaughtException(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            InterstitialFinder finder = getInterstitialFinder();
            if (finder != null) {
                finder.onActivityDestroyed(activity);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "exception during onActivityDestroyed", e);
            new CrashReporter().reportCaughtException(e);
        }
    }
}
