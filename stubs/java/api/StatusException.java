// Stand-in for Google Play services: in memory and synchronous (see README.md).
package api;

/**
 * The failure of a Play services call, carrying a CommonStatusCodes value.
 */
public class StatusException extends Exception
{
    private final int statusCode;

    public StatusException(int statusCode, String message)
    {
        super(statusCode + ": " + message);

        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
