package com.mintegral.msdk.interstitial.view;

import android.app.Activity;

/** Stands in for Mintegral's interstitial activity, which settings.json lists. */
public class MTGInterstitialActivity extends Activity {
}
