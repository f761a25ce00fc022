/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

import android.os.Messenger;

/** The client side: what DownloaderClientStub delivers on the main thread. */
public interface IDownloaderClientListener
{
    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
