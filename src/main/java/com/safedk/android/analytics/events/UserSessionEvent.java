package com.safedk.android.analytics.events;

import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.events.base.StatsEvent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app going to the foreground or the background within a user session.
 */
public class UserSessionEvent extends StatsEvent {

    private static final long serialVersionUID = 1L;

    private static final String SESSION_ID_KEY = "sessionId";
    private static final String IS_BACKGROUND_KEY = "isBackground";

    private final boolean isBackground;
    private final String sessionId;

    /**
     * A null session id starts a new session.
     *
     * @param timeEpoch seconds since the epoch
     */
    public UserSessionEvent(boolean isBackground, String sessionId, long timeEpoch) {
        super(StatsCollector.EventType.UserSession, timeEpoch);
        this.isBackground = isBackground;
        this.sessionId = sessionId != null ? sessionId : UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getAggregationKey() {
        return getType() + ":" + sessionId + ":" + isBackground;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(SESSION_ID_KEY, sessionId);
        json.put(IS_BACKGROUND_KEY, isBackground);
        return json;
    }
}
