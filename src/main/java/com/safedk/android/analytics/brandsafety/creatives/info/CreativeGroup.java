/*
 * Holds several MoPub creatives for one ad under a shared key and passes every query on to all of
 * them until selectCreative picks the one matching a MoPub creative id. The collect and validity
 * methods combine the members' results with a non-short-circuit OR, so every member is still
 * visited after one returns true. getSelected returns null until selectCreative is called with a
 * known id.
 */
package com.safedk.android.analytics.brandsafety.creatives.info;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreativeGroup extends Creative {
    private Creative selected;
    private Map<String, Creative> creativesByKey = new HashMap<>();

    public CreativeGroup(BrandSafetyUtils.AdType adType, String key, List<Creative> creatives) {
        // The group itself carries only the ad type, the "com.mopub" package and the key; the
        // other base fields are null.
        super(adType, "com.mopub", key, null, null, null, null, null);
        // Creatives are keyed by their MoPub creative id
        for (Creative creative : creatives) {
            // Every element must be a MoPubCreative or the cast throws ClassCastException, and of
            // two creatives with the same id only the later one is kept.
            this.creativesByKey.put(((MoPubCreative)creative).moPubCreativeId, creative);
        }
    }

    @Override
    public boolean collectIds(Map<Integer, Creative> ids) {
        boolean hasNewIds = false;
        for (Creative creative : this.creativesByKey.values()) {
            hasNewIds = hasNewIds | creative.collectIds(ids);
        }
        return hasNewIds;
    }

    @Override
    public boolean isInvalid() {
        boolean invalid = false;
        for (Creative creative : this.creativesByKey.values()) {
            // One invalid member makes the whole group invalid, and an empty group is valid.
            invalid = invalid | creative.isInvalid();
        }
        return invalid;
    }

    @Override
    public boolean collectNewIds(Map<Integer, Creative> ids) {
        boolean hasNewIds = false;
        for (Creative creative : this.creativesByKey.values()) {
            hasNewIds = hasNewIds | creative.collectNewIds(ids);
        }
        return hasNewIds;
    }

    @Override
    public Creative getSelected() {
        return this.selected;
    }

    @Override
    public boolean collectKeys(Map<String, Creative> keys) {
        boolean hasNewKeys = false;
        for (Creative creative : this.creativesByKey.values()) {
            hasNewKeys = hasNewKeys | creative.collectKeys(keys);
        }
        return hasNewKeys;
    }

    @Override
    public void selectCreative(String key) {
        // An unknown key sets the selection to null, which clears any earlier choice.
        this.selected = this.creativesByKey.get(key);
    }
}
