/*
 * Writes debug lines under the "selvedex" tag, and only when the caller's flag is true.
 */
package io.selvedex.sdk.component;

import android.util.Log;

public final class AbxLog {
    static final String TAG = "selvedex";

    public static void d(String msg, boolean isPrint) {
        if (isPrint) {
            Log.d(TAG, msg);
        }
    }
}
