/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

import android.os.Messenger;

/** The service's controls, each one a message to it (DownloaderServiceMarshaller). */
public interface IDownloaderService
{
    void pauseDownload();

    void resumeDownload();

    void setDownloadFlags(int flags);

    void setClientMessenger(Messenger messenger);
}
