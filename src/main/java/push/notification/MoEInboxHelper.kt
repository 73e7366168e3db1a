package push.notification

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle

import logger.Logger
import model.NotificationPayload
import utils.CoreUtils

/**
 * The notification inbox on the device: a table of the pushes that were shown, one row per
 * campaign (a push shown again for the same campaign keeps its row), each with its data as JSON,
 * the time it came in and whether it was clicked.
 */
class MoEInboxHelper private constructor(context: Context, private val config: com.moengage.core.b_2) {

    /** One message of the inbox. */
    data class InboxMessage(
        val campaignId: String?,
        val payload: String,
        val clicked: Boolean,
        val receivedTime: Long
    )

    private val appContext: Context = context.applicationContext ?: context
    private val database = InboxDatabase(appContext)

    /** Adds the push to the inbox; a campaign that is already there is left as it is. */
    fun addToInbox(payload: NotificationPayload) {
        val values = ContentValues()
        values.put(COLUMN_CAMPAIGN_ID, if (CoreUtils.isEmptyString(payload.campaignId)) null else payload.campaignId)
        values.put(COLUMN_MESSAGE, NotificationUtils.convertBundleToJson(payload.payload))
        values.put(COLUMN_CLICKED, 0)
        values.put(COLUMN_RECEIVED_TIME, CoreUtils.currentMillis())
        val rowId = database.writableDatabase.insertWithOnConflict(
            TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE
        )
        Logger.verbose("MoEInboxHelper addToInbox() : campaign ${payload.campaignId}, row $rowId")
    }

    /** Marks the inbox message of the push's campaign (extras' gcm_campaign_id) as clicked. */
    fun markClicked(extras: Bundle) {
        val campaignId = extras.getString("gcm_campaign_id", "")
        if (CoreUtils.isEmptyString(campaignId)) {
            return
        }
        val values = ContentValues()
        values.put(COLUMN_CLICKED, 1)
        database.writableDatabase.update(TABLE, values, "$COLUMN_CAMPAIGN_ID = ?", arrayOf(campaignId))
    }

    /** All messages, newest first. */
    fun fetchAllMessages(): List<InboxMessage> {
        val messages = ArrayList<InboxMessage>()
        database.readableDatabase.query(
            TABLE, arrayOf(COLUMN_CAMPAIGN_ID, COLUMN_MESSAGE, COLUMN_CLICKED, COLUMN_RECEIVED_TIME),
            null, null, null, null, "$COLUMN_RECEIVED_TIME DESC, _id DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                messages.add(
                    InboxMessage(
                        if (cursor.isNull(0)) null else cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(2) == 1,
                        cursor.getLong(3)
                    )
                )
            }
        }
        return messages
    }

    private class InboxDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$COLUMN_CAMPAIGN_ID TEXT UNIQUE, $COLUMN_MESSAGE TEXT NOT NULL, " +
                    "$COLUMN_CLICKED INTEGER NOT NULL DEFAULT 0, $COLUMN_RECEIVED_TIME INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        private const val DATABASE_NAME = "moe_inbox.db"
        private const val TABLE = "messages"
        private const val COLUMN_CAMPAIGN_ID = "campaign_id"
        private const val COLUMN_MESSAGE = "msg"
        private const val COLUMN_CLICKED = "msg_clicked"
        private const val COLUMN_RECEIVED_TIME = "gtime"

        @Volatile
        private var instance: MoEInboxHelper? = null

        /** The inbox of the application that the context belongs to. */
        fun getInstance(context: Context, config: com.moengage.core.b_2): MoEInboxHelper {
            val appContext = context.applicationContext ?: context
            instance?.let { if (it.appContext === appContext) return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === appContext }
                    ?: MoEInboxHelper(appContext, config).also { instance = it }
            }
        }
    }
}
