// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GoogleApiAvailability
{
    private static final String PACKAGE = "com.google.android.gms";

    private GoogleApiAvailability()
    {

    }

    public static GoogleApiAvailability getInstance()
    {
        return new GoogleApiAvailability();
    }

    // Play services count as available when their package is installed on the device
    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            // Only installation is checked, so an outdated or disabled package still gives SUCCESS
            // here.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);

            return ConnectionResult.SUCCESS;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
