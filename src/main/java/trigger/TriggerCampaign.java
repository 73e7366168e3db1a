/*
 * Holds one device-trigger campaign. fromJson reads the server JSON into it, turning durations in
 * seconds into milliseconds and the expiry into epoch millis, and CampaignValidator later checks
 * its expiry, show state and sync time. Only lastUpdatedTime and state can change after
 * construction; fromJson starts them at 0 and at a record of zero shows.
 */
package trigger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import time.TimeUtils;

/**
 * A device-trigger campaign: its trigger, the content payload, the delivery rules and its state on
 * this device. Times are milliseconds (epoch times, or durations); the server sends durations in
 * seconds, which fromJson converts.
 */
public class TriggerCampaign {
    private final String campaignId;
    private final String campaignType;
    private final String status;
    private final Trigger trigger;
    /**
     * The content; fromJson puts an empty object here when "payload" is missing or is not an
     * object.
     */
    private final JSONObject payload;
    /** The campaign as the server sent it. */
    private final JSONObject campaignPayload;
    /**
     * Shows allowed. CampaignValidator rejects the campaign once the show count reaches this
     * value, so the default of 1 allows a single show.
     */
    private final int maxCount;
    private final long minimumDelay;
    private final boolean shouldShowOffline;
    private final long maxSyncDelayTime;
    /**
     * Epoch millis; the campaign counts as expired only once the current time is strictly past
     * this value.
     */
    private final long expiryTime;
    private final int priority;
    private final boolean shouldIgnoreDnd;
    private final long delayBeforeShowing;
    /**
     * Epoch millis of the last sync refresh. CampaignValidator needs lastUpdatedTime +
     * syncInterval + maxSyncDelayTime to be at least the current time, so a value left at 0 fails
     * that check for any current time past the interval plus the delay.
     */
    private long lastUpdatedTime;
    private CampaignState state;

    public TriggerCampaign(String campaignId, String campaignType, String status, Trigger trigger,
                           JSONObject payload, JSONObject campaignPayload, int maxCount,
                           long minimumDelay, boolean shouldShowOffline, long maxSyncDelayTime,
                           long expiryTime, int priority, boolean shouldIgnoreDnd,
                           long delayBeforeShowing, long lastUpdatedTime, CampaignState state) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.status = status;
        this.trigger = trigger;
        this.payload = payload;
        this.campaignPayload = campaignPayload;
        this.maxCount = maxCount;
        this.minimumDelay = minimumDelay;
        this.shouldShowOffline = shouldShowOffline;
        this.maxSyncDelayTime = maxSyncDelayTime;
        this.expiryTime = expiryTime;
        this.priority = priority;
        this.shouldIgnoreDnd = shouldIgnoreDnd;
        this.delayBeforeShowing = delayBeforeShowing;
        this.lastUpdatedTime = lastUpdatedTime;
        this.state = state;
    }

    /**
     * Reads a campaign in the server's form:
     * {"campaign_id", "campaign_type", "status", "trigger": {"event_name", "condition"}, "payload",
     * "expiry_time" (epoch ms or ISO-8601 UTC), "delivery_controls": {"max_count", "minimum_delay" (s),
     * "should_show_offline", "max_sync_delay_time" (s), "priority", "should_ignore_dnd",
     * "delay_before_showing" (s)}}. The state starts at zero shows.
     */
    public static TriggerCampaign fromJson(JSONObject json) throws JSONException {
        // A missing "trigger", "event_name", "campaign_id" or "expiry_time" throws JSONException,
        // while every other key falls back to a default.
        JSONObject triggerJson = json.getJSONObject("trigger");
        Trigger trigger = new Trigger(triggerJson.getString("event_name"), triggerJson.optJSONObject("condition"));
        JSONObject controls = json.optJSONObject("delivery_controls");
        // A missing delivery_controls block gives all defaults: one show, no delays, priority 0,
        // and both the offline and DND flags false.
        if (controls == null) {
            controls = new JSONObject();
        }
        // The fields given in seconds are multiplied by 1000, so a minimum_delay of 3600 becomes
        // 3,600,000 ms. The raw json is kept as campaignPayload as the same object, not a copy.
        return new TriggerCampaign(
                json.getString("campaign_id"),
                json.optString("campaign_type", "general"),
                json.optString("status", "active"),
                trigger,
                json.optJSONObject("payload") == null ? new JSONObject() : json.optJSONObject("payload"),
                json,
                controls.optInt("max_count", 1),
                controls.optLong("minimum_delay", 0) * 1000,
                controls.optBoolean("should_show_offline", false),
                controls.optLong("max_sync_delay_time", 0) * 1000,
                readTime(json.get("expiry_time")),
                controls.optInt("priority", 0),
                controls.optBoolean("should_ignore_dnd", false),
                controls.optLong("delay_before_showing", 0) * 1000,
                0,
                new CampaignState(0, 0));
    }

    private static long readTime(Object time) throws JSONException {
        // Numbers are taken as epoch millis; a fractional value such as 1700000000000.9 is
        // truncated by longValue to 1700000000000.
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        try {
            // Anything else is parsed as text in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; a JSON
            // null becomes the text "null" and fails to parse.
            return TimeUtils.parseIsoTime(String.valueOf(time));
        } catch (ParseException e) {
            // A parse failure is rethrown as JSONException, so fromJson declares only that one
            // exception type.
            throw new JSONException("Not a time: " + time);
        }
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public String getStatus() {
        return status;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public JSONObject getCampaignPayload() {
        return campaignPayload;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getMinimumDelay() {
        return minimumDelay;
    }

    public boolean shouldShowOffline() {
        return shouldShowOffline;
    }

    public long getMaxSyncDelayTime() {
        return maxSyncDelayTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public int getPriority() {
        return priority;
    }

    public boolean shouldIgnoreDnd() {
        return shouldIgnoreDnd;
    }

    public long getDelayBeforeShowing() {
        return delayBeforeShowing;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public CampaignState getState() {
        return state;
    }

    /**
     * Replaces the show record; the validator reads whichever record is set at the time it runs.
     */
    public void setState(CampaignState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "TriggerCampaign{campaignId='" + campaignId + "', trigger=" + trigger + ", priority="
                + priority + ", expiryTime=" + expiryTime + ", state=" + state + "}";
    }
}
