/*
 * Names the user attribute columns and builds their content URI from a_2.a(context) and the
 * userattributes path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class UserAttributesTable {
    public static final String[] columns = {"_id", "attribute_name", "attribute_value"};

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/userattributes");
    }
}
