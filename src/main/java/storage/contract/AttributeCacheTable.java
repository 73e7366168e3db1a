/*
 * Names the attribute cache columns and builds their content URI, with the value of a_2.a(context)
 * as the authority and attributecache as the path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class AttributeCacheTable {
    public static final String[] columns = {"_id", "name", "value", "last_tracked_time", "datatype"};

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/attributecache");
    }
}
