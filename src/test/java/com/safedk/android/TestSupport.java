package com.safedk.android;

import android.app.Application;

import com.safedk.android.analytics.NetworkStateManager;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.analytics.crash.CreativeInfoReporter;
import com.safedk.android.analytics.events.SessionManager;
import com.safedk.android.internal.ActivityTracker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

/**
 * Test helpers: a recording server on the settings' port, and a reset of the library's singletons
 * so each test starts the library anew in its own Robolectric application.
 */
public final class TestSupport {

    public static final String EVENTS_PATH = "/api/v1/events";
    public static final String CRASH_PATH = "/api/v1/reports/crash";
    /**
     * A fixed port, so only one ReportServer can be open at a time, and it must be stopped before
     * another binds the port.
     */
    private static final int PORT = 8099;

    /** Uncaught exceptions that reach the handler the library was installed over. */
    public static final List<Throwable> previousHandlerCalls = new ArrayList<>();

    private TestSupport() {
    }

    /** Records each POST it accepts (path, body); answers `status` to every request. */
    public static class ReportServer {
        /**
         * Volatile so a test thread's change is seen by the server's handler threads. Any value
         * other than 200 makes the server answer with it and record nothing.
         */
        public volatile int status = 200;
        /**
         * Guarded by its own lock, because the server thread adds to it while test threads read
         * it.
         */
        private final List<String[]> received = new ArrayList<>();
        private final HttpServer server;

        public ReportServer() throws IOException {
            // A backlog of 0 lets the JDK choose its default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Read once, so the choice to record and the reply code agree even if a test
                // changes status mid-request.
                int code = status;
                if (code == 200) {
                    synchronized (received) {
                        received.add(new String[]{exchange.getRequestURI().getPath(), body});
                    }
                }
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            server.start();
        }

        public void stop() {
            server.stop(0);
        }

        public List<JSONObject> crashReports() throws Exception {
            List<JSONObject> reports = new ArrayList<>();
            for (String body : bodies(CRASH_PATH)) {
                reports.add(new JSONObject(body));
            }
            return reports;
        }

        public List<JSONObject> events() throws Exception {
            List<JSONObject> events = new ArrayList<>();
            for (String body : bodies(EVENTS_PATH)) {
                // Each events POST body is a JSON array, and its elements are flattened into one
                // list in arrival order.
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
            return events;
        }

        /** The crash report that the given crash makes this server receive next, else fails. */
        public JSONObject nextCrashReport(Runnable crash) throws Exception {
            // Counting first lets the new report be picked by index. Example: with two earlier
            // reports, before is 2 and the result is reports.get(2).
            int before = crashReports().size();
            crash.run();
            long end = System.currentTimeMillis() + 3000;
            // Polls every 20 ms for up to 3 s.
            while (crashReports().size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            List<JSONObject> reports = crashReports();
            if (reports.size() == before) {
                throw new AssertionError("no crash report received");
            }
            return reports.get(before);
        }

        /** The accepted events that match, once at least `count` of them have come, else fails. */
        public List<JSONObject> awaitEvents(Predicate<JSONObject> match, int count, long timeoutMs) throws Exception {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject event : events()) {
                    if (match.test(event)) {
                        matching.add(event);
                    }
                }
                // The deadline is checked after counting, so one last count is taken after the
                // timeout. The error lists the matches and all events.
                if (matching.size() >= count || System.currentTimeMillis() > end) {
                    if (matching.size() < count) {
                        throw new AssertionError("expected " + count + " matching events, got " + matching + " of " + events());
                    }
                    return matching;
                }
                Thread.sleep(100);
            }
        }

        /**
         * Copies the bodies under the lock, so callers iterate without holding it.
         */
        private List<String> bodies(String path) {
            List<String> bodies = new ArrayList<>();
            synchronized (received) {
                for (String[] request : received) {
                    if (request[0].equals(path)) {
                        bodies.add(request[1]);
                    }
                }
            }
            return bodies;
        }
    }

    /** Starts the library in this test's application over a recording default handler. */
    public static Application start() throws Exception {
        reset();
        // restart does not clear previousHandlerCalls, so calls recorded before a restart remain.
        previousHandlerCalls.clear();
        // Installed before SafeDK.start, so this recorder is the default handler in place when the
        // library installs its own.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerCalls.add(e));
        Application app = RuntimeEnvironment.getApplication();
        SafeDK.start(app);
        return app;
    }

    /** Starts the library again in the same application, as the next run of the app would. */
    public static void restart() throws Exception {
        reset();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerCalls.add(e));
        SafeDK.start(RuntimeEnvironment.getApplication());
    }

    /** Hands the throwable to the installed default handler, as an uncaught crash does. */
    public static void crash(Throwable e) {
        // Calls the handler directly on the current thread, so the test thread keeps running
        // afterwards.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    public static StackTraceElement frame(String className, String method) {
        // Strips the package and any inner-class suffix for the file name: "a.b.Outer$Inner" gives
        // "Outer.java". The line number is always 10.
        String simpleName = className.substring(className.lastIndexOf('.') + 1).replaceAll("\\$.*", "");
        return new StackTraceElement(className, method, simpleName + ".java", 10);
    }

    public static RuntimeException exception(String message, StackTraceElement... frames) {
        RuntimeException e = new RuntimeException(message);
        e.setStackTrace(frames);
        return e;
    }

    public static void reset() throws Exception {
        // A null target reads the static field.
        StatsCollector collector = (StatsCollector) get(StatsCollector.class, null, "instance");
        if (collector != null) {
            ExecutorService executor = (ExecutorService) get(StatsCollector.class, collector, "executor");
            if (executor != null) {
                // Stopping the old executor first keeps a previous instance's queued jobs from
                // running during the next test.
                executor.shutdownNow();
            }
        }
        set(StatsCollector.class, "instance", null);
        set(SafeDK.class, "instance", null);
        set(SessionManager.class, "instance", null);
        set(ActivityTracker.class, "instance", null);
        set(CreativeInfoReporter.class, "instance", null);
        ((Map<?, ?>) get(CreativeInfoReporter.class, null, "uuidThresholds")).clear();
        ((Map<?, ?>) get(CreativeInfoReporter.class, null, "urlThresholds")).clear();
        ((Map<?, ?>) get(CreativeInfoManager.class, null, "prefetchedCreatives")).clear();
        ((Map<?, ?>) get(CreativeInfoManager.class, null, "fileDescriptors")).clear();
        ((Set<?>) get(CrashReporter.class, null, "reportedHashes")).clear();
        // These static flags sit outside the cleared instances, so they are put back to their
        // defaults separately.
        CrashReporter.setActiveMode(false);
        NetworkStateManager.setNetworkTechnologyType(NetworkStateManager.NetworkTechnologyType.Unknown);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets a private field be read.
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target means only static fields can be set this way.
        field.set(null, value);
    }
}
