/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

/** Download progress in bytes, as the service reports it to the client. */
public final class DownloadProgressInfo
{
    public long mOverallProgress;
    public long mOverallTotal;
}
