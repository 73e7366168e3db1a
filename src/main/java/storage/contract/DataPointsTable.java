/*
 * Builds the datapoints content URI and, by implementing DataPointColumns, exposes its columns
 * through this public class.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class DataPointsTable implements DataPointColumns {
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/datapoints");
    }
}
