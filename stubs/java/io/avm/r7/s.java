/*
 * Stand-in for the update-check service's SDK, which no registry serves. There is no update
 * service here: the check finds none, logs that no update is found, and returns.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-PORT-135508", "No update service here; no update found.");
    }
}
