/*
 * Builds the cards content URI from the value of a_2.a(context) and the cards path.
 */
package storage.contract;

import android.content.Context;
import android.net.Uri;

public final class CardsTable {
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + com.moengage.core.internal.storage.database.a_2.a(context) + "/cards");
    }
}
