/*
 * Robolectric tests for the event pipeline. They cover how the collector's outbox and send
 * interval behave against a local report server, how session events follow the activity lifecycle
 * under the shadow clock, and how the event store trims, aggregates and keeps events in
 * SharedPreferences. The tests that start the collector share one ReportServer field, which is
 * stopped after each test. Helpers read private collector fields by reflection and wait on its
 * send executor. TestEvent lets a test choose the type, timestamp, aggregation key and uid of each
 * event.
 */
package com.safedk.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.safedk.android.SafeDK;
import com.safedk.android.TestSupport;
import com.safedk.android.analytics.StatsCollector.EventType;
import com.safedk.android.analytics.events.SessionManager;
import com.safedk.android.analytics.events.UserSessionEvent;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.ObjectSerializer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Set only by tests that need a server; the pure store and interval tests leave it null.
     */
    private TestSupport.ReportServer server;

    @After
    public void stopServer() {
        // Null when the test never created a server, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void refusedEventIsKeptAndGoesWithTheNextBatch() throws Exception {
        server = new TestSupport.ReportServer();
        TestSupport.start();
        // A 500 status makes the server refuse the first send.
        server.status = 500;
        String refused = addSession();
        // Waits for the send task already queued, so the outbox is read after the refusal has been
        // handled.
        awaitSendThread();
        // The outbox is private and is read by reflection; a size of 1 means the refused event was
        // kept rather than dropped.
        assertEquals("sent at once and kept after the refusal", 1, ((Set<?>) collectorField("outbox")).size());

        // Switched before the second add so that the later periodic send is accepted.
        server.status = 200;
        String held = addSession();
        // within the send interval: only the periodic send takes it, with the refused one
        server.awaitEvents(e -> hasSession(e, refused) || hasSession(e, held), 2, 12000);
    }

    @Test
    public void sessionEventsFollowTheActivity() throws Exception {
        server = new TestSupport.ReportServer();
        // Taken before start, so the elapsed time covers the whole delay before the first
        // foreground report.
        long begin = System.currentTimeMillis();
        TestSupport.start();
        SessionManager sessions = SessionManager.getInstance();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        // A foreground event is one for the current session whose isBackground flag is present and
        // false.
        server.awaitEvents(e -> isForeground(e, sessions.getSessionId(EventType.UserSession)), 1, 20000);
        // DEFAULT_FOREGROUND_DELAY is in seconds, hence the factor of 1000 to compare with
        // milliseconds.
        assertTrue(System.currentTimeMillis() - begin >= SessionManager.DEFAULT_FOREGROUND_DELAY * 1000);
        String first = sessions.getSessionId(EventType.UserSession);
        // Moves the shadow clock past the foreground delay before the activity goes to the
        // background.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(SessionManager.DEFAULT_FOREGROUND_DELAY));
        activity.pause().stop();

        // back after exactly the timeout: same session
        ShadowSystemClock.advanceBy(Duration.ofSeconds(SessionManager.DEFAULT_SESSION_TIMEOUT));
        activity.restart().resume();
        assertEquals(first, sessions.getSessionId(EventType.UserSession));
        Thread.sleep(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.pause().stop();
        // back after more than the timeout: a new session, reported a whole foreground delay later
        ShadowSystemClock.advanceBy(Duration.ofSeconds(SessionManager.DEFAULT_SESSION_TIMEOUT + 1));
        // Marks the return, so the new session's report can be checked to come at least one
        // foreground delay later.
        long back = System.currentTimeMillis();
        activity.restart().resume();

        // The old session must first be closed with a background event.
        server.awaitEvents(e -> hasSession(e, first) && e.optBoolean("isBackground"), 1, 15000);
        // The new session's id must differ from the first one, which confirms a new session was
        // opened.
        server.awaitEvents(e -> isForeground(e, sessions.getSessionId(EventType.UserSession))
                && !hasSession(e, first), 1, 20000);
        assertTrue(System.currentTimeMillis() - back >= SessionManager.DEFAULT_FOREGROUND_DELAY * 1000);
    }

    @Test
    public void unsentEventsAreSavedOnACrashAndSentOnTheNextStart() throws Exception {
        server = new TestSupport.ReportServer();
        // Set before start so that the first send is refused.
        server.status = 500;
        TestSupport.start();
        String refused = addSession();
        String held = addSession();
        // The refused send must be finished before the crash, so one event sits in the outbox and
        // the other is still only in memory.
        awaitSendThread();
        // one refused (in the outbox), one held by the send interval (in memory)
        TestSupport.crash(new IllegalStateException("crash"));
        // The restart comes with the server accepting, so both saved events can be delivered.
        server.status = 200;
        TestSupport.restart();
        server.awaitEvents(e -> hasSession(e, refused) || hasSession(e, held), 2, 5000);
    }

    @Test
    public void trimmingDropsTheOldestButNeverLaunchOrThread() throws Exception {
        // Timestamps 1 to 6 give the age order: a is the oldest and f the newest.
        Set<StatsEvent> toAdd = new HashSet<>(Arrays.asList(event(EventType.Launch, 1, "a"), event(EventType.Thread, 2, "b"),
                event(EventType.BrandSafety, 3, "c"), event(EventType.ANR, 4, "d"),
                event(EventType.CaughtException, 5, "e"), event(EventType.BrandSafety, 6, "f")));

        // Seven stored plus six to add against a maximum of 10 is three too many. The test expects
        // c, d and e, the three oldest, to go, skipping a (Launch) and b (Thread) even though they
        // are older.
        assertEquals(3, EventStore.trimEvents(7, toAdd, 10));
        assertEquals(Set.of("a", "b", "f"), counts(toAdd).keySet());
        // With the store already at the maximum of 10, the expected count is 0 and toAdd stays as
        // it is.
        assertEquals("nothing trimmed once the store is full", 0, EventStore.trimEvents(10, toAdd, 10));
    }

    @Test
    public void aggregationMergesByKeyAndDropsOtherUids() throws Exception {
        int uid = SafeDK.getCurrentUid();
        // The last event shares the key "k" but carries another uid.
        Set<StatsEvent> events = new HashSet<>(Arrays.asList(event(EventType.ANR, 1, "k"), event(EventType.ANR, 2, "k"),
                event(EventType.ANR, 3, "k"), event(EventType.ANR, 4, "m"), new TestEvent(EventType.ANR, 5, "k", uid + 1)));

        EventStore.aggregateEvents(events);
        // The three "k" events of the current uid merge into one with count 3. The event with uid
        // + 1 is dropped rather than merged, otherwise "k" would count 4.
        assertEquals(Map.of("k", 3, "m", 1), counts(events));
    }

    @Test
    public void prefsKeepEventsWithTheirCount() throws Exception {
        TestSupport.start();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EventsTest", Context.MODE_PRIVATE);
        // Built with 3 and 100. The test shows it keeps at most three events: the fourth add,
        // "over max", is not stored.
        EventStore store = new EventStore(prefs, 3, 100);
        Set<StatsEvent> batch = new HashSet<>(Arrays.asList(event(EventType.ANR, 1, "a"), event(EventType.ANR, 2, "b")));
        store.addEvents(batch, true, true);
        store.addEvents(new HashSet<>(Set.of(event(EventType.ANR, 3, "c"))), true, true);
        store.addEvents(new HashSet<>(Set.of(event(EventType.ANR, 4, "over max"))), true, true);

        // addEvents drains the set it is given.
        assertTrue(batch.isEmpty());
        // SET_SIZE_KEY records how many events are in prefs.
        assertEquals(3, prefs.getInt(EventStore.SET_SIZE_KEY, 0));
        // The separator is quoted so that split matches it literally and not as a regular
        // expression.
        assertEquals(3, store.getSerializedEvents().split(Pattern.quote(EventStore.EVENT_SEPARATOR)).length);
        assertEquals(Set.of("a", "b", "c"), counts(store.loadEvents(false)).keySet());
        // Loading removes the events and the size key from prefs.
        assertTrue(prefs.getAll().isEmpty());

        String valid = ObjectSerializer.serialize(event(EventType.ANR, 5, "x"));
        // One good serialized event is joined to a string that can't be deserialized, with the
        // size key set to match two entries.
        prefs.edit().putString(EventStore.PREFS_EVENTS_KEY, valid + EventStore.EVENT_SEPARATOR + "not*an*event")
                .putInt(EventStore.SET_SIZE_KEY, 2).commit();
        // The whole set is discarded and prefs are cleared.
        assertTrue("one unreadable event discards all", store.loadEvents(true).isEmpty());
        assertTrue(prefs.getAll().isEmpty());

        // an event that can't be serialized (it holds this test) is left out, not left as a gap
        store.addEvents(new LinkedHashSet<>(Arrays.asList(event(EventType.ANR, 6, "y"),
                new TestEvent(EventType.ANR, 7, "unserializable", SafeDK.getCurrentUid()) { }, event(EventType.ANR, 8, "z"))), true, true);
        // The events around the unserializable one still load.
        assertEquals(Set.of("y", "z"), counts(store.loadEvents(true)).keySet());

        // aggregating with nothing in prefs keeps the events in memory
        EventStore aggregating = new EventStore(prefs, 10, 1);
        // Added with both flags false, so the event is held in memory.
        aggregating.addEvents(new HashSet<>(Set.of(event(EventType.ANR, 9, "in memory"))), false, false);
        aggregating.addEvents(new HashSet<>(Set.of(event(EventType.ANR, 10, "to prefs"))), true, true);
        // A single load returns the in-memory event together with the one written to prefs.
        assertEquals(Set.of("in memory", "to prefs"), counts(aggregating.loadEvents(true)).keySet());
    }

    @Test
    public void sendIntervalCountsWholeSecondsSinceTheLastSend() {
        // The two calls straddle the 5000 ms edge by one millisecond. Read as whole seconds after
        // 100, 104_999 counts 4 s and 105_000 counts 5 s, so only the second passes.
        assertFalse(StatsCollector.intervalPassed(100, 104_999, 5000));
        assertTrue(StatsCollector.intervalPassed(100, 105_000, 5000));
    }

    private static String addSession() {
        // A random id lets each test match its own session among other events.
        String id = UUID.randomUUID().toString();
        // The session timestamp is given in seconds.
        StatsCollector.getInstance().addEvent(new UserSessionEvent(false, id, System.currentTimeMillis() / 1000));
        return id;
    }

    private static boolean hasSession(JSONObject event, String id) {
        // A null id never matches, so a missing session id can't pass as a match.
        return id != null && id.equals(event.optString("sessionId"));
    }

    private static boolean isForeground(JSONObject event, String id) {
        // The flag defaults to true, so an event without isBackground is not treated as
        // foreground.
        return hasSession(event, id) && !event.optBoolean("isBackground", true);
    }

    private static Object collectorField(String name) throws Exception {
        // Reads a private field of the collector singleton; callers cast the result to the type
        // they expect.
        Field field = StatsCollector.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(StatsCollector.getInstance());
    }

    /** Waits for the tasks already given to the single send thread. */
    private static void awaitSendThread() throws Exception {
        ((ExecutorService) collectorField("executor")).submit(() -> { }).get();
    }

    /**
     * Maps each aggregation key to the "count" in the event's JSON. Events sharing a key overwrite
     * each other, so the map only shows merged counts correctly after aggregation.
     */
    private static Map<String, Integer> counts(Set<StatsEvent> events) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (StatsEvent event : events) {
            counts.put(event.getAggregationKey(), event.toJson().getInt("count"));
        }
        return counts;
    }

    /**
     * Uses the current uid so aggregation keeps the event.
     */
    private static TestEvent event(EventType type, long timestamp, String key) {
        return new TestEvent(type, timestamp, key, SafeDK.getCurrentUid());
    }

    /**
     * The key and uid are fixed at construction and returned by the overridden getters. Anonymous
     * subclasses also capture the enclosing test instance.
     */
    static class TestEvent extends StatsEvent {
        private final String key;
        private final int uid;

        TestEvent(EventType type, long timestamp, String key, int uid) {
            super(type, timestamp);
            this.key = key;
            this.uid = uid;
        }

        @Override
        public int getUid() {
            return uid;
        }

        @Override
        public String getAggregationKey() {
            return key;
        }
    }
}
