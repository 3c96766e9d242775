/*
 * Describes an interstitial AdColony creative on top of the shared Creative fields, adding a
 * product id, a duration and a creative name. toJson adds those extras to the base JSON and skips
 * any that are unset, while isInvalid checks only the base identity fields.
 */
package com.safedk.android.analytics.brandsafety.creatives.info;

import android.text.TextUtils;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdColonyCreative extends Creative {
    private String productId;
    private double duration;
    private String creativeName;
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String DURATION_KEY = "duration";
    private static final String CREATIVE_NAME_KEY = "creativeName";

    public AdColonyCreative(String adViewId, String bundle, String creativeId, String bidderId, String bidderName, String marketplace, String productId, double duration, String adDomain) {
        super(BrandSafetyUtils.AdType.INTERSTITIAL, "com.jirbo.adcolony", adViewId, bundle, bidderId, bidderName, marketplace, adDomain);
        this.productId = productId;
        this.duration = duration;
        // The creativeId argument is stored as the creative name, so it is written under the
        // creativeName key.
        this.creativeName = creativeId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (this.productId != null) {
                json.put(AdColonyCreative.PRODUCT_ID_KEY, this.productId);
            }
            if (this.creativeName != null) {
                json.put(AdColonyCreative.CREATIVE_NAME_KEY, this.creativeName);
            }
            // A duration of zero or less counts as absent: 0.0 is left out, while 15.5 is written.
            if (this.duration > 0) {
                json.put(AdColonyCreative.DURATION_KEY, this.duration);
            }
        } catch (JSONException e2) {
        }
        // A JSONException stops the remaining puts, and the JSON is returned with whatever keys
        // were already added.
        return json;
    }

    @Override
    public boolean isInvalid() {
        // Validity depends only on the ad view id and the bundle, so productId, duration and the
        // name may all be missing.
        return TextUtils.isEmpty(getAdViewId()) || TextUtils.isEmpty(getBundle());
    }
}
