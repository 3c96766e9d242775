/*
 * Holds one SDK's deactivated toggle names, taken from a JSON array, and treats any name not in
 * that list as enabled. getDeactivatedToggles returns a new array built from a copy, sorted only
 * on request, so callers cannot change the stored list.
 */
package com.safedk.android.internal;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkToggles {

    private static final String TAG = "SdkToggles";

    private final List<String> deactivatedToggles = new ArrayList<>();

    public SdkToggles(JSONArray deactivatedToggleNames) {
        for (int i = 0; i < deactivatedToggleNames.length(); i++) {
            // Duplicates are kept, which does no harm because lookups only use contains.
            deactivatedToggles.add(deactivatedToggleNames.optString(i));
        }
    }

    public boolean isToggleEnabled(String toggleName) {
        return !deactivatedToggles.contains(toggleName);
    }

    public JSONArray getDeactivatedToggles(boolean sorted) {
        List<String> names = new ArrayList<>(deactivatedToggles);
        if (sorted) {
            Collections.sort(names);
        }
        return new JSONArray(names);
    }
}
