/*
 * Builds the messages content URI from a_2.a(context) and the messages path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class MessagesTable {
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/messages");
    }
}
