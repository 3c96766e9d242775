package com.safedk.android.analytics.brandsafety.creatives.info;

public class Creative {

    private final String creativeUrl;

    public Creative(String creativeUrl) {
        this.creativeUrl = creativeUrl;
    }

    public String getCreativeUrl() {
        return creativeUrl;
    }
}
