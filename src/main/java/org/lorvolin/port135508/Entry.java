package org.lorvolin.port135508;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        // Only RuntimeException is caught here, so an Error still reaches the caller.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            // Failures are logged and not passed on to the caller.
            Log.w("AV-PORT-135508", "Update check unavailable", e);
        }
    }
}
