/*
 * Builds the in-app stats content URI from the value of a_2.a(context) and the inappstats path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class InAppStatsTable {
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/inappstats");
    }
}
