// Stand-in for Play services' GooglePlayServicesUtil (not served here): answers as a device without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The answer is fixed; the real call checks the installed package.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
