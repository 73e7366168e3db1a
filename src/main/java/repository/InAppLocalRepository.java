/*
 * Keeps one app id's in-app campaigns on the device. Campaign meta and per-campaign state live in
 * a SQLite table (InAppDatabase). A preferences file holds the sync time, sync interval, global
 * delay, last show time, the ids of the last fetched list and the device's unique id. saveMeta
 * writes a fetched list and the ids it held, and clearData later uses those ids to drop campaigns
 * the list no longer holds. Reads go through query, which rebuilds InAppCampaign objects from
 * rows; state changes go back through updateCampaignState.
 */
package repository;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import campaign.CampaignMeta;

import inappmodel.BaseRequest;
import inappmodel.MetaResponse;

import logger.Logger;

import model.CampaignState;
import model.GlobalState;
import model.InAppCampaign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CoreUtils;
import utils.JsonBuilder;

/**
 * The in-app store on the device, per app id: the campaigns with their state in a database, and
 * the sync times, the global delay and the last show time in preferences. Survives a restart.
 */
public class InAppLocalRepository {
    public static final int SDK_VERSION = 50002;
    public static final String PLATFORM = "android";
    /** Sync interval until the server sends one. */
    public static final long DEFAULT_SYNC_INTERVAL = 15 * 60 * 1000L;

    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_SYNC_INTERVAL = "sync_interval";
    private static final String KEY_GLOBAL_DELAY = "global_delay";
    private static final String KEY_LAST_SHOW_TIME = "last_show_time";
    private static final String KEY_LIVE_IDS = "live_campaign_ids";
    private static final String KEY_UNIQUE_ID = "unique_id";

    private final String appId;
    private final SharedPreferences preferences;
    private final InAppDatabase database;

    /**
     * Both the preferences file and the database file are named after the app id, so each app id
     * gets its own separate store.
     */
    public InAppLocalRepository(Context context, String appId) {
        this.appId = appId;
        this.preferences = context.getSharedPreferences("moe_inapp_" + appId, Context.MODE_PRIVATE);
        this.database = new InAppDatabase(context, "moe_inapp_" + appId + ".db");
    }

    public long getLastSyncTime() {
        // Returns 0 when no list has been saved yet.
        return preferences.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public long getSyncInterval() {
        return preferences.getLong(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL);
    }

    /**
     * The current time is read at each call, so a GlobalState reflects the moment it was built.
     */
    public GlobalState getGlobalState() {
        return new GlobalState(preferences.getLong(KEY_GLOBAL_DELAY, 0), preferences.getLong(KEY_LAST_SHOW_TIME, 0),
                CoreUtils.currentMillis());
    }

    public void updateLastShowTime(long time) {
        preferences.edit().putLong(KEY_LAST_SHOW_TIME, time).apply();
    }

    /** The fields every request carries; the device's unique id is made once and kept. */
    public synchronized BaseRequest getBaseRequest() throws JSONException {
        String uniqueId = preferences.getString(KEY_UNIQUE_ID, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
        }
        JsonBuilder defaultParams = new JsonBuilder()
                .putString("os", PLATFORM)
                .putInt("sdk_ver", SDK_VERSION)
                .putString("unique_id", uniqueId)
                .putString("device_tz", java.util.TimeZone.getDefault().getID());
        return new BaseRequest(appId, uniqueId, SDK_VERSION, PLATFORM, defaultParams);
    }

    /**
     * Stores a fetched campaign list: new campaigns start with no state, known ones keep theirs
     * and take the new meta. The list's ids are kept for clearData, and the sync interval, global
     * delay and sync time are stored.
     */
    public void saveMeta(MetaResponse meta, long syncTime) {
        SQLiteDatabase db = database.getWritableDatabase();
        JSONArray liveIds = new JSONArray();
        // If an insert throws, the transaction ends without being marked successful, so no row of
        // this list is written. The exception also skips the preferences write below.
        db.beginTransaction();
        try {
            for (CampaignMeta campaign : meta.campaigns) {
                ContentValues values = new ContentValues();
                values.put(InAppDatabase.COLUMN_META, campaign.json.toString());
                // Updating first, and inserting only when no row matched, keeps a known campaign's
                // show count, last show time and clicked flag, because only the meta column is
                // set. A new row gets the columns' default 0 state.
                int updated = db.update(InAppDatabase.TABLE, values, InAppDatabase.COLUMN_ID + " = ?",
                        new String[]{campaign.campaignId});
                if (updated == 0) {
                    values.put(InAppDatabase.COLUMN_ID, campaign.campaignId);
                    db.insertOrThrow(InAppDatabase.TABLE, null, values);
                }
                liveIds.put(campaign.campaignId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The preferences are written only after the rows are committed, so the stored live ids
        // never name a campaign whose row write was rolled back.
        preferences.edit()
                .putString(KEY_LIVE_IDS, liveIds.toString())
                .putLong(KEY_SYNC_INTERVAL, meta.syncInterval)
                .putLong(KEY_GLOBAL_DELAY, meta.globalDelay)
                .putLong(KEY_LAST_SYNC_TIME, syncTime)
                .apply();
    }

    /** Removes the campaigns that the last fetched list no longer holds, and the expired ones. */
    public void clearData() {
        Set<String> liveIds = new HashSet<>();
        try {
            // With nothing saved, the default "[]" gives no live ids, and then every stored
            // campaign is deleted. A broken list is logged and keeps whatever ids were read before
            // the error.
            JSONArray array = new JSONArray(preferences.getString(KEY_LIVE_IDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                liveIds.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.error("InApp_5.0.02_InAppLocalRepository clearData() : ", e);
        }
        for (InAppCampaign campaign : getAllCampaigns()) {
            if (!liveIds.contains(campaign.campaignMeta.campaignId)) {
                deleteCampaign(campaign.campaignMeta.campaignId);
            }
        }
        // Expired campaigns are removed after the ones missing from the list, using the current
        // time.
        deleteExpiredCampaigns(CoreUtils.currentMillis());
    }

    /** Deletes the campaigns whose expiry time has passed; returns how many. */
    public int deleteExpiredCampaigns(long now) {
        int deleted = 0;
        for (InAppCampaign campaign : getAllCampaigns()) {
            // Using <= means a campaign that expires exactly now counts as expired; e.g.
            // expiryTime 1000 with now 1000 is deleted.
            if (campaign.campaignMeta.expiryTime <= now) {
                deleted += deleteCampaign(campaign.campaignMeta.campaignId);
            }
        }
        return deleted;
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because campaign_id is the primary key.
     */
    private int deleteCampaign(String campaignId) {
        return database.getWritableDatabase().delete(InAppDatabase.TABLE, InAppDatabase.COLUMN_ID + " = ?",
                new String[]{campaignId});
    }

    public List<InAppCampaign> getAllCampaigns() {
        // No selection means every row is returned.
        return query(null, null);
    }

    public InAppCampaign getCampaignById(String campaignId) {
        // At most one row can match the primary key.
        List<InAppCampaign> campaigns = query(InAppDatabase.COLUMN_ID + " = ?", new String[]{campaignId});
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    /** The smart campaigns that this event fires. */
    public List<InAppCampaign> getCampaignsForEvent(String eventName) {
        List<InAppCampaign> campaigns = new ArrayList<>();
        // Filters in memory after reading and parsing every row, comparing the event name exactly
        // (case-sensitive) and looking at smart campaigns only.
        for (InAppCampaign campaign : getAllCampaigns()) {
            CampaignMeta meta = campaign.campaignMeta;
            if (meta.isSmart() && meta.trigger.condition.eventName.equals(eventName)) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /** Stores a campaign's new state; returns the number of rows changed (0 for a null state). */
    public int updateCampaignState(CampaignState state, String campaignId) {
        if (state == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(InAppDatabase.COLUMN_SHOW_COUNT, state.showCount);
        values.put(InAppDatabase.COLUMN_LAST_SHOW_TIME, state.lastShowTime);
        values.put(InAppDatabase.COLUMN_CLICKED, state.isClicked ? 1 : 0);
        // Only an existing row is changed: an unknown campaign id updates 0 rows and nothing is
        // inserted.
        return database.getWritableDatabase().update(InAppDatabase.TABLE, values, InAppDatabase.COLUMN_ID + " = ?",
                new String[]{campaignId});
    }

    private List<InAppCampaign> query(String selection, String[] args) {
        List<InAppCampaign> campaigns = new ArrayList<>();
        // Rows come back ordered by campaign id, and try-with-resources closes the cursor even if
        // parsing fails.
        try (Cursor cursor = database.getReadableDatabase().query(InAppDatabase.TABLE, null, selection, args, null, null,
                InAppDatabase.COLUMN_ID)) {
            while (cursor.moveToNext()) {
                // A row whose meta cannot be parsed as JSON is logged and left out, so one bad row
                // does not hide the rest.
                try {
                    CampaignMeta meta = CampaignMeta.fromJson(new JSONObject(
                            cursor.getString(cursor.getColumnIndexOrThrow(InAppDatabase.COLUMN_META))));
                    CampaignState state = new CampaignState(
                            cursor.getLong(cursor.getColumnIndexOrThrow(InAppDatabase.COLUMN_SHOW_COUNT)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(InAppDatabase.COLUMN_LAST_SHOW_TIME)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(InAppDatabase.COLUMN_CLICKED)) == 1);
                    campaigns.add(new InAppCampaign(meta, state));
                } catch (JSONException e) {
                    Logger.error("InApp_5.0.02_InAppLocalRepository query() : unreadable campaign", e);
                }
            }
        }
        return campaigns;
    }
}
