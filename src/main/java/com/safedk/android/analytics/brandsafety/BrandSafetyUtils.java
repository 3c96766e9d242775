package com.safedk.android.analytics.brandsafety;

import android.text.TextUtils;

import com.safedk.android.utils.SdksMapping;

public class BrandSafetyUtils {

    /**
     * Returns the known interstitial activity that the class is, or is nested in ("Outer$1" gives
     * "Outer" when Outer is known), else "".
     */
    public static String getActivityClassName(String className) {
        String name = className;
        while (!TextUtils.isEmpty(name)) {
            if (isKnownActivity(name)) {
                return name;
            }
            int nestedIndex = name.lastIndexOf('$');
            if (nestedIndex < 0) {
                break;
            }
            name = name.substring(0, nestedIndex);
        }
        return "";
    }

    /**
     * True for an activity class that an SDK in the settings lists as its interstitial activity.
     */
    public static boolean isKnownActivity(String name) {
        return !TextUtils.isEmpty(name) && SdksMapping.getSdkPackageByActivity(name) != null;
    }
}
