/*
 * Keeps device-trigger campaigns as rows of one SQLite table, one row per campaign id, and keeps
 * the sync interval, DND window and last sync and show times as shared-preference values. Reads
 * turn rows back into TriggerCampaign objects and drop rows that fail to parse. Writes go through
 * an update-then-insert upsert, so a campaign id keeps a single row. A resync through
 * saveCampaigns keeps each stored campaign's show count and last show time, so syncing does not
 * reset how often a campaign has been shown.
 */
package local;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import logger.Logger;
import rtt.DndTime;
import storage.contract.DtCampaignTable;
import time.TimeUtils;
import trigger.CampaignState;
import trigger.Trigger;
import trigger.TriggerCampaign;

/**
 * Keeps the device-trigger campaigns in the dtcampaign table of a database on the device (columns
 * and sort order of DtCampaignTable) and the sync settings and times in shared preferences.
 */
public class LocalRepositoryImpl implements LocalRepository {
    /**
     * Prefixed to this class's messages; the lines still go out under Logger's single tag.
     */
    private static final String TAG = "RTT_1.0.03_LocalRepositoryImpl";

    /**
     * Renaming TABLE_NAME on a device that already has the database makes every query fail, since
     * onCreate runs only when the database file is first created.
     */
    static final String DATABASE_NAME = "moe_rtt.db";
    static final String TABLE_NAME = "dtcampaign";
    /**
     * These keys are the stored names; changing one loses the value saved under the old key, and
     * the getter falls back to its default.
     */
    private static final String PREFERENCES_NAME = "moe_rtt_preferences";
    private static final String KEY_SYNC_INTERVAL = "sync_interval";
    private static final String KEY_DND_START = "dnd_start_time";
    private static final String KEY_DND_END = "dnd_end_time";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_LAST_SHOWN_TIME = "last_shown_time";
    /**
     * Only rows whose status column equals this value count for getTriggerEventNames and
     * getCampaignsForEvent.
     */
    private static final String STATUS_ACTIVE = "active";

    /** Used until a sync brings the server's interval: 15 minutes. */
    public static final long DEFAULT_SYNC_INTERVAL = 15 * 60 * 1000L;

    private final com.moengage.core.b_2 sdkConfig;
    private final SharedPreferences preferences;
    private final DatabaseHelper databaseHelper;

    public LocalRepositoryImpl(Context context, com.moengage.core.b_2 sdkConfig) {
        this.sdkConfig = sdkConfig;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // SQLiteOpenHelper does not open anything here; the database file is created or opened on
        // the first getReadableDatabase or getWritableDatabase call.
        this.databaseHelper = new DatabaseHelper(context);
    }

    @Override
    public com.moengage.core.b_2 getConfig() {
        return sdkConfig;
    }

    @Override
    public SdkStatus getStats() {
        // Reads sdkConfig.isSdkEnabled() on each call instead of caching it at construction.
        return new SdkStatus(sdkConfig.isSdkEnabled());
    }

    @Override
    public Set<String> getEventNames() {
        return queryEventNames(null, null);
    }

    @Override
    public Set<String> getTriggerEventNames() {
        return queryEventNames("status = ?", new String[]{STATUS_ACTIVE});
    }

    /**
     * The leading true makes the query DISTINCT, so an event shared by several campaigns appears
     * once; a null selection reads every row, and the LinkedHashSet keeps the cursor's order.
     */
    private Set<String> queryEventNames(String selection, String[] selectionArgs) {
        Set<String> names = new LinkedHashSet<>();
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(true, TABLE_NAME,
                new String[]{"event_name"}, selection, selectionArgs, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Override
    public long getSyncInterval() {
        // Until setSyncInterval is first called this returns DEFAULT_SYNC_INTERVAL, 900000 ms.
        return preferences.getLong(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL);
    }

    @Override
    public void setSyncInterval(long syncInterval) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after sees the new value.
        preferences.edit().putLong(KEY_SYNC_INTERVAL, syncInterval).apply();
    }

    @Override
    public DndTime getDndTime() {
        return new DndTime(preferences.getString(KEY_DND_START, ""), preferences.getString(KEY_DND_END, ""));
    }

    @Override
    public void setDndTime(DndTime dndTime) {
        // A null window is stored as the same empty pair that getDndTime returns when nothing was
        // ever stored.
        if (dndTime == null) {
            dndTime = new DndTime("", "");
        }
        preferences.edit()
                .putString(KEY_DND_START, dndTime.getStart())
                .putString(KEY_DND_END, dndTime.getEnd())
                .apply();
    }

    @Override
    public long getLastSyncTime() {
        // Returns 0 until setLastSyncTime is first called.
        return preferences.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    @Override
    public void setLastSyncTime(long time) {
        preferences.edit().putLong(KEY_LAST_SYNC_TIME, time).apply();
    }

    @Override
    public long getLastShownTime() {
        return preferences.getLong(KEY_LAST_SHOWN_TIME, 0);
    }

    @Override
    public void setLastShownTime(long time) {
        preferences.edit().putLong(KEY_LAST_SHOWN_TIME, time).apply();
    }

    @Override
    public void saveCampaigns(List<TriggerCampaign> campaigns) {
        if (campaigns == null) {
            return;
        }
        // One timestamp for the whole batch, so every campaign saved in one call gets the same
        // last_updated_time.
        long now = TimeUtils.currentMillis();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // If any step throws, endTransaction runs without setTransactionSuccessful and rolls the
        // whole batch back; getStoredState reads through the same db inside this transaction.
        db.beginTransaction();
        try {
            for (TriggerCampaign campaign : campaigns) {
                // The incoming object is changed in place: a stored campaign with show_count 3
                // keeps 3 after the resync, while a campaign id not yet stored keeps the state it
                // arrived with.
                CampaignState stored = getStoredState(db, campaign.getCampaignId());
                if (stored != null) {
                    campaign.setState(stored);
                }
                campaign.setLastUpdatedTime(now);
                upsert(db, campaign);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void insertCampaign(TriggerCampaign campaign) {
        // No transaction and no merge: the campaign's own show count and last show time replace
        // the stored ones.
        upsert(databaseHelper.getWritableDatabase(), campaign);
    }

    @Override
    public void removeExpiredCampaigns() {
        // Deletes rows whose expiry_time is strictly before now; a row expiring exactly now, or
        // with a null expiry_time, is kept.
        int removed = databaseHelper.getWritableDatabase().delete(TABLE_NAME, "expiry_time < ?",
                new String[]{String.valueOf(TimeUtils.currentMillis())});
        Logger.verbose(TAG + " removeExpiredCampaigns() : Removed " + removed + " campaigns");
    }

    @Override
    public List<TriggerCampaign> getCampaignsForEvent(String eventName) {
        List<TriggerCampaign> campaigns = new ArrayList<>();
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE_NAME,
                DtCampaignTable.columns, "event_name = ? AND status = ?", new String[]{eventName, STATUS_ACTIVE}, null, null,
                DtCampaignTable.sortOrder)) {
            while (cursor.moveToNext()) {
                // The try sits around each row, so a row with bad JSON or a missing column is
                // logged and skipped while the rest are still returned.
                try {
                    campaigns.add(fromCursor(cursor));
                } catch (Exception e) {
                    Logger.error(TAG + " getCampaignsForEvent() : Skipping unreadable campaign ", e);
                }
            }
        }
        return campaigns;
    }

    private CampaignState getStoredState(SQLiteDatabase db, String campaignId) {
        // Returns null when no row has this id, which saveCampaigns treats as a new campaign.
        try (Cursor cursor = db.query(TABLE_NAME, new String[]{"last_show_time", "show_count"},
                "campaign_id = ?", new String[]{campaignId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new CampaignState(cursor.getLong(0), cursor.getInt(1));
            }
        }
        return null;
    }

    private void upsert(SQLiteDatabase db, TriggerCampaign campaign) {
        ContentValues values = toContentValues(campaign);
        // Update first and insert only when no row matched; campaign_id is UNIQUE, so there is
        // never a second row per id. db.insert reports failure by returning -1, not by throwing,
        // so it does not roll back a saveCampaigns batch.
        int updated = db.update(TABLE_NAME, values, "campaign_id = ?", new String[]{campaign.getCampaignId()});
        if (updated == 0) {
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Booleans are stored as 1 or 0 and read back in fromCursor by comparing with 1; these column
     * names must match the CREATE TABLE in DatabaseHelper and the reads in fromCursor.
     */
    private static ContentValues toContentValues(TriggerCampaign campaign) {
        ContentValues values = new ContentValues();
        values.put("campaign_id", campaign.getCampaignId());
        values.put("event_name", campaign.getTrigger().getEventName());
        values.put("payload", campaign.getPayload().toString());
        values.put("campaign_payload", campaign.getCampaignPayload().toString());
        values.put("campaign_type", campaign.getCampaignType());
        values.put("max_count", campaign.getMaxCount());
        values.put("minimum_delay", campaign.getMinimumDelay());
        values.put("should_show_offline", campaign.shouldShowOffline() ? 1 : 0);
        values.put("max_sync_delay_time", campaign.getMaxSyncDelayTime());
        values.put("expiry_time", campaign.getExpiryTime());
        values.put("priority", campaign.getPriority());
        values.put("last_show_time", campaign.getState().getLastShowTime());
        values.put("show_count", campaign.getState().getShowCount());
        values.put("last_updated_time", campaign.getLastUpdatedTime());
        values.put("status", campaign.getStatus());
        values.put("should_ignore_dnd", campaign.shouldIgnoreDnd() ? 1 : 0);
        values.put("delay_before_showing", campaign.getDelayBeforeShowing());
        return values;
    }

    /** The trigger's condition is read from the stored campaign payload. */
    private static TriggerCampaign fromCursor(Cursor cursor) throws Exception {
        // campaign_payload is parsed once and used both for the trigger and as the campaign's
        // payload; without a "trigger" object the Trigger gets a null condition.
        // getColumnIndexOrThrow throws for a column missing from DtCampaignTable.columns, and
        // getCampaignsForEvent then skips the row.
        JSONObject campaignPayload = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("campaign_payload")));
        JSONObject triggerJson = campaignPayload.optJSONObject("trigger");
        Trigger trigger = new Trigger(cursor.getString(cursor.getColumnIndexOrThrow("event_name")),
                triggerJson == null ? null : triggerJson.optJSONObject("condition"));
        return new TriggerCampaign(
                cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("campaign_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("status")),
                trigger,
                new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload"))),
                campaignPayload,
                cursor.getInt(cursor.getColumnIndexOrThrow("max_count")),
                cursor.getLong(cursor.getColumnIndexOrThrow("minimum_delay")),
                cursor.getInt(cursor.getColumnIndexOrThrow("should_show_offline")) == 1,
                cursor.getLong(cursor.getColumnIndexOrThrow("max_sync_delay_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("expiry_time")),
                cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
                cursor.getInt(cursor.getColumnIndexOrThrow("should_ignore_dnd")) == 1,
                cursor.getLong(cursor.getColumnIndexOrThrow("delay_before_showing")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_updated_time")),
                new CampaignState(cursor.getLong(cursor.getColumnIndexOrThrow("last_show_time")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("show_count"))));
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising VERSION makes existing databases go through onUpgrade instead of onCreate.
         */
        private static final int VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is only the row key; campaign_id is UNIQUE NOT NULL and event_name is NOT NULL,
            // so an insert with a null in either fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "campaign_id TEXT UNIQUE NOT NULL, "
                    + "event_name TEXT NOT NULL, "
                    + "payload TEXT, "
                    + "campaign_payload TEXT, "
                    + "campaign_type TEXT, "
                    + "max_count INTEGER, "
                    + "minimum_delay INTEGER, "
                    + "should_show_offline INTEGER, "
                    + "max_sync_delay_time INTEGER, "
                    + "expiry_time INTEGER, "
                    + "priority INTEGER, "
                    + "last_show_time INTEGER, "
                    + "show_count INTEGER, "
                    + "last_updated_time INTEGER, "
                    + "status TEXT, "
                    + "should_ignore_dnd INTEGER, "
                    + "delay_before_showing INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version so far.
        }
    }
}
