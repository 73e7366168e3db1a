/*
 * Reads one campaign object into final fields and keeps a reference to the object itself. The
 * constructor requires a non-blank campaign_id and template_type and an expiry_time that parseTime
 * accepts. A campaign whose type is smart must also carry a trigger with a non-blank event_name. A
 * missing delivery block gives zero priority, count and delay, with a null context. Every failure
 * surfaces as a JSONException from fromJson, so a caller can skip the one campaign.
 */
package campaign;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Trigger;

/**
 * One campaign from the meta sync, kept as the JSON the server sent:
 * <pre>
 * {"campaign_id", "campaign_name", "template_type": "POP_UP" | "SELF_HANDLED" | ...,
 *  "campaign_type": "general" | "smart", "expiry_time", "updated_time" (ISO-8601 or epoch millis),
 *  "delivery": {"priority", "max_times", "delay_secs", "context": {...}},
 *  "contexts": ["..."], "trigger": {"event_name", "filters": {condition}}}   (smart only)
 * </pre>
 */
public class CampaignMeta {
    /**
     * A missing campaign_type defaults to general, and any value other than "smart" makes isSmart
     * false.
     */
    public static final String TYPE_GENERAL = "general";
    public static final String TYPE_SMART = "smart";

    public final String campaignId;
    public final String campaignName;
    public final String templateType;
    public final String campaignType;
    public final long expiryTime;
    /**
     * 0 when updated_time is absent.
     */
    public final long lastUpdatedTime;
    public final DeliveryInfo deliveryInfo;
    /**
     * Keeps the array's order and drops duplicate contexts; empty when the key is absent.
     */
    public final Set<String> contexts;
    /**
     * Null only when the JSON has no trigger object; a general campaign that has one still gets a
     * Trigger.
     */
    public final Trigger trigger;
    public final JSONObject json;

    private CampaignMeta(JSONObject json) throws JSONException {
        this.json = json;
        this.campaignId = requireText(json, "campaign_id");
        this.campaignName = json.optString("campaign_name", "");
        this.templateType = requireText(json, "template_type");
        this.campaignType = json.optString("campaign_type", TYPE_GENERAL);
        // get throws when expiry_time is missing, which makes it required.
        this.expiryTime = parseTime(json.get("expiry_time"));
        this.lastUpdatedTime = json.has("updated_time") ? parseTime(json.get("updated_time")) : 0;
        JSONObject delivery = json.optJSONObject("delivery");
        if (delivery == null) {
            delivery = new JSONObject();
        }
        // delay_secs becomes millis, for example 30 gives 30000; a missing priority, max_times or
        // delay_secs gives 0.
        this.deliveryInfo = new DeliveryInfo(delivery.optLong("priority", 0), delivery.optLong("max_times", 0),
                delivery.optLong("delay_secs", 0) * 1000L, delivery.optJSONObject("context"));
        Set<String> contextSet = new LinkedHashSet<>();
        JSONArray contextArray = json.optJSONArray("contexts");
        if (contextArray != null) {
            for (int i = 0; i < contextArray.length(); i++) {
                // An element that fails to read fails the whole campaign, not just that context.
                contextSet.add(contextArray.getString(i));
            }
        }
        this.contexts = Collections.unmodifiableSet(contextSet);
        JSONObject triggerJson = json.optJSONObject("trigger");
        // Checked before the trigger is built, so a smart campaign without one is rejected.
        if (TYPE_SMART.equals(campaignType) && triggerJson == null) {
            throw new JSONException("Smart campaign " + campaignId + " has no trigger");
        }
        // filters may be absent, and the condition then gets null.
        this.trigger = triggerJson == null ? null
                : new Trigger(new Trigger.Condition(requireText(triggerJson, "event_name"), triggerJson.optJSONObject("filters")));
    }

    /** Parses one campaign; throws JSONException when a required field is missing or malformed. */
    public static CampaignMeta fromJson(JSONObject json) throws JSONException {
        return new CampaignMeta(json);
    }

    public boolean isSmart() {
        return TYPE_SMART.equals(campaignType);
    }

    /**
     * getString throws when the key is missing; a value of only spaces is rejected as empty too.
     */
    private static String requireText(JSONObject json, String key) throws JSONException {
        String value = json.getString(key);
        if (value.trim().isEmpty()) {
            throw new JSONException("Empty " + key);
        }
        return value;
    }

    /** Epoch millis from a number or an ISO-8601 UTC string (with or without millis). */
    static long parseTime(Object value) throws JSONException {
        // A fractional number is truncated, for example 12.9 gives 12.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        // The pattern with millis is tried first, then the one without; non-lenient parsing
        // rejects out-of-range fields such as month 13.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            // A new format per attempt, because SimpleDateFormat keeps state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        // Reached only when neither pattern parses the text.
        throw new JSONException("Not a time: " + text);
    }

    @Override
    public String toString() {
        return "CampaignMeta{campaignId='" + campaignId + "', templateType='" + templateType + "', type='" + campaignType + "'}";
    }
}
