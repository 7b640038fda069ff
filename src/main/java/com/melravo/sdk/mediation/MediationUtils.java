/*
 * Reports the device as online unless Connectivity gives "none" as the connection type.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

public class MediationUtils {
    public static boolean isOnline(Context context) {
        return !"none".equals(Connectivity.getConnectionType(context));
    }
}
