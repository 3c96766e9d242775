/*
 * Thin wrapper over a URLConnection that passes each setting and read straight through to it.
 * setRequestMethod and getResponseCode cast to HttpURLConnection, so for those calls the wrapped
 * connection must be an HTTP one or they throw ClassCastException. Settings must be made before
 * getOutputStream or getResponseCode opens the connection.
 */
package com.safedk.android.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

public class HttpRequest {

    private static final String TAG = "HttpRequest";

    private final URLConnection connection;

    public HttpRequest(URLConnection connection) {
        this.connection = connection;
    }

    public void setRequestMethod(String method) throws ProtocolException {
        ((HttpURLConnection) connection).setRequestMethod(method);
    }

    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return ((HttpURLConnection) connection).getResponseCode();
    }
}
