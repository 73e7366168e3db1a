/*
 * Names the dtcampaign columns, gives their default sort and builds the content URI from
 * a_2.a(context) and the dtcampaign path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class DtCampaignTable {
    public static final String[] columns = {
            "_id", "campaign_id", "event_name", "payload", "campaign_payload", "campaign_type",
            "max_count", "minimum_delay", "should_show_offline", "max_sync_delay_time", "expiry_time",
            "priority", "last_show_time", "show_count", "last_updated_time", "status", "should_ignore_dnd", "delay_before_showing"
    };
    /**
     * Highest priority comes first, and ties go to the newest last_updated_time; rows with
     * priority 5 and 3 come back as 5, then 3.
     */
    public static String sortOrder = "priority DESC, last_updated_time DESC";

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/dtcampaign");
    }
}
