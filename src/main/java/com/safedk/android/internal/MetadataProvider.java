/*
 * Builds a JSON object holding the app's package name, read once from the context at construction,
 * and the device's API level. A JSONException is logged, and the object is still returned with
 * whatever keys were put before the failure.
 */
package com.safedk.android.internal;

import android.content.Context;
import android.os.Build;

import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataProvider {

    private static final String TAG = "MetadataProvider";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_SDK_INT = "sdkInt";

    private final String packageName;

    public MetadataProvider(Context context) {
        this.packageName = context.getPackageName();
    }

    public JSONObject getMetadata() {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put(KEY_PACKAGE_NAME, packageName);
            metadata.put(KEY_SDK_INT, Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Logger.e(TAG, "failed to build metadata", e);
        }
        return metadata;
    }
}
