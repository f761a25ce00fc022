// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive
{
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");

    private Drive()
    {

    }
}
