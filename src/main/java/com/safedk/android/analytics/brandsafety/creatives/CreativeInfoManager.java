package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.analytics.brandsafety.creatives.info.Creative;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per SDK package, the files the SDK wrote through a wrapped FileOutputStream (its
 * prefetched creatives) and the descriptor of the last file it read (a cached creative). The
 * file bridges feed it; InterstitialFinder and CrashReporter read it.
 */
public class CreativeInfoManager {

    private static final String TAG = "CreativeInfoManager";
    private static final String KEY_PATH = "path";
    private static final String KEY_SIZE = "size";
    private static final String FILE_URL_PREFIX = "file://";

    /**
     * SDK package to its prefetched files (path to bytes written), oldest write first. A file
     * written again moves to the end with its new size.
     */
    private static final ConcurrentHashMap<String, Map<String, Long>> prefetchedCreatives = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, FileDescriptor> fileDescriptors = new ConcurrentHashMap<>();

    /**
     * Returns a stream that writes through to fos and, when closed, records the file as the SDK's
     * prefetched creative. If the descriptor of fos cannot be had, fos itself is returned.
     */
    public static FileOutputStream wrapFileOutputStream(String sdkPackage, String path, FileOutputStream fos) {
        try {
            return new CreativeFileOutputStream(sdkPackage, path, fos);
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to wrap file output stream of " + sdkPackage + ": " + path, e);
            new CrashReporter().reportCaughtException(e);
            return fos;
        }
    }

    public static void registerFileDescriptor(String sdkPackage, FileInputStream fis, FileDescriptor fd) {
        Logger.d(TAG, "File descriptor registered for " + sdkPackage);
        fileDescriptors.put(sdkPackage, fd);
    }

    /**
     * Returns [{"path": ..., "size": ...}, ...] for the SDK's prefetched creatives, null when none.
     */
    public static JSONArray getPrefetchCreativeInfos(String sdkPackage) throws JSONException {
        Map<String, Long> creatives = prefetchedCreatives.get(sdkPackage);
        if (creatives == null) {
            return null;
        }
        JSONArray creativeInfos = new JSONArray();
        synchronized (creatives) {
            for (Map.Entry<String, Long> creative : creatives.entrySet()) {
                JSONObject creativeInfo = new JSONObject();
                creativeInfo.put(KEY_PATH, creative.getKey());
                creativeInfo.put(KEY_SIZE, creative.getValue());
                creativeInfos.put(creativeInfo);
            }
        }
        return creativeInfos.length() > 0 ? creativeInfos : null;
    }

    /**
     * The SDK's last prefetched creative, with url "file://" + path, or null when none.
     */
    public static Creative getLastPrefetchedCreative(String sdkPackage) {
        Map<String, Long> creatives = prefetchedCreatives.get(sdkPackage);
        if (creatives == null) {
            return null;
        }
        String lastPath = null;
        synchronized (creatives) {
            for (String path : creatives.keySet()) {
                lastPath = path;
            }
        }
        return lastPath == null ? null : new Creative(FILE_URL_PREFIX + lastPath);
    }

    /**
     * True once the SDK has read a file whose descriptor was registered.
     */
    public static boolean isCached(String sdkPackage) {
        return fileDescriptors.containsKey(sdkPackage);
    }

    private static void addPrefetchedCreative(String sdkPackage, String path, long size) {
        Map<String, Long> creatives = prefetchedCreatives.computeIfAbsent(sdkPackage,
                key -> Collections.synchronizedMap(new LinkedHashMap<String, Long>()));
        synchronized (creatives) {
            creatives.remove(path);
            creatives.put(path, size);
        }
        Logger.d(TAG, "Prefetched creative of " + sdkPackage + ": " + path + " (" + size + " bytes)");
    }

    /**
     * Shares the descriptor of the stream it wraps and leaves closing it to that stream.
     */
    private static class CreativeFileOutputStream extends FileOutputStream {

        private final String sdkPackage;
        private final String path;
        private final FileOutputStream fos;
        private long bytesWritten = 0;
        private boolean closed = false;

        CreativeFileOutputStream(String sdkPackage, String path, FileOutputStream fos) throws IOException {
            super(fos.getFD());
            this.sdkPackage = sdkPackage;
            this.path = path;
            this.fos = fos;
        }

        @Override
        public void write(int b) throws IOException {
            fos.write(b);
            bytesWritten++;
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            fos.write(b, off, len);
            bytesWritten += len;
        }

        @Override
        public void flush() throws IOException {
            fos.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing fos closes the shared descriptor, which closes this stream again.
            if (closed) {
                return;
            }
            closed = true;
            fos.close();
            addPrefetchedCreative(sdkPackage, path, bytesWritten);
        }
    }
}
