// Plain stand-in for the Fabric crash-reporting service, which can't be had here.
// It keeps only what App calls and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Takes the kits as the real service does, then does nothing with them.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
