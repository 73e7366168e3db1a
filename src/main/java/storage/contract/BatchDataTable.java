/*
 * Names the two batch data columns and builds the content URI from a_2.a(context) and the
 * batchdata path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class BatchDataTable {
    public static final String[] columns = {"_id", "batch_data"};

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/batchdata");
    }
}
