/*
 * Robolectric tests for crash reporting. An uncaught crash is attributed to an SDK package by its
 * stack frames, posted to the local report server with app, session and toggle data, and then
 * handed to the previous handler. A report that can't be posted is stored as a file in the app's
 * files dir and resent on a later start. Caught exceptions and SDK payloads go out as
 * CaughtException events, filtered by hash and by sampling rules. storedReports and
 * awaitCrashReports poll the files dir and the server, and tearDown resets TestSupport after each
 * test.
 */
package com.safedk.android.analytics.crash;

import static com.safedk.android.TestSupport.exception;
import static com.safedk.android.TestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.safedk.android.SafeDK;
import com.safedk.android.TestSupport;
import com.safedk.android.analytics.events.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    /**
     * The SDK_UID expected for the first SDK package. It is also the key of that package's entry
     * in DEACTIVATED_TOGGLES.
     */
    private static final String CHARTBOOST_UID = "17f45f3b-4a29-4eaf-a2aa-ab6dc55f2bf3";
    /**
     * A creative path that the portion rule accepts, unlike the /click path checked at the end of
     * the payload test.
     */
    private static final String URL = "https://ads.example/ads/creative/1";

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static File[] storedReports() {
        // Stored reports are recognised only by the safedk_crash_ file name prefix.
        File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.startsWith("safedk_crash_"));
        // listFiles gives null when the directory can't be listed, so null is treated as no files.
        return files == null ? new File[0] : files;
    }

    private static List<JSONObject> awaitCrashReports(TestSupport.ReportServer server, int count, int maxStored) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s until at least count reports have arrived and no more
        // than maxStored files remain. On timeout it returns what arrived and leaves the checks to
        // the caller.
        while ((server.crashReports().size() < count || storedReports().length > maxStored) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return server.crashReports();
    }

    private static boolean isCaught(JSONObject event) {
        // Caught exceptions and payloads are sent as ordinary events with this type.
        return "CaughtException".equals(event.optString("type"));
    }

    @Test
    public void uncaughtCrashIsPostedWithSdkAppAndSessionDataThenPassedOn() throws Exception {
        TestSupport.ReportServer server = new TestSupport.ReportServer();
        try {
            TestSupport.start();
            // A running activity gives the report a user session id.
            Robolectric.buildActivity(Activity.class).setup();
            // The top frame is a reflection call, which attribution passes over, so the SDK frame
            // below it decides the package.
            RuntimeException sdkCrash = exception("sdk boom", frame("java.lang.reflect.Method", "invoke"),
                    frame("com.chartboost.sdk.Foo", "load"), frame("com.example.testfrace.MainActivity", "onClick"));
            TestSupport.crash(sdkCrash);

            // Checked right after the crash with no wait, so the report is expected to be posted
            // before crash returns.
            assertEquals(1, server.crashReports().size());
            JSONObject report = server.crashReports().get(0);
            assertEquals("com.chartboost", report.getString("SDK"));
            assertEquals(CHARTBOOST_UID, report.getString("SDK_UID"));
            assertEquals("com.example.testfrace", report.getString("APPLICATION_PACKAGE"));
            assertEquals("1.0", report.getString("APP_VERSION_NAME"));
            assertEquals("1", report.getString("APP_VERSION_CODE"));
            assertTrue(report.getString("STACK_TRACE").contains("sdk boom"));
            assertTrue(report.getString("STACK_TRACE").contains("com.chartboost.sdk.Foo.load"));
            JSONObject toggles = report.getJSONObject("DEACTIVATED_TOGGLES").getJSONObject(CHARTBOOST_UID);
            assertEquals("com.chartboost", toggles.getString("SDK"));
            assertEquals("[\"files\"]", toggles.getJSONArray("DEACTIVATED_TOGGLES_KEYS").toString());
            assertEquals(SessionManager.getInstance().getSessionId(null), report.getString("USER_SESSION_ID"));
            assertFalse(report.getString("USER_SESSION_ID").isEmpty());
            // The exception is passed on to the previous handler exactly once and unchanged.
            assertEquals(Collections.singletonList(sdkCrash), TestSupport.previousHandlerCalls);
            // A report that was posted leaves no file behind.
            assertEquals(0, storedReports().length);

            // Here the app frame comes first, so the crash is attributed to "application" even
            // though an SDK frame follows.
            JSONObject appReport = server.nextCrashReport(() -> TestSupport.crash(exception("app boom",
                    frame("com.example.testfrace.MainActivity", "onClick"), frame("com.chartboost.sdk.Foo", "load"))));
            assertEquals("application", appReport.getString("SDK"));
            assertEquals(2, TestSupport.previousHandlerCalls.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unsentCrashIsStoredAndResentAtMostThreePerStart() throws Exception {
        // No server exists yet, so the post can't succeed and the report is expected to be stored.
        TestSupport.start();
        RuntimeException crash = exception("offline boom", frame("com.chartboost.sdk.Foo", "load"));
        TestSupport.crash(crash);
        assertEquals(Collections.singletonList(crash), TestSupport.previousHandlerCalls);
        File[] stored = storedReports();
        assertEquals(1, stored.length);
        byte[] content = Files.readAllBytes(stored[0].toPath());
        // Three copies of the stored report under new names make four files in all.
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(stored[0].getParentFile(), "safedk_crash_" + i).toPath(), content);
        }

        TestSupport.ReportServer server = new TestSupport.ReportServer();
        try {
            TestSupport.restart();
            // Expects three reports sent and one file left, because at most three are resent per
            // start.
            awaitCrashReports(server, 3, 1);
            // A short extra wait, so a fourth upload would show up in the count below.
            Thread.sleep(200);
            List<JSONObject> reports = server.crashReports();
            assertEquals(3, reports.size());
            assertEquals("com.chartboost", reports.get(0).getString("SDK"));
            assertTrue(reports.get(0).getString("STACK_TRACE").contains("offline boom"));
            assertEquals(1, storedReports().length);

            server.stop();
            // With the server stopped again, the new crash is stored next to the file left over.
            TestSupport.crash(crash);
            assertEquals(2, storedReports().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void caughtExceptionIsQueuedOnceAfterStartAndNotBefore() throws Exception {
        TestSupport.reset();
        // Reported before start; the test expects it not to be queued.
        new CrashReporter().reportCaughtException(new IllegalStateException("caught"));

        TestSupport.ReportServer server = new TestSupport.ReportServer();
        try {
            // Started without TestSupport's reset, so a hash recorded before start would still count.
            SafeDK.start(RuntimeEnvironment.getApplication());
            new CrashReporter().reportCaughtException(new IllegalStateException("caught"));
            // A repeat of the same message is expected to be dropped, leaving one "caught" and one
            // "other".
            new CrashReporter().reportCaughtException(new IllegalStateException("caught"));
            new CrashReporter().reportCaughtException(new IllegalStateException("other"));

            List<JSONObject> events = server.awaitEvents(CrashReportsTest::isCaught, 2, 12000);
            assertEquals(2, events.size());
            HashSet<String> traces = new HashSet<>();
            for (JSONObject event : events) {
                // Caught exceptions are attributed to the SDK's own package.
                assertEquals("com.safedk", event.getString("sdk"));
                assertTrue(event.getJSONObject("report").getBoolean("CAUGHT_EXCEPTION"));
                // Only the trimmed first line of each STACK_TRACE is compared with the two
                // messages.
                traces.add(event.getJSONObject("report").getString("STACK_TRACE").split("\n")[0].trim());
            }
            assertEquals(new HashSet<>(Arrays.asList("caught", "other")), traces);
        } finally {
            server.stop();
        }
    }

    @Test
    public void sdkPayloadIsSampledByTheSdkRuleAndPortionByTheUrlRule() throws Exception {
        TestSupport.ReportServer server = new TestSupport.ReportServer();
        try {
            TestSupport.start();
            CreativeInfoReporter reporter = CreativeInfoReporter.getInstance();
            Throwable t = exception("payload", frame("com.mintegral.msdk.Foo", "parse"));
            // Of the four calls, only the first and the one with a null package are expected as
            // events; the other two packages are sampled out by the SDK rule.
            reporter.reportSdkPayload(t, "mintegral", "com.mintegral.msdk", URL,
                    Collections.singletonMap("id", Arrays.asList("a", "b")));
            reporter.reportSdkPayload(t, "chartboost", "com.chartboost", URL, null);
            reporter.reportSdkPayload(t, "smaato", "com.smaato", URL, null);
            reporter.reportSdkPayload(t, "none", null, URL, null);

            List<JSONObject> events = server.awaitEvents(CrashReportsTest::isCaught, 2, 12000);
            assertEquals(2, events.size());
            HashSet<String> payloads = new HashSet<>();
            for (JSONObject event : events) {
                JSONObject report = event.getJSONObject("report");
                payloads.add(report.getString("payload"));
                if (report.getString("payload").equals("mintegral")) {
                    // The list parameter is sent as its string form, and the url is added to
                    // params.
                    assertEquals("[a, b]", report.getJSONObject("params").getString("id"));
                    assertEquals(URL, report.getJSONObject("params").getString("url"));
                }
            }
            assertEquals(new HashSet<>(Arrays.asList("mintegral", "none")), payloads);

            assertTrue(reporter.isReportablePortion(URL));
            assertFalse(reporter.isReportablePortion("https://ads.example/ads/click"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void attributionSkipsSystemFramesAndSearchesTheDeepestCauseFirst() throws Exception {
        TestSupport.start();
        CrashReporter reporter = new CrashReporter();

        StackTraceElement sdkFrame = frame("com.mintegral.msdk.Foo", "load");
        // The thread and handler frames are system frames and are skipped. The SDK frame at index
        // 2 is the first one left, so it wins over the other SDK frame below it.
        CrashContext context = reporter.buildCrashContext(exception("x", frame("java.lang.Thread", "run"),
                frame("android.os.Handler", "dispatchMessage"), sdkFrame, frame("com.chartboost.sdk.Foo", "load")));
        assertEquals("com.mintegral.msdk", context.getSdkPackage());
        assertSame(sdkFrame, context.getFrame());
        // The start index points at the chosen frame, past the two skipped ones.
        assertEquals(2, context.getStackTraceStartIndex());

        RuntimeException outer = exception("outer", frame("com.chartboost.sdk.Foo", "load"));
        // The SDK frame in the cause decides the package, because the deepest cause is searched
        // first.
        outer.initCause(exception("inner", frame("java.lang.Thread", "run"), frame("com.mintegral.msdk.Bar", "run")));
        assertEquals("com.mintegral.msdk", reporter.buildCrashContext(outer).getSdkPackage());

        RuntimeException systemCause = exception("outer", frame("com.chartboost.sdk.Foo", "load"));
        systemCause.initCause(exception("inner", frame("java.lang.Thread", "run")));
        // A cause with only system frames gives no package, so the search falls back to the outer
        // exception's SDK frame.
        assertEquals("com.chartboost", reporter.buildCrashContext(systemCause).getSdkPackage());
    }

    @Test
    public void partialFramesArePassedOverOnceAndSystemOnlyTracesFallBackToApplication() throws Exception {
        TestSupport.start();
        CrashReporter reporter = new CrashReporter();
        StackTraceElement bridge = new StackTraceElement("com.safedk.android.internal.partials.MintegralFilesBridge",
                "fileOutputStreamCtor", "MintegralFilesBridge.java", 10);
        StackTraceElement marked = new StackTraceElement("com.safedk.android.Wrapper", "Foo.safedk_load", "Wrapper.java", 10);
        StackTraceElement sdkFrame = frame("com.mintegral.msdk.Foo", "load");

        // A bridge frame from the partials package is passed over and the next frame decides.
        assertEquals("com.mintegral.msdk", reporter.buildCrashContext(exception("x", bridge, sdkFrame)).getSdkPackage());
        // A method name carrying the "safedk_" marker is passed over in the same way.
        assertEquals("com.mintegral.msdk", reporter.buildCrashContext(exception("x", marked, sdkFrame)).getSdkPackage());
        // Only one such frame is passed over: when two come in a row, the second is attributed to
        // the SDK's own package.
        assertEquals("com.safedk", reporter.buildCrashContext(exception("x", bridge, marked, sdkFrame)).getSdkPackage());

        StackTraceElement first = frame("java.lang.Thread", "run");
        CrashContext systemOnly = reporter.buildCrashContext(exception("x", first, frame("android.os.Looper", "loop")));
        assertEquals("application", systemOnly.getSdkPackage());
        // A trace of system frames only falls back to "application" and reports the first frame.
        assertSame(first, systemOnly.getFrame());
        CrashContext partialLast = reporter.buildCrashContext(exception("x", first, bridge));
        assertEquals("application", partialLast.getSdkPackage());
        // A partial frame at the end has no next frame to pass to, so the result is the same
        // fallback.
        assertSame(first, partialLast.getFrame());

        StackTraceElement unmapped = frame("com.other.lib.Util", "run");
        CrashContext thirdParty = reporter.buildCrashContext(exception("x", first, unmapped, sdkFrame));
        assertEquals("application", thirdParty.getSdkPackage());
        // The first non-system frame is an unmapped library, so the crash goes to "application"
        // with that frame even though a known SDK frame follows.
        assertSame(unmapped, thirdParty.getFrame());
    }
}
