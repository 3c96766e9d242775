/*
 * Robolectric tests for interstitial tracking. They check the network technology read from
 * connectivity broadcasts, and the foreground and background state that ActivityTracker keeps
 * across the activity lifecycle. They also check the interstitial fields added to a crash report
 * when the ad activity is shown, when its classes appear in the stack trace shortly after, or when
 * it paused into the background shortly before. Each test gets a fresh report server in setUp, and
 * tearDown stops it and resets TestSupport. crash builds an exception with one "run" frame per
 * class, sends it through the default handler on a chosen thread and returns the report the server
 * received.
 */
package com.safedk.android.brandsafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.mintegral.msdk.interstitial.view.MTGInterstitialActivity;
import com.safedk.android.TestSupport;
import com.safedk.android.analytics.NetworkStateManager;
import com.safedk.android.internal.ActivityTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Class name of the ad SDK's interstitial activity. It is used both to launch the activity and
     * as the expected ACTIVITY_NAME and FOREGROUND_ACTIVITY.
     */
    private static final String MTG = MTGInterstitialActivity.class.getName();
    /**
     * Every key that appears only when a report carries interstitial data.
     */
    private static final String[] KEYS = {"AD_PROVIDER", "ACTIVITY_NAME", "LAST_ACTIVITY_AGE", "IS_UI_THREAD", "CACHED",
            "IMPRESSIONS_COUNT", "IS_FIRST", "IS_FROM_BACKGROUND", "IS_STACK_TRACE", "NETWORK_TECHNOLOGY", "FOREGROUND_ACTIVITY"};

    /**
     * A plain app activity, so the foreground can be something other than the ad.
     */
    public static class AppActivity extends Activity {
    }

    private TestSupport.ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.ReportServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.reset();
    }

    private static void setNetwork(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the network that the shadow ConnectivityManager reports as active.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected network of the given type and subtype.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    private static void advance(long ms) {
        // Moves the shadow clock, which SystemClock.elapsedRealtime follows, so the ages in
        // reports can be compared exactly.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Crashes on the given thread and returns the report the server received. */
    private JSONObject crash(Thread thread, String message, String... classes) throws Exception {
        // The thread argument lets a test choose between the main thread and a new, unstarted
        // thread for IS_UI_THREAD.
        StackTraceElement[] frames = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            frames[i] = TestSupport.frame(classes[i], "run");
        }
        return server.nextCrashReport(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(thread, TestSupport.exception(message, frames)));
    }

    private static void assertNoInterstitial(JSONObject report) {
        for (String key : KEYS) {
            assertFalse(key + " in " + report, report.has(key));
        }
    }

    @Test
    public void connectivityBroadcastSetsNetworkTechnology() throws Exception {
        Application app = TestSupport.start();
        // Each row pairs the active network with the expected type name. A connected Wifi row sits
        // between the disconnected and null rows, so each "Unknown" follows a real change of
        // network.
        Object[][] cases = {
                {network(ConnectivityManager.TYPE_WIFI, 0), "Wifi"},
                {network(ConnectivityManager.TYPE_BLUETOOTH, 0), "Bluetooth"},
                {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE), "Cellular_4G"},
                {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE), "Cellular_2G"},
                {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS), "Cellular_3G"},
                {network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR), "Cellular_Unknown"},
                {network(ConnectivityManager.TYPE_WIFI, 0), "Wifi"},
                {ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED), "Unknown"},
                {network(ConnectivityManager.TYPE_WIFI, 0), "Wifi"},
                {null, "Unknown"},
        };
        for (Object[] c : cases) {
            setNetwork(app, (NetworkInfo) c[0]);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the main looper so the receiver handles the broadcast before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], NetworkStateManager.getNetworkTechnologyType().name());
        }
    }

    @Test
    public void activityTrackerKnowsResumedActivityAndBackground() throws Exception {
        TestSupport.start();
        ActivityTracker tracker = ActivityTracker.getInstance();
        // Before any activity starts, the app counts as in the background.
        assertTrue(tracker.isInBackground());

        ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class).setup();
        assertSame(first.get(), tracker.getForegroundActivity());
        assertFalse(tracker.isInBackground());

        first.pause();
        // Pausing clears the foreground activity at once.
        assertNull(tracker.getForegroundActivity());
        ActivityController<MTGInterstitialActivity> second = Robolectric.buildActivity(MTGInterstitialActivity.class).setup();
        // The second activity resumes before the first stops, so the app never counts as in the
        // background.
        first.stop();
        assertSame(second.get(), tracker.getForegroundActivity());
        assertFalse(tracker.isInBackground());

        second.pause();
        assertNull(tracker.getForegroundActivity());
        // While paused but not yet stopped, the app still counts as in the foreground.
        assertFalse(tracker.isInBackground());
        second.stop();
        assertTrue(tracker.isInBackground());
    }

    @Test
    public void crashWhileInterstitialShownCarriesItsData() throws Exception {
        // Set before start so the report reads Wifi.
        setNetwork(RuntimeEnvironment.getApplication(), network(ConnectivityManager.TYPE_WIFI, 0));
        TestSupport.start();
        // The activity's creation time, the base for LAST_ACTIVITY_AGE.
        long created = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(MTGInterstitialActivity.class).setup();
        // Gives the activity an age of 1500 ms.
        advance(1500);

        // The SDK frame comes first and a system frame below it; the call runs on the main thread,
        // so IS_UI_THREAD is expected true.
        JSONObject report = crash(Thread.currentThread(), "shown", "com.mintegral.msdk.video.Player", "android.os.Handler");
        assertEquals("com.mintegral.msdk", report.getString("SDK"));
        assertEquals("Mintegral", report.getString("AD_PROVIDER"));
        assertEquals(MTG, report.getString("ACTIVITY_NAME"));
        assertEquals(SystemClock.elapsedRealtime() - created, report.getLong("LAST_ACTIVITY_AGE"));
        assertTrue(report.getBoolean("IS_UI_THREAD"));
        assertFalse(report.getBoolean("CACHED"));
        assertEquals(1, report.getInt("IMPRESSIONS_COUNT"));
        assertTrue(report.getBoolean("IS_FIRST"));
        assertFalse(report.getBoolean("IS_FROM_BACKGROUND"));
        assertFalse(report.getBoolean("IS_STACK_TRACE"));
        assertEquals("Wifi", report.getString("NETWORK_TECHNOLOGY"));
        assertEquals(MTG, report.getString("FOREGROUND_ACTIVITY"));

        // A crash in app code carries no interstitial fields even while the ad is shown.
        assertNoInterstitial(crash(Thread.currentThread(), "app", "com.example.testfrace.MainActivity"));
    }

    @Test
    public void crashFromInterstitialClassesShortlyAfterIsFoundInStackTrace() throws Exception {
        TestSupport.start();
        ActivityController<MTGInterstitialActivity> mtg = Robolectric.buildActivity(MTGInterstitialActivity.class).setup();
        // The pause time, the base for both the age and the 10 s window checked at the end.
        long paused = SystemClock.elapsedRealtime();
        mtg.pause();
        // The app activity resumes before the ad activity is stopped and destroyed, so it becomes
        // the foreground activity.
        Robolectric.buildActivity(AppActivity.class).setup();
        mtg.stop().destroy();
        advance(3000);

        // An inner class of the ad activity is enough to find it in the stack trace; a new thread
        // makes IS_UI_THREAD false.
        JSONObject report = crash(new Thread(), "stack", MTG + "$1", "android.os.Handler");
        assertEquals("Mintegral", report.getString("AD_PROVIDER"));
        assertTrue(report.getBoolean("IS_STACK_TRACE"));
        assertTrue(report.getBoolean("IS_FIRST"));
        assertFalse(report.getBoolean("IS_FROM_BACKGROUND"));
        assertFalse(report.getBoolean("IS_UI_THREAD"));
        assertEquals(MTG, report.getString("ACTIVITY_NAME"));
        assertEquals(SystemClock.elapsedRealtime() - paused, report.getLong("LAST_ACTIVITY_AGE"));
        assertEquals(AppActivity.class.getName(), report.getString("FOREGROUND_ACTIVITY"));

        // Frames of the same SDK that don't belong to the activity class add nothing.
        assertNoInterstitial(crash(new Thread(), "other classes", "com.mintegral.msdk.base.Loader"));
        // The activity's class name inside the message also counts as found in the stack trace.
        report = crash(new Thread(), "Unable to start activity ComponentInfo{com.example.testfrace/" + MTG + "}: boom",
                "com.mintegral.msdk.base.Loader");
        assertTrue(report.getBoolean("IS_STACK_TRACE"));
        assertEquals(MTG, report.getString("ACTIVITY_NAME"));

        // Advances to exactly 10000 ms after the pause, where the test expects the data to be
        // gone.
        advance(paused + 10000 - SystemClock.elapsedRealtime());
        assertNoInterstitial(crash(new Thread(), "late", MTG + "$1"));
    }

    @Test
    public void crashShortlyAfterPauseInBackgroundIsFromBackground() throws Exception {
        TestSupport.start();
        // Paused and stopped with no other activity, so the app ends in the background.
        Robolectric.buildActivity(MTGInterstitialActivity.class).setup().pause().stop();
        advance(2000);

        JSONObject report = crash(Thread.currentThread(), "background", "com.mintegral.msdk.base.Loader");
        assertEquals("Mintegral", report.getString("AD_PROVIDER"));
        assertTrue(report.getBoolean("IS_FROM_BACKGROUND"));
        assertFalse(report.getBoolean("IS_STACK_TRACE"));
        assertEquals(MTG, report.getString("ACTIVITY_NAME"));
        // Equal to the 2000 ms advanced since the pause.
        assertEquals(2000, report.getLong("LAST_ACTIVITY_AGE"));
        assertEquals("Foreground activity is null", report.getString("FOREGROUND_ACTIVITY"));

        // 2000 + 8001 puts the crash 10001 ms after the pause, past the window, so no fields are
        // expected.
        advance(8001);
        assertNoInterstitial(crash(Thread.currentThread(), "late", "com.mintegral.msdk.base.Loader"));
    }
}
