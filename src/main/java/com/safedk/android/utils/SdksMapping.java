/*
 * Static lookups over an SDK mapping object whose keys are package prefixes and whose values hold
 * a uuid, a name, activity class names and dependent packages. init replaces the whole object.
 * Until then the empty object makes each lookup return null, an empty list or an empty set. The
 * scanning lookups walk the keys in the object's own order and return the first match.
 */
package com.safedk.android.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SdksMapping {

    private static final String TAG = "SdksMapping";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_NAME = "name";
    private static final String KEY_ACTIVITIES = "activities";
    private static final String KEY_DEPENDENTS = "dependents";

    /**
     * Volatile so that a mapping set by init on one thread is seen by lookups on other threads.
     */
    private static volatile JSONObject sdks = new JSONObject();

    public static void init(JSONObject sdksSettings) {
        sdks = sdksSettings;
        Logger.d(TAG, "sdks mapped: " + sdksSettings.length());
    }

    public static String getSdkPackageByClass(String className) {
        if (className == null) {
            return null;
        }
        Iterator<String> packages = sdks.keys();
        while (packages.hasNext()) {
            String sdkPackage = packages.next();
            // A plain prefix test: "com.mintegral.msdk.interstitial.view.MTGInterstitialActivity"
            // matches the key "com.mintegral.msdk". When one key is a prefix of another, whichever
            // comes first in key order wins.
            if (className.startsWith(sdkPackage)) {
                return sdkPackage;
            }
        }
        return null;
    }

    public static Set<String> getAllSdkNames() {
        Set<String> names = new LinkedHashSet<>();
        Iterator<String> packages = sdks.keys();
        while (packages.hasNext()) {
            // optString gives "" for an entry with no name. The set keeps one copy of a name
            // shared by several packages, in first-seen order.
            names.add(sdks.optJSONObject(packages.next()).optString(KEY_NAME));
        }
        return names;
    }

    public static String getSdkUUIDByPackage(String pkg) {
        JSONObject sdk = sdks.optJSONObject(pkg);
        // The null default makes a missing uuid return null rather than an empty string.
        return sdk == null ? null : sdk.optString(KEY_UUID, null);
    }

    public static String getSdkNameByPackage(String pkg) {
        JSONObject sdk = sdks.optJSONObject(pkg);
        return sdk == null ? null : sdk.optString(KEY_NAME, null);
    }

    public static boolean hasDependentPackages(String pkg) {
        // Builds the whole dependents list only to test whether it is empty, so an unknown package
        // gives false.
        return !getSdkDependentPackages(pkg).isEmpty();
    }

    public static List<String> getSdkDependentPackages(String pkg) {
        List<String> dependents = new ArrayList<>();
        JSONObject sdk = sdks.optJSONObject(pkg);
        // An unknown package, or one with no dependents array, gives an empty list and never null.
        JSONArray array = sdk == null ? null : sdk.optJSONArray(KEY_DEPENDENTS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                dependents.add(array.optString(i));
            }
        }
        return dependents;
    }

    public static String getSdkPackageByActivity(String activityClassName) {
        Iterator<String> packages = sdks.keys();
        while (packages.hasNext()) {
            String sdkPackage = packages.next();
            JSONArray activities = sdks.optJSONObject(sdkPackage).optJSONArray(KEY_ACTIVITIES);
            for (int i = 0; activities != null && i < activities.length(); i++) {
                // Matches the full activity class name exactly, unlike the prefix match that
                // getSdkPackageByClass uses.
                if (activities.optString(i).equals(activityClassName)) {
                    return sdkPackage;
                }
            }
        }
        return null;
    }
}
