// Stand-in for the engagement SDK's content-provider authority helper (obfuscated name
// com.moengage.core.internal.storage.database.a_2), not the real SDK class.
package com.moengage.core.internal.storage.database;

import android.content.Context;

public class a_2 {

    /** The content authority of this app: its package name plus ".moengage.provider". */
    public static String a(Context context) {
        return context.getPackageName() + ".moengage.provider";
    }
}
