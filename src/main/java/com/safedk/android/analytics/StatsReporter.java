/*
 * Turns a set of stats events into a JSON array and POSTs it as UTF-8 JSON to the server URL plus
 * the events path. A 2xx status clears the outbox, while any other status or any exception is only
 * logged along with the outbox size. The outbox is the set passed in by whoever builds the
 * reporter, so clearing it here empties that caller's set as well.
 */
package com.safedk.android.analytics;

import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.network.HttpRequest;
import com.safedk.android.utils.Logger;

import java.io.OutputStream;
import java.net.URL;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends stats events to the server. The outbox holds the events being sent; it is emptied only
 * when the server accepts them, so refused events go again with the next batch.
 */
public class StatsReporter {

    private static final String TAG = "StatsReporter";
    private static final String EVENTS_PATH = "/api/v1/events";

    private final String serverUrl;
    private final Set<StatsEvent> outbox;

    public StatsReporter(String serverUrl, Set<StatsEvent> outbox) {
        this.serverUrl = serverUrl;
        this.outbox = outbox;
    }

    /**
     * An event whose JSON cannot be built is logged and left out.
     */
    public JSONArray toJsonArray(Set<StatsEvent> events) {
        JSONArray array = new JSONArray();
        for (StatsEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                Logger.e(TAG, "failed to convert event to json", e);
            }
        }
        return array;
    }

    /**
     * Every failure is caught and logged, from a malformed URL to an I/O error while writing or
     * reading the status. The caller never sees an exception, and the outbox is left as it was.
     */
    public void report(JSONArray events) {
        try {
            URL url = new URL(serverUrl + EVENTS_PATH);
            // Content-Length is taken from the encoded bytes rather than the characters, so
            // non-ASCII text is sized correctly: "é" is one character but two bytes.
            byte[] data = events.toString().getBytes("UTF-8");
            Logger.d(TAG, "Events report url: " + url + " events: #" + events.length());

            HttpRequest request = new HttpRequest(url.openConnection());
            request.setRequestMethod("POST");
            request.setUseCaches(false);
            request.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            request.setRequestProperty("Content-Length", Integer.toString(data.length));
            request.setDoOutput(true);

            OutputStream out = request.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            int statusCode = request.getResponseCode();
            // Any status from 200 to 299 counts as accepted. For example, 204 clears the outbox,
            // while 304 or 500 keeps it.
            if (statusCode >= 200 && statusCode < 300) {
                outbox.clear();
            } else {
                Logger.e(TAG, "Events report refused with status " + statusCode + ", keeping #" + outbox.size() + " events");
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to report events, keeping #" + outbox.size() + " events", e);
        }
    }
}
