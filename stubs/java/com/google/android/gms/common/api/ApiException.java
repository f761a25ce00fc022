// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.common.api;

/**
 * The failure of a Play services call, carrying a CommonStatusCodes value.
 */
public class ApiException extends Exception
{
    private final int statusCode;

    public ApiException(int statusCode, String message)
    {
        super(statusCode + ": " + message);

        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
