package com.example.testfrace;

import android.app.Activity;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.events.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's example: the app starts the library, shows one activity and leaves it. The session
 * events go to the settings' serverUrl (run stubs/report_server.py there first).
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class StartExample {

    /** Two send intervals (5 s each): an event right after another waits for the next periodic send. */
    private static final int SEND_WAIT_SECONDS = 10;

    @Test
    public void showAndLeaveOneActivity() throws Exception {
        System.out.println("example: app started the library, user id " + SafeDK.getInstance().getUserId());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        System.out.println("example: activity shown; waiting " + (SessionManager.DEFAULT_FOREGROUND_DELAY + 1)
                + " s for the foreground session event");
        Thread.sleep((SessionManager.DEFAULT_FOREGROUND_DELAY + 1) * 1000L);

        controller.pause().stop().destroy();
        System.out.println("example: activity left; waiting " + SEND_WAIT_SECONDS + " s for the background session event");
        Thread.sleep(SEND_WAIT_SECONDS * 1000L);
        System.out.println("example: done; the report server should have printed two UserSession events");
    }
}
