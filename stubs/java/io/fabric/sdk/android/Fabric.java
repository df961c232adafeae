/*
 * Plain stand-in for the Fabric SDK (crash reporting, not rebuilt here): starting it does
 * nothing, so no report is ever sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
