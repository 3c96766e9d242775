/*
 * Robolectric tests for the per-SDK file and location bridges, all driven through the shared
 * TestSupport toggle. Before TestSupport.start every bridge passes calls through to the real API.
 * After it, the Mintegral bridges still do real work, while the Chartboost and Ogury bridges
 * return neutral values, throw FileNotFoundException, or skip the call. A file written through a
 * bridge is recorded in CreativeInfoManager as a prefetched creative, and getting its read
 * descriptor marks the SDK cached; a later crash report carries both facts. Location access is
 * checked through ShadowLog entries under one tag.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.mintegral.msdk.interstitial.view.MTGInterstitialActivity;
import com.safedk.android.TestSupport;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the application files directory, the LocationManager shadow and ShadowLog
 * that these tests inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /**
     * Package prefix used both as the SDK key for CreativeInfoManager lookups and as the name
     * matched in location log lines.
     */
    private static final String MINTEGRAL = "com.mintegral.msdk";
    /**
     * logged() scans only entries under this tag.
     */
    private static final String LOCATION_TAG = "SafeDKLocation";

    @After
    public void tearDown() throws Exception {
        // Returns the shared toggle and recorded creative state to the pre-start mode, so one
        // test's start call does not leak into the next.
        TestSupport.reset();
    }

    /**
     * Writes the text as UTF-8 into the app files directory, overwriting any earlier file of that
     * name.
     */
    private static File file(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Closing in finally releases the descriptor even when reading fails.
     */
    private static String read(FileInputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Lets a lambda throw the checked IOException, which Supplier cannot.
     */
    private interface IoCall {
        Object run() throws IOException;
    }

    /**
     * Passes only on FileNotFoundException; a normal return reaches fail, and any other
     * IOException propagates and fails the test.
     */
    private static void assertNotFound(IoCall call) throws IOException {
        try {
            call.run();
            fail("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void filesBridgesRunRealCallsOnlyWhileFilesToggleIsOn() throws Exception {
        // Toggle is off here, so even ChartboostFilesBridge reaches the real file.
        TestSupport.reset();
        File before = file("before.txt", "early");
        assertTrue(ChartboostFilesBridge.fileExists(before));
        assertEquals("early", read(ChartboostFilesBridge.fileInputStreamCtor(before)));

        // After start, MintegralFilesBridge still performs real operations: a length of 9 is the
        // byte count of "mintegral".
        TestSupport.start();
        File mtg = file("mtg.txt", "mintegral");
        assertTrue(MintegralFilesBridge.fileExists(mtg));
        assertEquals(9, MintegralFilesBridge.fileLength(mtg));
        assertEquals("mintegral", read(MintegralFilesBridge.fileInputStreamCtor(mtg)));
        File renamed = new File(mtg.getParentFile(), "mtg2.txt");
        assertTrue(MintegralFilesBridge.fileRenameTo(mtg, renamed));
        assertTrue(MintegralFilesBridge.fileDelete(renamed));
        assertFalse(renamed.exists());

        File cb = file("cb.txt", "chartboost");
        // Each blocked call returns a neutral value (false, 0, "", empty array). Because the file
        // still exists after fileDelete returns false, the call never reached disk.
        assertFalse(ChartboostFilesBridge.fileExists(cb));
        assertFalse(ChartboostFilesBridge.fileCanRead(cb));
        assertEquals(0, ChartboostFilesBridge.fileLength(cb));
        assertEquals("", ChartboostFilesBridge.fileGetName(cb));
        assertArrayEquals(new String[0], ChartboostFilesBridge.fileList(cb.getParentFile()));
        assertFalse(ChartboostFilesBridge.fileDelete(cb));
        assertTrue(cb.exists());
        assertNotFound(() -> ChartboostFilesBridge.fileInputStreamCtor(cb));
        File created = new File(cb.getParentFile(), "cb-new.txt");
        // The blocked output-stream constructor throws without creating the file.
        assertNotFound(() -> ChartboostFilesBridge.fileOutputStreamCtor(created));
        assertFalse(created.exists());
        // Opened directly rather than through a bridge, so only the getFD call is gated.
        FileInputStream opened = new FileInputStream(cb);
        assertNotFound(() -> ChartboostFilesBridge.fileInputStreamGetFD(opened));
        opened.close();
        assertFalse(CreativeInfoManager.isCached("com.chartboost"));
    }

    @Test
    public void writtenFileBecomesPrefetchedCreativeAndReadDescriptorMarksCached() throws Exception {
        TestSupport.ReportServer server = new TestSupport.ReportServer();
        try {
            TestSupport.start();
            File creative = new File(RuntimeEnvironment.getApplication().getFilesDir(), "creative.html");
            byte[] body = "<html>ad</html>".getBytes(StandardCharsets.UTF_8);
            // Uses all three write overloads on the 15-byte body: '<' alone, then indexes 1 to 5
            // "html>", then indexes 6 to 14 "ad</html>". The file must still match byte for byte.
            FileOutputStream out = MintegralFilesBridge.fileOutputStreamCtor(creative);
            out.write('<');
            out.write(body, 1, 5);
            out.write(Arrays.copyOfRange(body, 6, body.length));
            out.close();
            assertArrayEquals(body, Files.readAllBytes(creative.toPath()));

            // One entry whose size is the 15 bytes summed over all writes; an SDK with no entries
            // yields null, not an empty array.
            JSONArray infos = CreativeInfoManager.getPrefetchCreativeInfos(MINTEGRAL);
            assertEquals(1, infos.length());
            assertEquals(creative.getPath(), infos.getJSONObject(0).getString("path"));
            assertEquals(body.length, infos.getJSONObject(0).getLong("size"));
            assertNull(CreativeInfoManager.getPrefetchCreativeInfos("com.chartboost"));

            // Writing alone does not mark the SDK cached; calling getFD on a bridged input stream
            // does.
            assertFalse(CreativeInfoManager.isCached(MINTEGRAL));
            FileInputStream in = MintegralFilesBridge.fileInputStreamCtor(creative);
            assertTrue(MintegralFilesBridge.fileInputStreamGetFD(in).valid());
            assertTrue(CreativeInfoManager.isCached(MINTEGRAL));
            in.close();

            Robolectric.buildActivity(MTGInterstitialActivity.class).setup();
            JSONObject report = crash(server, "com.mintegral.msdk.video.Player");
            assertEquals(MINTEGRAL, report.getString("SDK"));
            JSONObject sent = report.getJSONArray("PREFETCH_CREATIVE_INFOS").getJSONObject(0);
            assertEquals(creative.getPath(), sent.getString("path"));
            assertEquals(body.length, sent.getLong("size"));
            assertTrue(report.getBoolean("CACHED"));
            assertEquals("file://" + creative.getPath(), report.getString("CREATIVE_URL"));
            assertEquals("creative.html", report.getString("CREATIVE_ID"));

            // A frame outside the Mintegral prefix yields a report with no prefetch entries.
            assertFalse(crash(server, "com.example.testfrace.MainActivity").has("PREFETCH_CREATIVE_INFOS"));
        } finally {
            server.stop();
        }
    }

    /**
     * Throws an exception whose single frame is the given class's run method and returns the next
     * report the server receives.
     */
    private static JSONObject crash(TestSupport.ReportServer server, String className) throws Exception {
        return server.nextCrashReport(() -> TestSupport.crash(TestSupport.exception("boom", TestSupport.frame(className, "run"))));
    }

    private static boolean logged(String sdk, String method) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LOCATION_TAG)) {
            // The trailing comma after the SDK name keeps a longer package such as "com.smaatoX"
            // from matching "com.smaato".
            if (item.msg.contains("access by " + sdk + ",") && item.msg.endsWith("method: " + method)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void locationBridgesGateByToggleAndRecordAccess() throws Exception {
        // With the toggle off, OguryLocationBridge returns the real fix; a delta of 0 demands an
        // exact match.
        TestSupport.reset();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(32.08, OguryLocationBridge.locationManagerGetLastKnownLocation(lm, LocationManager.GPS_PROVIDER).getLatitude(), 0);

        TestSupport.start();
        // Clearing the log means later checks see only calls made after start.
        ShadowLog.clear();
        Location got = MintegralLocationBridge.locationManagerGetLastKnownLocation(lm, LocationManager.GPS_PROVIDER);
        assertEquals(34.78, got.getLongitude(), 0);
        assertTrue(MintegralLocationBridge.locationManagerIsProviderEnabled(lm, LocationManager.GPS_PROVIDER));
        assertTrue(logged(MINTEGRAL, "getLastKnownLocation"));

        // After start, the Ogury bridge returns null and logs no access for this method.
        assertNull(OguryLocationBridge.locationManagerGetLastKnownLocation(lm, LocationManager.GPS_PROVIDER));
        assertFalse(logged("io.presage", "getLastKnownLocation"));
        LocationListener ogury = location -> { };
        OguryLocationBridge.locationManagerRequestLocationUpdates(lm, LocationManager.GPS_PROVIDER, 0, 0, ogury, Looper.getMainLooper());
        // The Ogury request is dropped, so only the Mintegral listener ends up registered.
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
        LocationListener mintegral = location -> { };
        MintegralLocationBridge.locationManagerRequestLocationUpdates(lm, LocationManager.GPS_PROVIDER, 0, 0, mintegral);
        assertEquals(List.of(mintegral), shadow.getLocationUpdateListeners());

        // The static onLocationChanged bridges take only the location, and both record access,
        // including Ogury, whose other calls are blocked.
        OguryLocationBridge.locationListenerOnLocationChanged(fix);
        SmaatoSOMASDKLocationBridge.locationListenerOnLocationChanged(fix);
        assertTrue(logged("io.presage", "onLocationChanged"));
        assertTrue(logged("com.smaato", "onLocationChanged"));
    }
}
