/*
 * Robolectric tests of start-up and utility rules, each starting from singletons cleared by
 * TestSupport and cleared again afterwards. The first test checks that start installs
 * CrashReporter as the default handler, tracks the resumed activity, reads per-SDK toggles and
 * keeps the user id across a restart. The second test checks the serializer round trip, the
 * minute-aligned timestamp and the mapping of a class to its package.
 */
package com.safedk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.events.UserSessionEvent;
import com.safedk.android.internal.ActivityTracker;
import com.safedk.android.utils.DebugLogger;
import com.safedk.android.utils.ObjectSerializer;
import com.safedk.android.utils.SdksMapping;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeDKStartTest {

    @After
    public void tearDown() throws Exception {
        // Clearing after each test keeps a started library and its executor from leaking into the
        // next test.
        TestSupport.reset();
    }

    @Test
    public void startJoinsHandlerActivitiesSettingsAndUserId() throws Exception {
        // An explicit reset, so the null check sees no instance left over from an earlier test in
        // the same JVM.
        TestSupport.reset();
        assertNull(SafeDK.getInstance());

        TestSupport.start();
        SafeDK safeDK = SafeDK.getInstance();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, ActivityTracker.getInstance().getForegroundActivity());

        // The settings deactivate the files toggle for com.chartboost. An unknown package gets an
        // empty toggle set rather than null, since calling into it does not throw.
        assertEquals("files", safeDK.getSdkToggles("com.chartboost").getDeactivatedToggles(false).getString(0));
        assertEquals(0, safeDK.getSdkToggles("com.unnamed.sdk").getDeactivatedToggles(false).length());

        String userId = safeDK.getUserId();
        // restart keeps the same application, so the user id stored by the first start must be
        // read back by the new instance.
        TestSupport.restart();
        assertNotSame(safeDK, SafeDK.getInstance());
        assertEquals(userId, SafeDK.getInstance().getUserId());
    }

    @Test
    public void utilsRulesTheJobsRestOn() throws Exception {
        TestSupport.start();

        UserSessionEvent event = new UserSessionEvent(true, null, 1700000000L);
        String text = ObjectSerializer.serialize(event);
        // Checks the separator rule stated on ObjectSerializer against a real event.
        assertTrue(text.indexOf('%') < 0 && text.indexOf('$') < 0);
        UserSessionEvent back = (UserSessionEvent) ObjectSerializer.deserialize(text);
        assertEquals(event.getSessionId(), back.getSessionId());
        // Comparing the JSON also checks that the type, timestamp, uid, count and background flag
        // survive the round trip.
        assertEquals(event.toJson().toString(), back.toJson().toString());
        assertNull(ObjectSerializer.deserialize("not serialized"));

        long before = System.currentTimeMillis() / 1000;
        long minute = DebugLogger.currentTimestamp();
        long after = System.currentTimeMillis() / 1000;
        assertEquals(0, minute % 60);
        // Reading the clock before and after the call brackets it: the minute start lies no more
        // than 59 s before `before` and never after `after`.
        assertTrue(minute > before - 60 && minute <= after);

        assertEquals("com.mintegral.msdk", SdksMapping.getSdkPackageByClass("com.mintegral.msdk.interstitial.view.MTGInterstitialActivity"));
        assertNull(SdksMapping.getSdkPackageByClass("com.example.testfrace.MainActivity"));
    }
}
