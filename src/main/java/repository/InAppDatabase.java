/*
 * Opens the in-app store's SQLite file at version 1 and creates one table keyed by campaign id.
 * Each row holds a campaign's meta JSON beside its show count, last show time and clicked flag.
 */
package repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The in-app store's database: one row per campaign, its meta JSON and its state. */
class InAppDatabase extends SQLiteOpenHelper {
    static final String TABLE = "inapp_campaigns";
    static final String COLUMN_ID = "campaign_id";
    static final String COLUMN_META = "meta";
    static final String COLUMN_SHOW_COUNT = "show_count";
    static final String COLUMN_LAST_SHOW_TIME = "last_show_time";
    static final String COLUMN_CLICKED = "is_clicked";

    InAppDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three state columns default to 0, so a row inserted with only id and meta starts
        // unshown and unclicked.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_META + " TEXT NOT NULL, "
                + COLUMN_SHOW_COUNT + " INTEGER NOT NULL DEFAULT 0, " + COLUMN_LAST_SHOW_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_CLICKED + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far.
    }
}
