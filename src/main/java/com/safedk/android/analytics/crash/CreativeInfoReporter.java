/*
 * Samples SDK payloads and URLs at random and sends the sampled payloads as caught-crash events.
 * The first getInstance call creates the singleton and fills two static maps of PercentThreshold
 * from rule objects that SafeDK supplies: one keyed by SDK UUID and one keyed by URL fragment.
 * Rules are read only at that point. reportSdkPayload maps a package to its UUID, samples against
 * that UUID's threshold, adds its fields to the inherited crash report and hands the result to
 * StatsCollector. isReportablePortion samples the URL-fragment map separately.
 */
package com.safedk.android.analytics.crash;

import android.content.pm.PackageManager;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.events.CaughtCrashEvent;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeInfoReporter extends CrashReporter{
    private static final String PERCENT_KEY = "percent";
    private static final String IS_SDK_SPECIFIC_KEY = "isSdkSpecific";
    private static final String PAYLOAD_KEY = "payload";
    private static final String PARAMS_KEY = "params";
    private static final String URL_KEY = "url";
    private static final String TAG = "CreativeInfoReporter";

    private static CreativeInfoReporter instance = null;

    /**
     * Keyed by SDK UUID; each value comes from the rule's percent field, or 0 when that field is
     * absent.
     */
    private static Map<String, PercentThreshold> uuidThresholds = new HashMap<>();
    /**
     * Keyed by a substring to look for in URLs, filled the same way.
     */
    private static Map<String, PercentThreshold> urlThresholds = new HashMap<>();

    private CreativeInfoReporter() {}

    public static CreativeInfoReporter getInstance() {
        if (instance == null) {
            instance = new CreativeInfoReporter();
            parseUuidRules();
            parseUrlRules();
        }
        return instance;
    }

    private static void parseUuidRules() {
        JSONObject rules = SafeDK.getInstance().getCreativeInfoRules();
        if (rules!=null) {
            Logger.d(TAG, "parsing creative info rules");
            try {
                Iterator<String> keys = rules.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A missing or non-numeric percent becomes 0, which never passes sampling; a
                    // value that is not an object makes getJSONObject throw, which ends the loop
                    // but keeps the keys already stored.
                    int percent = rules.getJSONObject(key).optInt(PERCENT_KEY, 0);
                    Logger.d(TAG, "parsing uuid " + key + " percent " + percent);
                    uuidThresholds.put(key, new PercentThreshold(percent));
                }
            } catch (Throwable th){}
        }
    }

    private PercentThreshold getThresholdForPackage(String sdkPackage){
        // An SDK with no rule for its UUID yields null here, and reportSdkPayload then drops the
        // payload.
        String uuid = SdksMapping.getSdkUUIDByPackage(sdkPackage);
        return uuidThresholds.get(uuid);
    }

    private static void parseUrlRules(){
        JSONObject rules = SafeDK.getInstance().getCreativeInfoUrlRules();
        if (rules!=null) {
            Logger.d(TAG, "parsing creative info url rules");
            try {
                Iterator<String> keys = rules.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int percent = rules.getJSONObject(key).optInt(PERCENT_KEY, 0);
                    Logger.d(TAG, "parsing url portion " + key + " percent " + percent);
                    urlThresholds.put(key, new PercentThreshold(percent));
                }
            } catch (Throwable th){}
        }
    }


    protected JSONObject buildSdkPayload(Throwable throwable, CrashContext crashContext,
                                            JSONObject deactivatedToggles, boolean isCaughtException,
                                         String payload, JSONObject params)
            throws JSONException, PackageManager.NameNotFoundException {
        // Builds the inherited crash report first, then marks it SDK-specific and attaches the
        // payload string and the URL params object.
        final JSONObject jo = buildCrashReport(throwable, crashContext, deactivatedToggles, isCaughtException);
        jo.put(IS_SDK_SPECIFIC_KEY, true);
        jo.put(PAYLOAD_KEY, payload);
        jo.put(PARAMS_KEY, params);
        return jo;
    }

    public void reportSdkPayload(Throwable t, String payload, String sdkPackage, String url, Map<String, List<String>> urlParams) {
        try {
            if (null == context) {
                Logger.d(TAG, "Cannot document sdk payload due to null context");
                return;
            }
            // A null package, as passed by reportPayload, skips both the rule lookup and sampling,
            // so every such payload is reported.
            if (sdkPackage!=null) {
                PercentThreshold thresh = getThresholdForPackage(sdkPackage);
                if (thresh == null) {
                    return;
                }
                // nextInt(100) yields 0 to 99, so percent 30 lets draws 0 through 29 pass, about
                // 30% of calls; 100 or more always passes and 0 never does.
                if ((new Random()).nextInt(100) >= thresh.percent){
                    Logger.d(TAG, "filtering out sdk payload due to percentage threshold");
                    return;
                }
            }
            Logger.d(TAG, "report SDK payload for url: " + url);
            JSONObject urlParamsObj = new JSONObject();
            if (urlParams!=null){
                for(Map.Entry<String, List<String>> param : urlParams.entrySet()){
                    String name = param.getKey();
                    // JSONObject rejects a null name, so a null parameter key is stored under the
                    // literal name NULL.
                    if (name==null) {
                        name = "NULL";
                    }
                    // Each value list is stored as its toString text, such as [a, b]; a null list
                    // throws, and the outer catch drops the whole report.
                    urlParamsObj.put(name, param.getValue().toString());
                }
            }
            // Written after the params, so a query parameter named url is overwritten by the full
            // URL.
            urlParamsObj.put(URL_KEY, url);
            final CrashContext crashContext = buildCrashContext(t);
            // Both the toggles and the event are attributed to SAFEDK_PACKAGE, not to sdkPackage.
            final JSONObject deactivatedToggles = collectDeactivatedToggles(SAFEDK_PACKAGE);
            JSONObject jo = buildSdkPayload(t, crashContext, deactivatedToggles, true, payload, urlParamsObj);
            StatsCollector.getInstance().addEvent(new CaughtCrashEvent(SAFEDK_PACKAGE, jo));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Failed to report SDK payload", e);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to report SDK payload", e);
        } catch (Throwable th){}
    }

    /** to be reported when there is no sdk name **/
    public void reportPayload(Throwable t, String payload, String url, Map<String, List<String>> urlParams) {
        reportSdkPayload(t, payload, null, url, urlParams);
    }


    /**
     * Each fragment gets its own random roll against its percent, and only fragments that pass are
     * checked against url; the first match returns true. With two 50% fragments of which only one
     * occurs in url, the result is true about half the time. url must be non-null once any roll
     * passes.
     */
    public boolean isReportablePortion(String url){
        boolean report = false;
        for (String portion : urlThresholds.keySet()){
            PercentThreshold thresh = urlThresholds.get(portion);
            if (thresh==null){
                continue;
            }
            if ((new Random()).nextInt(100) < thresh.percent){
                report = url.contains(portion);
                if (report) {
                    Logger.d(TAG, "report SDK payload for portion: " + portion);
                    break;
                }
            }

        }
        return report;

    }

    /**
     * The percent is not range-checked; values above 100 behave like 100 and negative ones like 0.
     */
    private static class PercentThreshold {
        int percent;

        PercentThreshold(int percent){
            this.percent = percent;
        }
    }

}
