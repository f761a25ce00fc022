// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.common.api;

public final class CommonStatusCodes
{
    public static final int SUCCESS          = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private CommonStatusCodes()
    {

    }
}
