package parser;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import action.ActionData;
import content.ActionButton;
import content.TextContent;
import filter.MessageFilter;
import logger.Logger;
import model.NotificationPayload;
import utils.CoreUtils;

/**
 * Parses the Bundle of an SDK push's data into a NotificationPayload. The keys (all values are
 * strings as FCM delivers them; flags may also be booleans put by the SDK itself):
 * <ul>
 * <li>push_from = "moengage" (required, see MessageFilter)</li>
 * <li>gcm_title, gcm_alert (message), gcm_subtext (summary): at least one of title and message</li>
 * <li>gcm_campaign_id, moe_channel_id (default "moe_default_channel")</li>
 * <li>gcm_image_url (big picture), gcm_large_icon (large icon URL), gcm_tone (raw sound name)</li>
 * <li>moe_auto_dismiss_time: epoch seconds at which the notification goes away</li>
 * <li>moe_enable_html, moe_template_html: "true" to read the texts as HTML</li>
 * <li>moe_ignore_inbox, moe_keep_images: "true" to skip the inbox / keep the campaign's images</li>
 * <li>gcm_actions: a JSON array of {action_title, action_icon, action_id, action_tag, ...};
 * action_tag is the action's type, a button without it gets no action</li>
 * </ul>
 */
public class PayloadParser {

    public static final String DEFAULT_CHANNEL_ID = "moe_default_channel";

    /**
     * @throws IllegalArgumentException when the bundle is null, is not an SDK push, or has neither
     *                                  title nor message.
     */
    public NotificationPayload parse(Bundle extras) {
        if (extras == null) {
            throw new IllegalArgumentException("No payload");
        }
        if (!MessageFilter.getInstance().isValidPayload(extras)) {
            throw new IllegalArgumentException("Not a push of the SDK");
        }
        String title = getString(extras, "gcm_title");
        String message = getString(extras, "gcm_alert");
        if (CoreUtils.isEmptyString(title) && CoreUtils.isEmptyString(message)) {
            throw new IllegalArgumentException("Push has neither title nor message");
        }
        TextContent text = new TextContent(title == null ? "" : title, message == null ? "" : message,
                getString(extras, "gcm_subtext"));
        String channelId = getString(extras, "moe_channel_id");
        if (CoreUtils.isEmptyString(channelId)) {
            channelId = DEFAULT_CHANNEL_ID;
        }
        return new NotificationPayload(extras,
                getString(extras, "gcm_campaign_id"),
                text,
                channelId,
                getString(extras, "gcm_image_url"),
                getString(extras, "gcm_large_icon"),
                getString(extras, "gcm_tone"),
                getLong(extras, "moe_auto_dismiss_time", -1),
                getFlag(extras, "moe_enable_html"),
                getFlag(extras, "moe_template_html"),
                getFlag(extras, "moe_ignore_inbox"),
                getFlag(extras, "moe_keep_images"),
                parseActions(getString(extras, "gcm_actions")));
    }

    /** Buttons from the JSON array; a malformed array is logged and gives no buttons. */
    private List<ActionButton> parseActions(String json) {
        if (CoreUtils.isEmptyString(json)) {
            return Collections.emptyList();
        }
        List<ActionButton> actions = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject action = array.getJSONObject(i);
                String type = action.optString("action_tag", "");
                actions.add(new ActionButton(
                        action.optString("action_title", ""),
                        action.optString("action_icon", ""),
                        action.optString("action_id", ""),
                        CoreUtils.isEmptyString(type) ? null : new ActionData(type, action.toString())));
            }
        } catch (Exception e) {
            Logger.error("PayloadParser parseActions() : invalid gcm_actions, no buttons", e);
            return Collections.emptyList();
        }
        return actions;
    }

    private static String getString(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static boolean getFlag(Bundle extras, String key) {
        Object value = extras.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    private static long getLong(Bundle extras, String key, long defaultValue) {
        Object value = extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            Logger.warn("PayloadParser getLong() : " + key + " is not a number: " + value);
            return defaultValue;
        }
    }
}
