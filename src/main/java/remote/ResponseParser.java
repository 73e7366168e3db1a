/*
 * Turns the bodies of the two device-trigger answers into successful NetworkResults. Each method
 * catches any exception, so an unreadable body becomes NetworkResult.failure() after a log line.
 */
package remote;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import logger.Logger;
import network.NetworkResult;
import network.SyncResponse;
import network.UisData;
import rtt.DndTime;
import trigger.TriggerCampaign;

/** Reads the device-trigger server answers; anything unreadable is a failed result. */
class ResponseParser {
    private static final String TAG = "RTT_1.0.03_ResponseParser";

    /**
     * {"sync_interval": seconds, "dnd_time": {"start": "HH:mm", "end": "HH:mm"}, "campaigns": [...]}.
     * A campaign that cannot be read is left out.
     */
    NetworkResult<SyncResponse> parseSyncResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // sync_interval is required: getLong throws when it is missing or not a number, which
            // fails the whole answer. The value is turned from seconds into milliseconds; e.g. 900
            // becomes 900000.
            long syncInterval = json.getLong("sync_interval") * 1000;
            JSONObject dnd = json.optJSONObject("dnd_time");
            // A missing dnd_time still yields a DndTime, with an empty start and end.
            DndTime dndTime = dnd == null ? new DndTime("", "")
                    : new DndTime(dnd.optString("start", ""), dnd.optString("end", ""));
            List<TriggerCampaign> campaigns = new ArrayList<>();
            JSONArray array = json.optJSONArray("campaigns");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each campaign is read in its own try, so one bad entry is only skipped. For
                    // example, three campaigns with the second unreadable give a list of two, and
                    // the log names index 1.
                    try {
                        campaigns.add(TriggerCampaign.fromJson(array.getJSONObject(i)));
                    } catch (Exception e) {
                        Logger.error(TAG + " parseSyncResponse() : Skipping campaign " + i, e);
                    }
                }
            }
            return NetworkResult.success(new SyncResponse(syncInterval, dndTime, campaigns));
        } catch (Exception e) {
            Logger.error(TAG + " parseSyncResponse() : ", e);
            return NetworkResult.failure();
        }
    }

    /** {"campaign_id": "...", "payload": {...}}. */
    NetworkResult<UisData> parseUisResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Both campaign_id and payload are required; if either one is missing, the whole
            // answer is a failure.
            return NetworkResult.success(new UisData(json.getString("campaign_id"), json.getJSONObject("payload")));
        } catch (Exception e) {
            Logger.error(TAG + " parseUisResponse() : ", e);
            return NetworkResult.failure();
        }
    }
}
