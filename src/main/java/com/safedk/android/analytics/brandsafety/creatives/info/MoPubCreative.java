/*
 * Represents a MoPub ad together with its creative metadata: a DSP creative id, an ad group id,
 * the MoPub creative id that CreativeGroup keys on, and a raw JSON object. toJson flattens that
 * JSON into the base output. isInvalid applies stricter checks when the JSON names the marketplace
 * network type. buildKey folds the same fields into an identity string.
 */
package com.safedk.android.analytics.brandsafety.creatives.info;

import android.text.TextUtils;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MoPubCreative extends Creative {
    String dspCreativeId;
    String adGroupId;
    /**
     * Package-private so that CreativeGroup can read it directly when it builds its map.
     */
    String moPubCreativeId;
    JSONObject creativeJson;
    private static final String DSP_CREATIVE_ID_KEY = "dspCreativeId";
    private static final String AD_GROUP_ID_KEY = "adGroupId";
    private static final String DSP_NAME_KEY = "dspName";
    private static final String NETWORK_TYPE_KEY = "networkType";
    private static final String AD_DOMAIN_KEY = "adDomain";
    private static final String BIDDER_ID_KEY = "bidderId";
    private static final String BIDDER_NAME_KEY = "bidderName";
    private static final String MARKETPLACE = "marketplace";

    public MoPubCreative(BrandSafetyUtils.AdType adType, String adUnitId, String networkName, String networkType, String dspCreativeId, String adGroupId, String moPubCreativeId, JSONObject creativeJson) {
        super(adType, "com.mopub", adUnitId, null, networkName, networkType, null, null);
        this.adGroupId = adGroupId;
        isMoPubCreative = true;

        this.dspCreativeId = dspCreativeId;
        this.moPubCreativeId = moPubCreativeId;
        this.creativeJson = creativeJson;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // With org.json, putting a null value removes the key, so unset ids are left out of
            // the output.
            json.put(MoPubCreative.DSP_CREATIVE_ID_KEY, this.dspCreativeId);
            json.put(MoPubCreative.AD_GROUP_ID_KEY, this.adGroupId);
            if (this.creativeJson != null) {
                Iterator<String> keys = this.creativeJson.keys();
                while (keys.hasNext()) {
                    String nextKey = keys.next();
                    // Each value is copied as a string. A key in creativeJson overwrites a base
                    // key of the same name, and an exception stops the copy partway.
                    json.put(nextKey, this.creativeJson.getString(nextKey));
                }
            }
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public boolean isInvalid() {
        String networkType = this.creativeJson != null ? creativeJson.optString(NETWORK_TYPE_KEY) : null;
        boolean invalid = TextUtils.isEmpty(this.adGroupId) || TextUtils.isEmpty(getAdId());
        // Base invalidity wins. Non-marketplace creatives, including those with no JSON
        // (networkType is then null), need only the ad group id and the ad id. The match ignores
        // case, so "Marketplace" also takes the stricter path.
        if (invalid || !MARKETPLACE.equalsIgnoreCase(networkType)) {
            return invalid;
        }
        // Marketplace creatives also need the DSP creative id and the DSP and bidder details
        if ((this.creativeJson == null || TextUtils.isEmpty(this.dspCreativeId) || !this.creativeJson.has(DSP_NAME_KEY) || !this.creativeJson.has(AD_DOMAIN_KEY) || !this.creativeJson.has(BIDDER_ID_KEY) || !this.creativeJson.has(BIDDER_NAME_KEY))) {
        } else {
            // Reaching this point means the DSP id and the DSP name, ad domain, bidder id and
            // bidder name keys are all present.
            return false;
        }
        // A marketplace creative missing any one of those fields is invalid.
        return true;
    }

    @Override
    public String buildKey() {
        // Appends dspCreativeId, adGroupId and the JSON text to the base key. A null id appends
        // the text "null", and the JSON's serialised key order affects the result.
        StringBuilder sb = new StringBuilder(super.buildKey());
        sb.append(this.dspCreativeId);
        sb.append(this.adGroupId);
        if (this.creativeJson != null) {
            sb.append(this.creativeJson.toString());
        }
        return sb.toString();
    }
}
